package com.ixrelor.android.bridge

/**
 * The native Lua engine (a shared library outside the app) as NativeBridge sees it. NativeBridge
 * loads the implementation by class name; the engine reports "started" when a script begins,
 * "stopped" when it ends and "speed" when the script changes its speed, through the listener
 * given to [initialize].
 */
interface NativeEngine {
    fun setStorageDir(path: String): Boolean

    fun initialize(listener: (event: String, payload: ByteArray) -> Unit): Boolean

    fun start(): Boolean

    /** Ends the running script, if any, and shuts the VM down; true once nothing runs. */
    fun stop(): Boolean

    fun pause(): Boolean

    fun resume(): Boolean

    /** Runs [bootstrap] and then [script] on the calling thread; returns "ok..." or the error. */
    fun execute(script: ByteArray, chunkName: String, bootstrap: ByteArray): String

    fun setSpeedFactor(factor: Float): Boolean

    fun clearFrame()

    /** Forgets the named module's state, so the next run loads it afresh. */
    fun releaseModule(name: String)

    fun memoryStatus(baseline: Boolean, windowClosed: Boolean): String
}
