// Stand-in for Google Play Services' Auth: reads the sign-in screen's answer.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public final class Auth
{
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi
	{
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			// 0 is SUCCESS, 8 INTERNAL_ERROR.
			int statusCode = data.getIntExtra("statusCode", 8);
			GoogleSignInAccount account = statusCode == 0 ? new GoogleSignInAccount(data::getStringExtra) : null;
			return new GoogleSignInResult(account, new Status(statusCode, null));
		}
	}
}
