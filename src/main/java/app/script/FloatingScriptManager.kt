package app.script

/** The floating bar's and the home's name for the script manager. */
internal typealias FloatingScriptManager = ScriptManager

/** The Lua test screens' name for the native runtime. */
internal typealias LuaTestRunner = NativeRuntime
