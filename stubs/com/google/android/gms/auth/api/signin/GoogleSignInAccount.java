// Stand-in for Google Play Services' GoogleSignInAccount: a device account signed in to the app.
// The stand-in knows no profile, so the names and the photo are null.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

public class GoogleSignInAccount
{
	private final String email;
	private final String idToken;
	private final String serverAuthCode;
	// Space-separated.
	final String scopes;

	GoogleSignInAccount(String email, String idToken, String serverAuthCode, String scopes) {
		this.email = email;
		this.idToken = idToken;
		this.serverAuthCode = serverAuthCode;
		this.scopes = scopes;
	}

	// Reads an account that save wrote.
	public GoogleSignInAccount(UnaryOperator<String> saved) {
		this(saved.apply("email"), saved.apply("idToken"), saved.apply("serverAuthCode"), saved.apply("scopes"));
	}

	void save(BiConsumer<String, String> saved) {
		saved.accept("email", email);
		saved.accept("idToken", idToken);
		saved.accept("serverAuthCode", serverAuthCode);
		saved.accept("scopes", scopes);
	}

	public String getEmail() {
		return email;
	}

	// The same id for the same account, every time.
	public String getId() {
		// Built from the email here, while Play Services gives Google's account id.
		return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public String getIdToken() {
		return idToken;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}

	public Set<Scope> getGrantedScopes() {
		Set<Scope> granted = new LinkedHashSet<Scope>();
		for (String scope : scopes.trim().split("\\s+")) {
			granted.add(new Scope(scope));
		}
		return granted;
	}

	public Uri getPhotoUrl() {
		return null;
	}

	public String getDisplayName() {
		return null;
	}

	public String getGivenName() {
		return null;
	}

	public String getFamilyName() {
		return null;
	}
}
