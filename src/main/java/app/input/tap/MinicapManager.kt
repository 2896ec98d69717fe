package app.input.tap

/**
 * Shared state of screen capture: the capture session whose frames are current, under [lock],
 * and the number of frames stored so far, which stamps each frame.
 */
object MinicapManager {
    @JvmField
    val lock = Any()

    @Volatile
    @JvmField
    var activeSession: SocketSession? = null

    @JvmField
    var frameCount: Long = 0L
}
