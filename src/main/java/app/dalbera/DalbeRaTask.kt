/*
 * Runs one of two background jobs, chosen by mode. Mode 0 prepares the native runtime; any other
 * value runs a polling loop that fires the delayed Lua test once its stored due time has passed.
 * Both jobs report progress through shared static holders on DalbeRaService. The loop also
 * coordinates through that service's dispatching flag, trigger counter and registered watcher
 * thread.
 */
package app.dalbera

import android.content.Context
import app.storage.SharedStorage
import com.ixrelor.android.bridge.NativeBridge
import com.ixrelor.android.service.DalbeRaService
import diagnostics.Logger
import diagnostics.MemoryMonitor

/**
 * DalbeRa 端的后台动作。
 *
 * 这个类只按模式执行动作，本身不创建线程。
 */
class DalbeRaTask(
    val service: DalbeRaService,
    val mode: Int,
) : Runnable {
    override fun run() {
        // Any mode other than MODE_PREPARE_RUNTIME, including unknown values, falls through to the
        // watcher.
        when (mode) {
            MODE_PREPARE_RUNTIME -> prepareRuntime()
            else -> runWatcher()
        }
    }

    /**
     * 轮询入口。
     *
     * 这是一个长期存在的轮询循环，而不是一次性初始化动作：
     * 定期检查延迟 Lua 是否到期，到期后触发执行。
     */
    private fun runWatcher() {
        val watcherStarted = DalbeRaService.watcherStarted
        val watcherThread = DalbeRaService.watcherThread
        val lastStatus = DalbeRaService.lastStatus

        try {
            // Each pass reads the due time, dispatches if it is due, and then sleeps 300 ms.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // A value of -1 means nothing is scheduled; otherwise it is epoch
                    // milliseconds, compared against System.currentTimeMillis.
                    val dueAt = prefs.getLong(KEY_DUE_AT, -1L)

                    if (dueAt > 0L && System.currentTimeMillis() >= dueAt) {
                        val dispatching = DalbeRaService.dispatching
                        // Only the caller that flips the flag from false to true dispatches; if it
                        // is already set, this pass skips and the stored due time is retried on
                        // the next poll.
                        if (dispatching.compareAndSet(false, true)) {
                            try {
                                // The due time is removed before running so the same schedule does
                                // not fire again on the next pass.
                                prefs.edit().remove(KEY_DUE_AT).apply()
                                // Each dispatch gets a fresh generation, so the third trigger
                                // overall gets 3.
                                val generation = DalbeRaService.triggerCount.incrementAndGet()
                                lastStatus.set("watcher due generation=$generation")
                                service.runDelayedTest(generation)
                            } finally {
                                // Clearing the flag in finally keeps it from staying set when
                                // runDelayedTest throws.
                                dispatching.set(false)
                            }
                        }
                    }

                    Thread.sleep(WATCH_INTERVAL_MS)
                } catch (interrupted: InterruptedException) {
                    // Restoring the interrupt flag keeps the interruption visible after the loop
                    // exits.
                    Thread.currentThread().interrupt()
                    lastStatus.set("watcher interrupted")
                    break
                } catch (error: Throwable) {
                    lastStatus.set("watcher crashed: ${error.javaClass.simpleName}")
                    Logger.logErrorWithCause("Delayed Lua watcher crashed", error)
                    try {
                        // A one-second back-off after an unexpected error slows a repeating
                        // failure; an interrupt during it also ends the loop.
                        Thread.sleep(1000L)
                    } catch (interrupted: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
        } finally {
            val thread = Thread.currentThread()
            // 只有仍被登记为当前 watcher 的线程才清理全局引用，
            // 避免覆盖其他线程已经写入的新状态。
            while (true) {
                // This succeeds only while this thread is still registered; watcherStarted is then
                // cleared so a new watcher can be started.
                if (watcherThread.compareAndSet(thread, null)) {
                    watcherStarted.set(false)
                    break
                }

                // If another thread is now registered, its state is left alone; if the reference
                // still shows this thread, the swap is retried.
                if (watcherThread.get() !== thread) {
                    break
                }
            }
        }
    }

    /**
     * 运行时预热入口。
     *
     * 设置存储目录、初始化并启动 native runtime，并记录每一步的结果。
     */
    private fun prepareRuntime() {
        val runtimeStatus = DalbeRaService.runtimeStatus
        // Status is overwritten after each step, so "storageReady=true" on its own means
        // initialize has not returned yet.
        runtimeStatus.set("starting")

        val scriptRoot = SharedStorage.requirePaths(service).scriptRoot.absolutePath

        val storageReady = NativeBridge.setStorageDir(scriptRoot)
        runtimeStatus.set("storageReady=$storageReady")

        val initialized = NativeBridge.initialize()
        runtimeStatus.set(
            "storageReady=$storageReady, initialized=$initialized",
        )

        // Start runs whatever setStorageDir and initialize returned; their results are only
        // recorded, not checked.
        val started = NativeBridge.start()
        runtimeStatus.set(
            "storageReady=$storageReady, initialized=$initialized, started=$started",
        )

        Logger.logInfo(
            "DalbeRaService runtime prepared, storageReady=$storageReady, initialized=$initialized, started=$started",
        )
        MemoryMonitor.sample("runtime-prepared", null)
    }

    companion object {
        const val MODE_PREPARE_RUNTIME = 0

        const val PREFS = "freeman_script_host_service"
        const val KEY_DUE_AT = "pending_lua_due_at"
        private const val WATCH_INTERVAL_MS = 300L
    }
}
