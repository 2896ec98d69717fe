/*
 * Runs one delayed Lua test for a given generation. If that run throws, it records the failure
 * instead of rethrowing it: it saves a "dispatch failed" snapshot for the current app entry, sets
 * a status line and writes an error log.
 */
package app.dalbera

import app.clock.Timestamps
import app.script.LuaTestRunner
import app.script.LuaTestSnapshot
import com.ixrelor.android.service.DalbeRaService
import diagnostics.Logger

/**
 * 延迟测试触发动作。
 *
 * 执行 [DalbeRaService.runDelayedTest]；失败时保存 "dispatch failed" 快照并记录日志。
 */
class AlarmTrigger(
    val service: DalbeRaService,
    val generation: Int,
) : Runnable {
    override fun run() {
        try {
            service.runDelayedTest(generation)
        } catch (error: Throwable) {
            // A null exception message becomes "unknown", so an IllegalStateException with no
            // message gives "IllegalStateException: unknown".
            val errorMessage = "${error.javaClass.simpleName}: ${error.message ?: "unknown"}"
            val entry = LuaTestRunner.currentAppInfo()
            LuaTestRunner.saveSnapshot(
                LuaTestSnapshot(
                    entry.assetPath,
                    "dispatch failed",
                    Timestamps.formatNow(),
                    errorMessage,
                ),
            )
            DalbeRaService.lastStatus.set("trigger crashed generation=$generation: ${error.javaClass.simpleName}")
            Logger.logErrorWithCause("Delayed Lua test crashed after alarm trigger, generation=$generation", error)
        }
    }
}
