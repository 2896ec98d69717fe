/*
 * Progress callback that ignores every update whatever its kind; the companion holds shared
 * instances of kind 0 and 1.
 */
package app.update

class NoopCallback(
    private val kind: Int,
) : (Int, String) -> Unit {
    override fun invoke(percent: Int, message: String) {
        when (kind) {
            0 -> Unit
            else -> Unit
        }
    }

    companion object {
        val INSTANCE = NoopCallback(0)
        val ONE = NoopCallback(1)
    }
}
