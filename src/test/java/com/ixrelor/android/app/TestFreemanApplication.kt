package com.ixrelor.android.app

import android.os.Environment
import app.storage.SharedStorage
import org.robolectric.shadows.ShadowEnvironment

/**
 * The manifest's application on a device whose external storage is mounted, as a phone's is:
 * shared storage then lands in Robolectric's per-test external directory instead of this
 * machine's own /storage/emulated/0. Each test is a new process start, so nothing of an earlier
 * test's storage stays cached.
 */
class TestFreemanApplication : FreemanApplication() {
    override fun onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        SharedStorage.cachedPaths.set(null)
        super.onCreate()
    }
}
