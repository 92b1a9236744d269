// Stand-in for the Corona engine's CoronaLua: events, listeners and references to them.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua
{
	// Pushes a new event table whose name is eventName.
	public static void newEvent(LuaState L, String eventName) {
		L.newTable(0, 1);
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	public static boolean isListener(LuaState L, int index, String eventName) {
		// Only a function counts here, unlike Corona's table listeners.
		return L.isFunction(index);
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	// Calls the listener of ref with the event on top of the stack, leaving nresults results.
	public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		L.insert(-2);
		if (L.isFunction(-2)) {
			L.call(1, nresults);
		} else {
			L.pop(2);
		}
	}
}
