// Stand-in for Google's sign-in and consent screens; it shows nothing and answers at once. Sign-in
// takes the first of the device's Google accounts (of the hosted domain, where one is set) and
// answers RESULT_OK, or RESULT_CANCELED when there is none. Consent adds the requested scopes to
// the signed-in account, or answers RESULT_CANCELED when that account is not signed in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		if (request.hasExtra("consentFor")) {
			GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(this);
			boolean granted = current != null && current.getEmail().equals(request.getStringExtra("consentFor"));
			if (granted) {
				GoogleSignIn.signIn(this, current.getEmail(), current.getIdToken() != null, current.getServerAuthCode() != null,
					current.scopes + request.getStringExtra("scopes"));
			}
			setResult(granted ? RESULT_OK : RESULT_CANCELED);
		} else {
			String hostedDomain = request.getStringExtra("hostedDomain");
			// 12501 is SIGN_IN_CANCELLED.
			Intent answer = new Intent().putExtra("statusCode", 12501);
			for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
				if (hostedDomain == null || account.name.endsWith("@" + hostedDomain)) {
					GoogleSignIn.signIn(this, account.name, request.getBooleanExtra("idToken", false),
						request.getBooleanExtra("serverAuthCode", false), request.getStringExtra("scopes")).save(answer::putExtra);
					answer.putExtra("statusCode", 0);
					break;
				}
			}
			setResult(answer.getIntExtra("statusCode", 0) == 0 ? RESULT_OK : RESULT_CANCELED, answer);
		}
		finish();
	}
}
