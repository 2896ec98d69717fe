/*
 * Holds one script choice: display label, asset path, chunk name and script id.
 */
package app.script

internal data class ScriptEntry(
    val label: String,
    val assetPath: String,
    val chunkName: String,
    val scriptId: String,
)
