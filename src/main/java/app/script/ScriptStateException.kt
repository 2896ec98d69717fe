/*
 * Signals an invalid script state as an IllegalStateException subtype.
 */
package app.script

class ScriptStateException internal constructor(message: String) : IllegalStateException(message)
