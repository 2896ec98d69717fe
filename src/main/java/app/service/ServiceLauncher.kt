package app.service

import android.content.Context
import android.content.Intent
import android.os.Build

/** Starts the host service, in the foreground where the system asks for that. */
object ServiceLauncher {
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /** A plain start; when the app is in the background the system refuses it, so it starts in the foreground. */
    fun startService(context: Context, intent: Intent) {
        try {
            context.startService(intent)
        } catch (refused: IllegalStateException) {
            startForegroundService(context, intent)
        }
    }
}
