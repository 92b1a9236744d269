// Stand-in for Google Play Services' GoogleAuthUtil: access tokens, a new one each call.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil
{
	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		// Never throws, and context, account and scope are ignored.
		return UUID.randomUUID().toString();
	}
}
