// Stand-in for Google Play Services' GoogleSignInClient: signs in with one set of options.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(activity, SignInActivity.class)
			.putExtra("hostedDomain", options.hostedDomain)
			.putExtra("idToken", options.idTokenClientId != null)
			.putExtra("serverAuthCode", options.serverClientId != null)
			.putExtra("scopes", options.scopes);
	}

	// Signs the last account in again with fresh tokens; fails when nobody is signed in.
	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(activity);
		if (last == null) {
			// A plain Exception here, where Play Services fails with an ApiException.
			return new Task<GoogleSignInAccount>(null, new Exception("4: SIGN_IN_REQUIRED"));
		}
		return new Task<GoogleSignInAccount>(GoogleSignIn.signIn(activity, last.getEmail(), options.idTokenClientId != null,
			options.serverClientId != null, last.scopes + " " + options.scopes), null);
	}

	public Task<Void> signOut() {
		GoogleSignIn.forget(activity);
		return new Task<Void>(null, null);
	}

	// Forgetting the account also drops the scopes it was granted.
	public Task<Void> revokeAccess() {
		return signOut();
	}
}
