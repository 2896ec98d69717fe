package com.ixrelor.android.app

import android.app.Application
import app.input.tap.ForegroundTracker
import app.license.ErrorMessages
import app.script.AppContextHolder
import app.storage.SharedStorage
import app.update.HotUpdateStore
import app.update.RuntimeLoader
import diagnostics.CrashHandler
import diagnostics.LogWriter
import diagnostics.Logger

/**
 * The app start: shared storage, crash handler, log level, foreground tracker, log sink, then the
 * runtime package. Screens read what went wrong here instead of failing on their own.
 */
open class FreemanApplication : Application() {
    /** Storage or settings could not be prepared; shown by StartupErrorScreen instead of a screen. */
    var startupError: Exception? = null
        private set

    /** Why no runtime package is loaded, when loading one failed; the home shows it as a failure. */
    var startupCheck: String? = null
        private set

    /** The runtime package put back in place after a failed load; a restart loads it. */
    var restoredRuntimeName: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Root, drop results and the script run reach the app through this from any thread.
        AppContextHolder.set(this)
        try {
            // Asks for root when no candidate directory is writable yet.
            SharedStorage.grantStoragePermissions(this)
        } catch (e: Exception) {
            startupError = e
        }
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        if (startupError == null) {
            try {
                Logger.configureLevel(this)
            } catch (e: Exception) {
                startupError = e
            }
        }
        registerActivityLifecycleCallbacks(ForegroundTracker())
        Logger.installSink(LogWriter(this))
        startupError?.let { Logger.logErrorWithCause("App startup failed", it) }
        if (startupError == null) {
            loadRuntime()
        }
    }

    /**
     * Activates a staged runtime package and loads the current one. When that fails, the package
     * that failed is quarantined and the one before it put back in place; this process does not
     * load it, the restart the home offers does.
     */
    private fun loadRuntime() {
        try {
            RuntimeLoader.loadInstalled(this)
        } catch (e: Exception) {
            Logger.logErrorWithCause("Runtime package load failed", e)
            startupCheck = "运行包加载失败：" + ErrorMessages.describeError(e)
            if (HotUpdateStore.failActivation(this, "runtime-env", "runtime package load failed: ${e.message}")) {
                restoredRuntimeName = HotUpdateStore.getCurrentVersionName(this, "runtime-env")
            }
        }
    }
}
