// Stand-in for Google Play Services' GoogleSignInOptions: what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions
{
	/**
	 * Holds only profile here, unlike Google's DEFAULT_SIGN_IN, which also requests the user ID
	 * (openid).
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	String idTokenClientId;
	String serverClientId;
	String hostedDomain;
	// Space-separated.
	String scopes = "profile";

	private GoogleSignInOptions() {
	}

	private GoogleSignInOptions(GoogleSignInOptions from) {
		idTokenClientId = from.idTokenClientId;
		serverClientId = from.serverClientId;
		hostedDomain = from.hostedDomain;
		scopes = from.scopes;
	}

	public static final class Builder
	{
		private final GoogleSignInOptions options;

		public Builder(GoogleSignInOptions from) {
			options = new GoogleSignInOptions(from);
		}

		public Builder requestEmail() {
			options.scopes += " email";
			return this;
		}

		public Builder requestId() {
			options.scopes += " openid";
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			options.idTokenClientId = serverClientId;
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			options.serverClientId = serverClientId;
			return this;
		}

		/**
		 * Appends text, so a scope requested twice appears twice, unlike Google's builder, which
		 * keeps scopes in a set.
		 */
		public Builder requestScopes(Scope scope, Scope... scopes) {
			options.scopes += " " + scope;
			for (Scope more : scopes) {
				options.scopes += " " + more;
			}
			return this;
		}

		public Builder setHostedDomain(String hostedDomain) {
			options.hostedDomain = hostedDomain;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(options);
		}
	}
}
