/*
 * Runs one of four MainActivity jobs chosen by kind. The jobs are rendering home, requesting
 * overlay permission, reading group-control status in the background and posting it back through
 * ResultPoster kind 4, and requesting root access.
 */
package app.control

import app.device.DeviceIdentityService
import R.FloatingController
import com.ixrelor.android.app.MainActivity

class ActivityTask(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.renderHome()
            1 -> {
                FloatingController.requestOverlayPermission(activity)
                activity.overlayPermissionRequested = true
            }
            2 -> {
                val result = runCatching {
                    DeviceIdentityService.readGroupControlStatus(activity.applicationContext)
                }
                activity.runOnUiThread(ResultPoster(activity, result, 4))
            }
            else -> MainActivity.requestRootAccessSafely(activity, MainActivityAction(activity, 3), 1)
        }
    }
}
