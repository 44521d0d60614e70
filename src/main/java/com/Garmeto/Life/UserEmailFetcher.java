package com.Garmeto.Life;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Reads the e-mail of the device's Google account, which Register offers as the sign-up e-mail.
 */
public class UserEmailFetcher {
	/** The first Google account's name (its e-mail), or null when the device has none. */
	static String getEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : null;
	}
}
