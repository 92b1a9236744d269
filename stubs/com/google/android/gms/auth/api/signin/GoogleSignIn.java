// Stand-in for Google Play Services' GoogleSignIn: keeps the signed-in account in the app's
// preferences until signOut or revokeAccess, and opens the stand-in sign-in and consent screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.UUID;

public final class GoogleSignIn
{
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		final SharedPreferences saved = accounts(context);
		return saved.contains("email") ? new GoogleSignInAccount(key -> saved.getString(key, null)) : null;
	}

	// Opens the consent screen, which adds the scopes to account when it is the one signed in.
	public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
		String wanted = "";
		for (Scope scope : scopes) {
			wanted += " " + scope;
		}
		activity.startActivityForResult(new Intent(activity, SignInActivity.class)
			.putExtra("consentFor", account == null ? null : account.getEmail())
			.putExtra("scopes", wanted), requestCode);
	}

	// Signs email in with fresh tokens and keeps the account.
	static GoogleSignInAccount signIn(Context context, String email, boolean idToken, boolean serverAuthCode, String scopes) {
		GoogleSignInAccount account = new GoogleSignInAccount(email, idToken ? UUID.randomUUID().toString() : null,
			serverAuthCode ? UUID.randomUUID().toString() : null, scopes);
		SharedPreferences.Editor saved = accounts(context).edit();
		account.save(saved::putString);
		saved.commit();
		return account;
	}

	static void forget(Context context) {
		accounts(context).edit().clear().commit();
	}

	private static SharedPreferences accounts(Context context) {
		return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
	}
}
