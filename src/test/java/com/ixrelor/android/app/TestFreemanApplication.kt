package com.ixrelor.android.app

import android.os.Environment
import R.FloatingController
import androidx.lifecycle.ViewModelProvider
import app.storage.SharedStorage
import app.update.RuntimeLoader
import org.robolectric.shadows.ShadowEnvironment

/**
 * The manifest's application on a device whose external storage is mounted, as a phone's is:
 * shared storage then lands in Robolectric's per-test external directory instead of this
 * machine's own /storage/emulated/0. Each test is a new process start, so nothing of an earlier
 * test stays in the process-wide caches (storage root, loaded runtime, the floating window,
 * AndroidX's view-model factory, which holds the Application).
 */
class TestFreemanApplication : FreemanApplication() {
    override fun onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        SharedStorage.cachedPaths.set(null)
        RuntimeLoader::class.java.getDeclaredField("loadedRuntime").apply { isAccessible = true }.set(null, null)
        for (name in listOf("floatingUi", "floatingBarView", "toastView", "cachedAppearance")) {
            FloatingController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }
            .set(null, null)
        super.onCreate()
    }
}
