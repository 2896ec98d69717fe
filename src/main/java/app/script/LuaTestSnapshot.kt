package app.script

/**
 * The last run result, kept in memory and persisted under matching preference keys.
 */
internal data class LuaTestSnapshot(
    val assetPath: String,
    val status: String,
    val executedAt: String,
    val errorMessage: String?,
)
