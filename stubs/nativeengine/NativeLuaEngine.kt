/*
 * Stand-in for the native Lua engine (a shared library outside the app) that NativeBridge loads
 * by the class name com.ixrelor.android.bridge.NativeLuaEngine. It runs the given Lua source on
 * luaj (Lua 5.2; compiled Lua 5.3 bytecode does not load here), emits the engine events the app
 * waits for ("started", "stopped", "speed"), and honours pause, resume and stop between Lua
 * instructions. Scripts also get sleep(ms), setSpeed(factor), getSpeed(),
 * freemanReportDropResult(dropRunId, ok, message), toast(message) on the floating window and
 * dialog(message, timeoutSeconds), which waits for the answer (true when confirmed, false when
 * the timeout closes it). require also finds the modules of the script package bound to the
 * execute thread (module a.b is a/b.lua in the package). It captures no screen frames.
 */
package com.ixrelor.android.bridge

import android.app.Application
import app.input.tap.ScriptDialogAction
import app.script.AppContextHolder
import app.script.ScriptBundle
import app.script.ScriptBundleResolver
import R.FloatingController
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.DebugLib
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.ZeroArgFunction
import org.luaj.vm2.lib.jse.JsePlatform

class NativeLuaEngine : NativeEngine {
    /** Thrown out of the running script when a stop is asked for; pcall does not catch it. */
    private class Stopped : Error("stopped")

    private val lock = Object()
    private var listener: ((String, ByteArray) -> Unit)? = null
    private var storageDir: File? = null
    private var globals: Globals? = null

    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var stopRequested = false
    @Volatile private var speed = 1.0f

    /** Called by luaj before every Lua instruction: the place where stop and pause take effect. */
    private inner class Checkpoints : DebugLib() {
        override fun onInstruction(pc: Int, v: Varargs, top: Int) {
            checkpoint()
            super.onInstruction(pc, v, top)
        }
    }

    private fun checkpoint() {
        if (stopRequested) throw Stopped()
        if (!paused) return
        synchronized(lock) {
            while (paused && !stopRequested) lock.wait()
        }
        if (stopRequested) throw Stopped()
    }

    override fun setStorageDir(path: String): Boolean {
        val dir = File(path)
        storageDir = dir
        return dir.isDirectory || dir.mkdirs()
    }

    override fun initialize(listener: (event: String, payload: ByteArray) -> Unit): Boolean {
        this.listener = listener
        return true
    }

    override fun start(): Boolean = synchronized(lock) {
        if (globals != null) return true
        val vm = JsePlatform.standardGlobals()
        vm.load(Checkpoints())
        storageDir?.let { dir -> vm.get("package").set("path", "${dir.absolutePath}/?.lua;?.lua") }
        vm.get("package").get("searchers").checktable().insert(2, object : OneArgFunction() {
            override fun call(name: LuaValue): LuaValue {
                val path = name.checkjstring().replace('.', '/') + ".lua"
                val bundle = ScriptBundleResolver.threadLocal.get() as? ScriptBundle ?: return LuaValue.valueOf("\n\tno script package bound")
                val bytes = bundle.readScriptBytes(application(), path) ?: return LuaValue.valueOf("\n\tno '$path' in the script package")
                return vm.load(ByteArrayInputStream(bytes), "=$path", "bt", vm)
            }
        })
        vm.set("toast", object : OneArgFunction() {
            override fun call(message: LuaValue): LuaValue {
                FloatingController.showScriptToast(application(), message.checkjstring())
                return LuaValue.NONE
            }
        })
        vm.set("dialog", object : TwoArgFunction() {
            override fun call(message: LuaValue, timeoutSeconds: LuaValue): LuaValue {
                val answer = CompletableFuture<Any?>()
                runCatching { ScriptDialogAction(application(), message.checkjstring(), timeoutSeconds.checkint()).invoke(answer) }
                    .onFailure { throw LuaError(it.message) }
                while (true) {
                    checkpoint()
                    try {
                        return LuaValue.valueOf(answer.get(10, TimeUnit.MILLISECONDS) == true)
                    } catch (_: TimeoutException) {
                    }
                }
            }
        })
        vm.set("sleep", object : OneArgFunction() {
            override fun call(ms: LuaValue): LuaValue {
                val until = System.currentTimeMillis() + ms.checklong()
                while (System.currentTimeMillis() < until) {
                    checkpoint()
                    Thread.sleep(minOf(10L, maxOf(1L, until - System.currentTimeMillis())))
                }
                return LuaValue.NONE
            }
        })
        vm.set("setSpeed", object : OneArgFunction() {
            override fun call(factor: LuaValue): LuaValue {
                speed = factor.checkdouble().toFloat()
                listener?.invoke("speed", speed.toString().toByteArray())
                return LuaValue.NONE
            }
        })
        vm.set("getSpeed", object : ZeroArgFunction() {
            override fun call(): LuaValue = LuaValue.valueOf(speed.toDouble())
        })
        vm.set("freemanReportDropResult", object : ThreeArgFunction() {
            override fun call(dropRunId: LuaValue, ok: LuaValue, message: LuaValue): LuaValue {
                HostPlatformBridge.reportDropResult(dropRunId.checkjstring(), ok.toboolean(), message.optjstring(""))
                return LuaValue.NONE
            }
        })
        globals = vm
        true
    }

    private fun application(): Application = checkNotNull(AppContextHolder.getOrNull()) { "app not started" } as Application

    override fun stop(): Boolean {
        synchronized(lock) {
            if (running) {
                stopRequested = true
                paused = false
                lock.notifyAll()
            }
        }
        val deadline = System.currentTimeMillis() + 5_000L
        while (running && System.currentTimeMillis() < deadline) Thread.sleep(10)
        if (running) return false
        synchronized(lock) { globals = null }
        return true
    }

    override fun pause(): Boolean = synchronized(lock) {
        if (!running) return false
        paused = true
        true
    }

    override fun resume(): Boolean = synchronized(lock) {
        paused = false
        lock.notifyAll()
        true
    }

    override fun execute(script: ByteArray, chunkName: String, bootstrap: ByteArray): String {
        val vm = synchronized(lock) {
            val current = globals ?: return "engine not started"
            if (running) return "engine busy"
            running = true
            stopRequested = false
            paused = false
            current
        }
        listener?.invoke("started", chunkName.toByteArray())
        return try {
            vm.load(ByteArrayInputStream(bootstrap), "=bootstrap", "t", vm).call()
            vm.load(ByteArrayInputStream(script), "=$chunkName", "bt", vm).call()
            "ok"
        } catch (stopped: Stopped) {
            "stopped"
        } catch (error: LuaError) {
            "error: ${error.message}"
        } finally {
            synchronized(lock) {
                running = false
                paused = false
                stopRequested = false
                lock.notifyAll()
            }
            listener?.invoke("stopped", chunkName.toByteArray())
        }
    }

    override fun setSpeedFactor(factor: Float): Boolean {
        speed = factor
        return true
    }

    override fun clearFrame() = Unit

    override fun releaseModule(name: String) {
        synchronized(lock) { globals?.get("package")?.get("loaded")?.set(name, LuaValue.NIL) }
    }

    override fun memoryStatus(baseline: Boolean, windowClosed: Boolean): String {
        val vm = globals ?: return "vm=stopped"
        val kb = runCatching { vm.get("collectgarbage").call(LuaValue.valueOf("count")).todouble() }.getOrDefault(0.0)
        return "vm=${if (running) "running" else "idle"},paused=$paused,luaKb=${"%.1f".format(kb)}"
    }
}
