package app.script

import android.os.SystemClock

internal object ElapsedRealtimeRef {
    /**
     * A monotonic clock that counts time since boot, including sleep. Intervals stay valid when
     * wall time changes.
     */
    val ELAPSED_REALTIME: () -> Long = SystemClock::elapsedRealtime

    /** The lease watcher's name for [ELAPSED_REALTIME]. */
    val ELAPSED: () -> Long
        get() = ELAPSED_REALTIME
}

