/*
 * Holds per-session state: a new LocalSocket, a fixed deadline, and mutable flags and the last
 * frame.
 */
package app.input.tap

import android.net.LocalSocket
import android.os.SystemClock

class SocketSession(
    val sessionId: Int,
    val projection: String
) {
    val socket: LocalSocket = LocalSocket()

    /**
     * Set 500 ms after construction on the elapsedRealtime clock, so comparisons must use that
     * same clock.
     */
    val deadline: Long =
        SystemClock.elapsedRealtime() + 500L

    var started: Boolean = false

    var lastFrame: JpegFrame? = null

    var closed: Boolean = false
}
