// Stand-in for the Corona engine's runtime: owns a LuaState, runs the tasks that dispatchers send
// it on the main thread, and tells the runtime listeners when it exits. require "plugin.X" loads
// class plugin.X.LuaLoader and calls its invoke with the module name, as the engine does.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;

public class CoronaRuntime
{
	static final HashMap<LuaState, CoronaRuntime> runtimes = new HashMap<LuaState, CoronaRuntime>();
	private final LuaState luaState = new LuaState();
	private final Handler handler = new Handler(Looper.getMainLooper());

	CoronaRuntime() {
		runtimes.put(luaState, this);
		// A searcher for require: it answers with the plug-in's loader, which require then calls.
		luaState.getGlobal("package");
		luaState.getField(-1, "searchers");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(L.toString(1) + ".LuaLoader").getDeclaredConstructor().newInstance());
				} catch (ClassNotFoundException e) {
					L.pushString("\n\tno class '" + L.toString(1) + ".LuaLoader'");
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				return 1;
			}
		});
		luaState.rawSet(-2, luaState.length(-2) + 1);
		luaState.pop(2);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(CoronaRuntime.this);
			}
		});
	}

	void exit() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onExiting(this);
		}
		CoronaEnvironment.runtimeListeners.clear();
		runtimes.remove(luaState);
	}
}
