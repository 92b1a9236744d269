// Stand-in for the Corona host app, under Robolectric: it creates the CoronaActivity, runs a Lua
// script, then runs the main thread's queue, the dispatched tasks and any screen that was started
// (delivering its result back to the CoronaActivity) until nothing is left, and exits the runtime.
// Its one test runs the script of -Dscript with the device accounts of -Daccounts (a,b,...).
package com.ansca.corona;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Host
{
	// Runs the script with these Google accounts on the device and returns what it printed.
	public static String run(String script, String... accounts) throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Each byte goes to the console and into printed, so the test log still shows the output
		// and run can also return it. Autoflush is on, so nothing is left waiting in a buffer.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		try {
			CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
			for (String account : accounts) {
				// Splitting an empty -Daccounts gives one empty name, which is skipped here,
				// leaving the device with no accounts.
				if (!account.isEmpty()) {
					shadowOf(AccountManager.get(activity)).addAccount(new Account(account, "com.google"));
				}
			}
			CoronaRuntime runtime = new CoronaRuntime();
			runtime.getLuaState().load(script, "=main");
			runtime.getLuaState().call(0, 0);
			ShadowActivity.IntentForResult started;
			// Idle first, because it runs the posted tasks that may start a screen. A delivered
			// result can post more tasks, so the loop stops only after a pass that starts no
			// screen.
			do {
				shadowOf(Looper.getMainLooper()).idle();
				started = shadowOf(activity).getNextStartedActivityForResult();
				if (started != null) {
					Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
					ShadowActivity screen = shadowOf(Robolectric.buildActivity(screenClass, started.intent).setup().get());
					shadowOf(activity).callOnActivityResult(started.requestCode, screen.getResultCode(), screen.getResultIntent());
				}
			} while (started != null);
			runtime.exit();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void runScript() throws Exception {
		run(new String(Files.readAllBytes(Paths.get(System.getProperty("script")))), System.getProperty("accounts", "").split(","));
	}
}
