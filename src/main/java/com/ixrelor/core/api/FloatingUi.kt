package com.ixrelor.core.api

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

/**
 * The runtime package's floating window. It reaches back into the app only through its Host.
 */
interface FloatingUi {
    /**
     * What the app offers the runtime's floating window: the bar's buttons, icons from the
     * installed runtime package, logging, the bar actions and the current script state.
     */
    interface Host {
        fun buttons(context: Context, listener: Consumer<RuntimeEnvironment.FloatingAction>): LinearLayout

        @Throws(IOException::class)
        fun icon(context: Context, name: String): Drawable

        fun log(message: String, throwable: Throwable?)

        fun perform(context: Context, action: RuntimeEnvironment.FloatingAction)

        /**
         * Name of the current script state.
         */
        fun state(): String

        fun canDraw(context: Context): Boolean
    }

    val isVisible: Boolean

    val isBallVisible: Boolean

    fun show(context: Context)

    fun hide()

    /**
     * Re-reads the installed floating appearance after a floating-ui package was activated.
     */
    fun refreshAppearance(context: Context)

    fun showScriptToast(context: Context, message: String)

    fun showUpdateProgress(context: Context, progress: Int, message: String)

    fun completeUpdateProgress(context: Context, versionName: String)

    fun hideUpdateProgress()

    /**
     * Shows a script dialog for at most timeout seconds and completes result when it closes.
     */
    fun showScriptDialog(context: Context, message: String, timeout: Int, result: CompletableFuture<*>)

    fun closeScriptLogWindow()

    /**
     * Moves the ball out of the way while the config screen is open.
     */
    fun parkForConfiguration()

    fun restoreAfterConfiguration()
}
