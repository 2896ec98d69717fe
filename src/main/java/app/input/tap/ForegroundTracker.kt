/*
 * Keeps HostPlatformBridge.selfPackageName set to the package of the most recently resumed
 * activity. On pause, it clears that value only if no other activity has replaced it in the
 * meantime. It ignores every other lifecycle event.
 */
package app.input.tap

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixrelor.android.bridge.HostPlatformBridge

class ForegroundTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        HostPlatformBridge.selfPackageName.set(activity.packageName)
    }

    override fun onActivityPaused(activity: Activity) {
        val reference = HostPlatformBridge.selfPackageName
        // The loop repeats the swap to empty only while the stored value is still this same String
        // instance. Once another resume stores a different instance, the loop exits and leaves
        // that value in place.
        val packageName = activity.packageName
        // Clear the tracked package only while it still belongs to this activity.
        while (!reference.compareAndSet(packageName, "") && reference.get() === packageName) {
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
