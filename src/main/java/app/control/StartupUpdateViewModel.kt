package app.control

import android.app.Application
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Holds the home's startup package check. The check itself runs as StartupTask kind 1 on its own
 * thread and reports progress, readiness or failure through [mutableState].
 */
class StartupUpdateViewModel(application: Application) : AndroidViewModel(application) {
    val mutableState = StateData()
    val state: LiveData<StartupCheckState> get() = mutableState

    /** Starts a check unless one is already running. */
    fun startCheck() = startCheck(false)

    /** The user's retry: a manual check may also recover a damaged pending package pointer. */
    fun refresh() = startCheck(true)

    fun setStartupState(state: StartupCheckState) {
        mutableState.value = state
    }

    private fun startCheck(manual: Boolean) {
        if (mutableState.value is CheckingState) return
        mutableState.value = CheckingState(0, "正在检查运行环境")
        Thread(StartupTask(manual, getApplication(), this), "freeman-startup-check").start()
    }

    /**
     * The check thread writes here as well as the main thread: off the main thread a value is
     * posted.
     */
    class StateData : MutableLiveData<StartupCheckState>() {
        override fun setValue(value: StartupCheckState?) {
            if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value) else postValue(value)
        }
    }
}
