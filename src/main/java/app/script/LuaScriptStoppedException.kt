package app.script

/** The run ended because the script was stopped while the start was still waiting on it. */
class LuaScriptStoppedException(message: String) : IllegalStateException(message)
