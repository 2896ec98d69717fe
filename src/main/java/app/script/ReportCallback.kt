/*
 * Routes update progress to the floating controller for kinds 0 and 1, and for any other kind to a
 * view model's LiveData via postValue, which may be called from a background thread.
 */
package app.script

import android.content.Context
import app.control.CheckingState
import app.control.StartupUpdateViewModel
import R.FloatingController

class ReportCallback(
    private val kind: Int,
    private val target: Any
) : (Int, String) -> Unit {
    override fun invoke(percent: Int, message: String) {
        when (kind) {
            0 -> FloatingController.showUpdateProgress(target as Context, percent, message)
            1 -> FloatingController.showUpdateProgress(target as Context, percent, message)
            else -> (target as StartupUpdateViewModel).mutableState.postValue(CheckingState(percent, message))
        }
    }
}
