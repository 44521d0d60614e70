package com.Garmeto.Life;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.Alnodor.Life.R;

/**
 * Tells the user that the account is locked: Splash_new, Login_new and ForgotPassword_new open it for a locked
 * UserMaster row, EnterProduct2 and EnterPromoCode after they lock one.
 */
public class AccountLocked extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_locked);
	}
}
