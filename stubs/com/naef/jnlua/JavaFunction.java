// Stand-in for JNLua's JavaFunction (no registry serves JNLua): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction
{
	// Sees its arguments at 1..n of L's stack and returns how many values on top are its results.
	int invoke(LuaState L);
}
