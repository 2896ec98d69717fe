/*
 * Holds one Lua run's recorded outcome; the companion invoke builds it from differently named
 * parameters, mapping each one onto the matching field.
 */
package app.script

internal data class LuaTestSnapshot(
    val assetPath: String,
    val status: String,
    val executedAt: String,
    val errorMessage: String?,
) {
    companion object {
        /** The control code's names for the same four fields. */
        operator fun invoke(packageName: String, state: String, updatedAt: String, message: String?): LuaTestSnapshot =
            LuaTestSnapshot(assetPath = packageName, status = state, executedAt = updatedAt, errorMessage = message)
    }
}
