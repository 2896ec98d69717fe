package com.ixrelor.android.bridge

import app.script.SpeedStateStore
import diagnostics.Logger
import java.util.concurrent.atomic.AtomicReference

/**
 * The app's side of the native Lua engine. The engine is loaded by class name ([ENGINE_CLASS],
 * or the system property "freeman.nativeEngine"); without it every call reports the engine as not
 * available. The latest lifecycle event (started, stopped) is kept for stop confirmation; a speed
 * event goes to SpeedStateStore.
 */
object NativeBridge {
    const val ENGINE_CLASS = "com.ixrelor.android.bridge.NativeLuaEngine"
    private const val NOT_AVAILABLE = "engine not available"

    /** One engine event: its name, when the app received it and its payload size. */
    data class Event(val event: String, val receivedAtMillis: Long, val size: Int)

    private val lock = Object()

    /** The engine starts out stopped. */
    private val lastEvent = AtomicReference(Event("stopped", 0L, 0))

    private val engine: NativeEngine? by lazy {
        val className = System.getProperty("freeman.nativeEngine") ?: ENGINE_CLASS
        runCatching { Class.forName(className).getDeclaredConstructor().newInstance() as NativeEngine }
            .onFailure { Logger.logWarnWithModule("lua", "Native engine unavailable: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    fun setStorageDir(path: String): Boolean = engine?.setStorageDir(path) ?: false

    fun initialize(): Boolean = engine?.initialize(::onEngineEvent) ?: false

    fun start(): Boolean = engine?.start() ?: false

    /** Stops the VM; a failure counts as not stopped, and with no engine nothing is running. */
    fun stopGuarded(): Boolean {
        val current = engine ?: return true
        return runCatching { current.stop() }
            .onFailure { Logger.logErrorWithModule("lua", "Native stop failed", it) }
            .getOrDefault(false)
    }

    fun pauseRuntime(): Boolean = engine?.pause() ?: false

    fun resume(): Boolean = engine?.resume() ?: false

    fun setSpeedFactor(factor: Float): Boolean = engine?.setSpeedFactor(factor) ?: false

    fun executeScript(scriptSource: ByteArray, chunkName: String, bootstrap: ByteArray): String =
        engine?.execute(scriptSource, chunkName, bootstrap) ?: NOT_AVAILABLE

    fun clearFrameSafely() {
        runCatching { engine?.clearFrame() }
            .onFailure { Logger.logWarnWithModule("lua", "Frame clear failed: ${it.message}") }
    }

    fun releaseModule(name: String) {
        engine?.releaseModule(name)
    }

    fun getMemorySampleStatus(baseline: Boolean, windowClosed: Boolean): String =
        engine?.memoryStatus(baseline, windowClosed) ?: NOT_AVAILABLE

    fun lastEvent(): Event = lastEvent.get()

    /**
     * Waits up to [timeoutMs] for the latest event to be [name] and pass [accept]; on timeout it
     * returns whatever event came last.
     */
    fun awaitEvent(name: String, timeoutMs: Long, accept: (Event) -> Boolean): Event {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                val current = lastEvent.get()
                if (current.event == name && accept(current)) return current
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0L) return current
                lock.wait(remaining)
            }
        }
    }

    private fun onEngineEvent(event: String, payload: ByteArray) {
        if (event == "speed") {
            String(payload, Charsets.UTF_8).toFloatOrNull()?.let(SpeedStateStore::record)
            return
        }
        synchronized(lock) {
            lastEvent.set(Event(event, System.currentTimeMillis(), payload.size))
            lock.notifyAll()
        }
        Logger.logInfoWithModule("lua", "native event $event")
    }
}
