package app.script

import com.ixrelor.android.bridge.NativeBridge
import java.io.Closeable

/** The engine's image side for one cleanup: closing it drops the frame the engine holds. */
class AndroidOpenCvBridge : Closeable {
    override fun close() {
        NativeBridge.clearFrameSafely()
    }
}

/** The host's handle on the engine's Lua modules at the end of a run. */
class LuaScriptEngine(private val androidOpenCvBridge: AndroidOpenCvBridge) {
    /** Releases the gc.configjni module's state, so the next run starts with it unlocked. */
    fun closeGcConfigJni() {
        NativeBridge.releaseModule("gc.configjni")
    }
}
