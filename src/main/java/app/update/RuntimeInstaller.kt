package app.update

import android.content.Context

/**
 * Staged runtime-env packages: they become current only while no runtime is loaded in this
 * process, in practice at app start.
 */
object RuntimeInstaller {
    fun hasPendingRuntime(context: Context): Boolean = HotUpdateStore.hasPendingRuntime(context.applicationContext)

    fun activatePendingRuntime(context: Context): UpdateOffer? {
        if (RuntimeLoader.loadedRuntime != null) return null
        return HotUpdateStore.activateComponent(context.applicationContext, "runtime-env")
    }
}
