package app.control

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.FullyDrawnReporter
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.S_2
import androidx.lifecycle.SavedStateViewModelFactory
import app.concurrent.BackgroundTask

/**
 * A lazy provider keyed by kind. Each call builds or returns one activity-scoped object.
 */
class ActivityLazyProvider(val activity: ComponentActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> return activity.q.value as S_2
            1 -> return activity.c()
            2 -> return activity.a()
            3 -> return SavedStateViewModelFactory(activity.application, activity, activity.intent?.extras)
            4 -> {
                activity.reportFullyDrawn()
                return Unit
            }
            5 -> {
                val reportFullyDrawnExecutor = activity.f
                // The reporter's callback is kind 4, which calls reportFullyDrawn.
                return FullyDrawnReporter(reportFullyDrawnExecutor, ActivityLazyProvider(activity, 4) as () -> Unit)
            }
            else -> {
                val onBackPressed = OnBackPressedDispatcher(ActivityTask(2, activity))
                // From API 33 the dispatcher is tied to the lifecycle. Off the main thread this
                // step is posted to the main looper.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(BackgroundTask(12, activity, onBackPressed))
                    } else {
                        activity.lifecycle.addObserver(androidx.activity.f_2(onBackPressed, activity))
                    }
                }
                return onBackPressed
            }
        }
    }
}
