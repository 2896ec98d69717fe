/*
 * Acts as a one-argument function with two modes. In kind 0 it routes startup-check states to the
 * main activity's update panel and is used as the LiveData observer through FunctionObserver. In
 * kind 1 it copies a ByteArrayOutputStream's bytes into the OutputStream it is given. In kind 0
 * the progress bar shows only while checking and the retry button only on failure. On ReadyState,
 * the home screen is either restarted or rendered, depending on whether a runtime environment is
 * loaded.
 */
package app.control

import android.view.View
import androidx.lifecycle.Lifecycle
import app.update.RuntimeLoader
import com.ixrelor.android.R
import com.ixrelor.android.app.MainActivity
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class PackageUpdateHandler private constructor(private val kind: Int, private val target: Any) : (Any?) -> Unit {
    /**
     * The parameter is typed Any, but invoke casts it to MainActivity.
     */
    constructor(activity: Any) : this(0, activity)
    constructor(target: ByteArrayOutputStream) : this(1, target)

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> (target as MainActivity).showPackageUpdate(value as StartupCheckState)
            else -> (target as ByteArrayOutputStream).writeTo(value as OutputStream)
        }
    }

    private fun MainActivity.showPackageUpdate(updateState: StartupCheckState) {
        // After a startup error has set homeUnavailable, or while the activity is finishing, no
        // view changes.
        if (!homeUnavailable && !isFinishing) {
            updatePanel.visibility = View.VISIBLE
            updateProgress.visibility = if (updateState is CheckingState) {
                View.VISIBLE
            } else {
                View.GONE
            }
            updateRetry.visibility = if (updateState is FailedState) {
                View.VISIBLE
            } else {
                View.GONE
            }
            when (updateState) {
                is CheckingState -> {
                    // With a runtime already loaded, progress updates keep the panel hidden while
                    // still updating its values.
                    if (RuntimeLoader.loadedRuntime?.environment != null) {
                        updatePanel.visibility = View.GONE
                    }
                    updateProgress.progress = updateState.percent
                    updateMessage.text = updateState.message
                }
                is FailedState -> updateMessage.text = getString(
                    R.string.update_error_format,
                    updateState.message
                )
                ReadyState -> {
                    // Without a loaded environment the home screen is restarted, but only once the
                    // activity is resumed. Before that, only the message changes.
                    if (RuntimeLoader.loadedRuntime?.environment == null) {
                        updateMessage.text = "运行环境已就绪，正在打开首页"
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            restartHome()
                        }
                    } else {
                        updatePanel.visibility = View.GONE
                        renderHome()
                    }
                }
                else -> {}
            }
        }
    }

}
