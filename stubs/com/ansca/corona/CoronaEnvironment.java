// Stand-in for the Corona engine's CoronaEnvironment: the running CoronaActivity and the runtime
// listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;

public final class CoronaEnvironment
{
	static CoronaActivity coronaActivity;
	static final ArrayList<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();

	public static Context getApplicationContext() {
		return coronaActivity.getApplicationContext();
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}
}
