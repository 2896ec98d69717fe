package app.script

import diagnostics.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The speed factor the running script set through the engine. A change is logged once after the
 * script stops, together with the factor handed back to the engine.
 */
object SpeedStateStore {
    @Volatile
    private var speedFactor = 1.0f
    private val stopLogPending = AtomicBoolean(false)

    fun record(factor: Float) {
        speedFactor = factor
        stopLogPending.set(true)
    }

    fun getSpeedFactor(): Float = speedFactor

    /** True once per change of the factor. */
    fun prepareSpeedStopLog(): Boolean = stopLogPending.getAndSet(false)

    fun logSpeedStopDiagnostic(message: String) {
        Logger.logInfoWithModule("speed", message)
    }
}
