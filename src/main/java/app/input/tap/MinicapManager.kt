package app.input.tap

/**
 * Shared state of screen capture: the capture session whose frames are current, under [lock],
 * and the stamp of the last stored frame (raised by one per frame).
 */
object MinicapManager {
    @JvmField
    val lock = Any()

    @Volatile
    @JvmField
    var activeSession: SocketSession? = null

    @JvmField
    var startTimeMillis: Long = 0L
}
