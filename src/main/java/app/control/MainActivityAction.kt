package app.control

import com.ixrelor.android.app.MainActivity

class MainActivityAction : () -> Unit {
    @JvmField val mode: Int
    @JvmField val activity: MainActivity

    constructor(activity: MainActivity, mode: Int) {
        this.mode = mode
        this.activity = activity
    }

    override fun invoke() {
        // Modes 0 to 2 pick a fixed action, and any other mode starts the script.
        when (mode) {
            0 -> activity.restartHome()
            1 -> activity.homeModel.refresh()
            2 -> activity.loadIdentity()
            else -> activity.startScript()
        }
    }

    /** Runs the action on the activity's UI thread; callers on a background thread use this. */
    fun run() {
        activity.runOnUiThread { invoke() }
    }
}
