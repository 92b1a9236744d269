// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher: sends tasks to the runtime that owns
// a LuaState.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher
{
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.runtimes.get(L);
	}

	public void send(CoronaRuntimeTask task) {
		runtime.send(task);
	}
}
