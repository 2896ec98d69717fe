package com.ixrelor.android.bridge

import android.content.Context
import android.os.SystemClock
import app.device.DeviceApiClient
import app.device.DeviceIdentityStore
import app.device.PollCommandResultRequest
import app.input.tap.MinicapManager
import app.input.tap.RootProcessManager
import app.script.AppContextHolder
import diagnostics.Logger
import java.util.concurrent.atomic.AtomicReference

/**
 * What the host platform gives scripts and screens: the foreground package, root through the
 * shared root shell (input goes through it too), the screen capture session and drop results.
 */
object HostPlatformBridge {
    private const val ALLOWLIST_PREFS = "freeman_app_control"
    private const val ALLOWLIST_KEY = "allowlist"
    private const val ROOT_TIMEOUT_SECONDS = 10L

    /** The package of this app's resumed activity, or "" while none is in front. */
    val selfPackageName = AtomicReference("")

    /** Null until root has been asked for. */
    @Volatile
    private var rootAccess: Boolean? = null

    private fun context(): Context = AppContextHolder.getOrNull() ?: error("应用尚未初始化")

    fun rootAccessState(): Boolean? = rootAccess

    /** Asks the root shell for uid 0; without [forceRefresh] a known answer is reused. */
    fun requestRootAccess(forceRefresh: Boolean): Boolean {
        if (!forceRefresh) rootAccess?.let { return it }
        val granted = probeRoot().first
        rootAccess = granted
        return granted
    }

    fun warmupRootShellAccess(): Boolean = requestRootAccess(false)

    /** Taps and swipes go through the root shell, so it is opened before the script starts. */
    fun warmupInputProviders(): Boolean = warmupRootShellAccess()

    fun warmupRoot(): Map<String, String> {
        val (granted, _) = probeRoot()
        rootAccess = granted
        return mapOf(
            "backend" to if (granted) RootProcessManager.shellCommand.joinToString(" ") else "none",
            "uid" to if (granted) "0" else "-",
            "fallbackRootTimeout" to "${ROOT_TIMEOUT_SECONDS}s",
        )
    }

    fun rootStatus(): Map<String, String> {
        val (granted, costMs) = probeRoot()
        rootAccess = granted
        return mapOf(
            "backend" to if (granted) RootProcessManager.shellCommand.joinToString(" ") else "none",
            "uid" to if (granted) "0" else "-",
            "preferRootCost" to "${costMs}ms",
        )
    }

    /** Opens the root shell and checks that it runs as uid 0; returns the answer and its cost. */
    private fun probeRoot(): Pair<Boolean, Long> {
        val context = context()
        val startedAt = SystemClock.elapsedRealtime()
        val granted = synchronized(RootProcessManager.LOCK) {
            RootProcessManager.startSession(context) &&
                RootProcessManager.executeScript(context, "test \"$(id -u)\" = 0", ROOT_TIMEOUT_SECONDS)
        }
        return granted to SystemClock.elapsedRealtime() - startedAt
    }

    fun foregroundPackageName(): String = selfPackageName.get()

    fun appControlAllowlist(): String =
        context().getSharedPreferences(ALLOWLIST_PREFS, Context.MODE_PRIVATE)
            .getStringSet(ALLOWLIST_KEY, emptySet()).orEmpty().sorted().joinToString(",")

    fun clearAppControlAllowlist() {
        context().getSharedPreferences(ALLOWLIST_PREFS, Context.MODE_PRIVATE).edit().remove(ALLOWLIST_KEY).apply()
    }

    /** Frames stored by the capture session so far (each is a refresh and a decoded frame). */
    fun frameCounters(): Pair<Long, Long> {
        val frames = synchronized(MinicapManager.lock) { MinicapManager.frameCount }
        return frames to frames
    }

    fun screenFrameStatus(): Map<String, String> = synchronized(MinicapManager.lock) {
        val session = MinicapManager.activeSession
        mapOf(
            "status" to if (session != null && !session.closed) "active" else "idle",
            "mode" to if (session != null) session.projection else "none",
        )
    }

    fun screenFrameMemorySummary(): String = synchronized(MinicapManager.lock) {
        val frame = MinicapManager.activeSession?.lastFrame
        "frames=${MinicapManager.frameCount},lastFrameBytes=${frame?.bytes?.size ?: 0}"
    }

    /** Closes the capture session and wakes anyone waiting for its next frame. */
    fun shutdownScreenCaptureProviders() {
        synchronized(MinicapManager.lock) {
            MinicapManager.activeSession?.let { session ->
                session.closed = true
                runCatching { session.socket.close() }
            }
            MinicapManager.activeSession = null
            (MinicapManager.lock as java.lang.Object).notifyAll()
        }
    }

    /** Records how the drop run [dropId] ended on the pending command, for its receipt. */
    fun reportDropResult(dropId: String, success: Boolean, message: String) {
        val context = context()
        runCatching {
            DeviceApiClient(context).commandResult(
                PollCommandResultRequest(
                    DeviceIdentityStore(context).getDeviceId(),
                    dropId,
                    if (success) "SUCCEEDED" else "FAILED",
                    failureMessage = if (success) null else message,
                ),
            )
        }.onFailure { Logger.logWarnWithModule("drop", "Drop result not recorded: ${it.message}") }
    }
}
