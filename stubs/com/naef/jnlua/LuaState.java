// Stand-in for JNLua's LuaState (no registry serves JNLua). It keeps JNLua's stack model and hands
// the Lua work on to luaj: each Java function call sees its own arguments at 1..n, negative
// indices count from the top and REGISTRYINDEX names the registry table.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState
{
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private int nextRef = 1;
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		if (index > stack.size()) {
			return LuaValue.NIL;
		}
		return stack.get(index > 0 ? index - 1 : stack.size() + index);
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	// A Lua function that runs f on a stack of its own holding the call's arguments.
	private LuaValue wrap(final JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int n = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack = caller;
				}
			}
		};
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	// Moves the top value to index, shifting the values above it up.
	public void insert(int index) {
		LuaValue top = pop();
		stack.add(index > 0 ? index - 1 : stack.size() + index + 1, top);
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushJavaFunction(JavaFunction f) {
		push(wrap(f));
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean isFunction(int index) {
		return value(index).isfunction();
	}

	public String toString(int index) {
		return isString(index) ? value(index).tojstring() : null;
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	public void newTable(int arrayCount, int recordCount) {
		push(LuaValue.tableOf(arrayCount, recordCount));
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, pop());
	}

	// Pops the top value into the table at index and returns its key.
	public int ref(int index) {
		LuaValue table = value(index);
		table.rawset(nextRef, pop());
		// Keys are never reused here, unlike Lua's luaL_ref, which reuses freed ones.
		return nextRef++;
	}

	public void unref(int index, int ref) {
		value(index).rawset(ref, LuaValue.NIL);
	}

	// Registers the functions as module moduleName in package.loaded and leaves the module on the stack.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), wrap(f));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	// Calls the function below the nargs arguments on top and leaves nresults results (all for -1).
	public void call(int nargs, int nresults) {
		LuaValue[] args = stack.subList(stack.size() - nargs, stack.size()).toArray(new LuaValue[nargs]);
		pop(nargs);
		// A Lua error comes out as luaj's LuaError, not JNLua's LuaRuntimeException.
		Varargs results = pop().invoke(args);
		for (int i = 1; i <= (nresults < 0 ? results.narg() : nresults); i++) {
			push(results.arg(i));
		}
	}
}
