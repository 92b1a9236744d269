package plugin.googleSignIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test runs a Lua script as an app does, through the stand-in host, and reads what it printed.
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest
{
	private static final String ALICE = "alice@example.com";

	private static String run(String script, String... accounts) throws Exception {
		// The prefix takes the chunk's first line, so Lua error messages give each script line one
		// higher than written.
		return Host.run("local g = require 'plugin.googleSignIn'\n" + script, accounts);
	}

	private static void assertPrinted(String out, String... lines) {
		for (String line : lines) {
			// Lua's print separates values with tabs and writes nil and booleans as words, which
			// is why the expected lines look this way. A match only needs the text to end some
			// printed line.
			assertTrue("expected \"" + line + "\" in:\n" + out, out.contains(line + "\n"));
		}
	}

	@Test
	public void requireGivesTheFunctions() throws Exception {
		// Also checks that require left the same module table in package.loaded.
		String out = run("for _, f in ipairs({'init', 'signIn', 'silentSignIn', 'signOut', 'disconnect', 'getCurrentUser', 'requestScope', 'getFreshToken'}) do\n"
			+ " print(f, type(g[f]))\n"
			+ "end\n"
			+ "print(package.loaded['plugin.googleSignIn'] == g)");
		assertPrinted(out, "init\tfunction", "signIn\tfunction", "silentSignIn\tfunction", "signOut\tfunction", "disconnect\tfunction",
			"getCurrentUser\tfunction", "requestScope\tfunction", "getFreshToken\tfunction", "true");
	}

	@Test
	public void initSetsTheOptionsOfTheListenerForm() throws Exception {
		String out = run("g.init({android = {clientId = 'client', serverClientId = 'server', hostedDomain = 'example.com', scopes = {'https://www.googleapis.com/auth/drive.file'}}})\n"
			+ "g.signIn(function(e) print(e.status, e.email, e.idToken ~= nil, e.serverAuthCode ~= nil, table.concat(e.scopes, ' ')) end)",
			"bob@example.org", ALICE);
		assertPrinted(out, "signed in\t" + ALICE + "\ttrue\ttrue\tprofile email openid https://www.googleapis.com/auth/drive.file");
	}

	@Test
	public void signInPositionalForm() throws Exception {
		String out = run("g.signIn('client', nil, {'https://www.googleapis.com/auth/drive.file'}, function(e)\n"
			+ " print(e.status, e.isError, e.email, e.idToken ~= nil, e.accessToken ~= nil, e.scopes[#e.scopes])\n"
			+ "end)", ALICE);
		// e.scopes[#e.scopes] is the last scope, which is the one the script asked for, since
		// requested scopes are appended after the defaults.
		assertPrinted(out, "signed in\tfalse\t" + ALICE + "\ttrue\ttrue\thttps://www.googleapis.com/auth/drive.file");
	}

	@Test
	public void signInTableFormWithScopes() throws Exception {
		String out = run("g.signIn({clientID = 'client', serverClientID = 'server', hostedDomain = 'example.com',\n"
			+ " scopes = {'https://www.googleapis.com/auth/drive.file', 'https://www.googleapis.com/auth/calendar'},\n"
			+ " listener = function(e) print(e.status, e.email, e.serverAuthCode ~= nil, table.concat(e.scopes, ' ')) end})",
			"bob@example.org", ALICE);
		assertPrinted(out, "signed in\t" + ALICE + "\ttrue\tprofile email openid https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/calendar");
	}

	@Test
	public void signInIsCancelledWithoutAnAccount() throws Exception {
		String out = run("g.signIn(function(e) print(e.status, e.isError, e.email) end)");
		assertPrinted(out, "cancelled\tfalse\tnil");
	}

	@Test
	public void silentSignInSignsTheLastAccountInAgain() throws Exception {
		String out = run("g.silentSignIn('client', nil, nil, function(e)\n"
			+ " print('before', e.status, e.isError)\n"
			+ "end)\n"
			+ "g.signIn('client', nil, nil, function(first)\n"
			+ " g.silentSignIn('client', nil, nil, function(e) print('after', e.status, e.email, e.idToken ~= first.idToken) end)\n"
			+ "end)", ALICE);
		assertPrinted(out, "before\terror\ttrue", "after\tsigned in\t" + ALICE + "\ttrue");
	}

	@Test
	public void signOutEndsTheSignIn() throws Exception {
		String out = run("g.signOut(function(e) print('first', e.status, e.error) end)\n"
			+ "g.signIn('client', nil, nil, function()\n"
			+ " g.signOut(function(e)\n"
			+ "  print('then', e.status, e.isError)\n"
			+ "  g.getCurrentUser(function(e) print(e.status) end)\n"
			+ " end)\n"
			+ "end)", ALICE);
		// signOut clears the saved account, so the getCurrentUser call nested inside finds no
		// account data.
		assertPrinted(out, "first\terror\tcould not connect", "then\tsigned out\tfalse", "account data not found");
	}

	@Test
	public void disconnectRevokesAccess() throws Exception {
		String out = run("g.disconnect(function(e) print('first', e.status, e.error) end)\n"
			+ "g.signIn('client', nil, nil, function()\n"
			+ " g.disconnect(function(e)\n"
			+ "  print('then', e.status, e.isError)\n"
			+ "  g.getCurrentUser(function(e) print(e.status) end)\n"
			+ " end)\n"
			+ "end)", ALICE);
		assertPrinted(out, "first\terror\tcould not connect", "then\tdisconnected\tfalse", "account data not found");
		// After a restart the account is still cached, but no sign-in has made a client yet.
		run("g.signIn('client', nil, nil, function() end)", ALICE);
		// The middle run's output is not checked; that run leaves the account saved for the next
		// run.
		assertPrinted(run("g.disconnect(function(e) print('restarted', e.status, e.error) end)", ALICE), "restarted\terror\tcould not connect");
	}

	@Test
	public void requestScopeAddsTheScopes() throws Exception {
		String scopes = "{scopes = {'https://www.googleapis.com/auth/drive.readonly', 'https://www.googleapis.com/auth/calendar'}}";
		String out = run("g.requestScope(function(e) print('before', e.status, e.isError) end, " + scopes + ")\n"
			+ "g.signIn('client', nil, nil, function()\n"
			+ " g.requestScope(function(e) print('after', e.status, e.isError, table.concat(e.scopes, ' ')) end, " + scopes + ")\n"
			+ "end)", ALICE);
		assertPrinted(out, "before\tscope request canceled\ttrue",
			"after\tscope request successful\tfalse\tprofile email openid https://www.googleapis.com/auth/drive.readonly https://www.googleapis.com/auth/calendar");
	}

	@Test
	public void getFreshTokenGivesNewTokens() throws Exception {
		String out = run("g.init({android = {clientId = 'client'}})\n"
			+ "g.getFreshToken(function(e) print('before', e.isError, e.status) end)\n"
			+ "g.signIn(function(first)\n"
			+ " g.getFreshToken(function(e) print('after', e.isError, e.idToken ~= nil and e.idToken ~= first.idToken, e.accessToken ~= nil) end)\n"
			+ "end)", ALICE);
		// Both the id token and the access token come from random values, so a fresh call yields
		// an id token different from the sign-in's.
		assertPrinted(out, "before\ttrue\terror", "after\tfalse\ttrue\ttrue");
	}

	@Test
	public void getCurrentUserFoundAndNotFound() throws Exception {
		String out = run("g.getCurrentUser(function(e) print('before', e.status, e.isError, e.error) end)\n"
			+ "g.signIn('client', nil, nil, function()\n"
			+ " g.getCurrentUser(function(e) print('after', e.status, e.isError, e.email, e.accessToken ~= nil) end)\n"
			+ "end)", ALICE);
		// Before sign-in the event carries error text; after sign-in the found account includes an
		// access token.
		assertPrinted(out, "before\taccount data not found\ttrue\tnot signed in", "after\taccount data found\tfalse\t" + ALICE + "\ttrue");
	}
}
