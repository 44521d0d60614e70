package com.Garmeto.Life;

/**
 * Build settings: whether this is the production build (logs and test records depend on it), and the page
 * where a new web account is registered.
 */
public class Credentials {
	public static boolean production=false;

	public static boolean isProduction(){
		return production;
	}
	public static String getRegisterLink(){
		return "https://www.norvale.example/order/catalog/en/US/adirect/lt?cmd=RegisterStep1";
	}
}
