package com.ixrelor.android.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.clock.Timestamps
import app.dalbera.AlarmTrigger
import app.dalbera.DalbeRaTask
import app.device.DeviceHealthChecker
import app.device.HeartbeatManager
import app.license.ErrorMessages
import app.script.LuaTestRunner
import app.script.LuaTestSnapshot
import com.ixrelor.android.R
import diagnostics.Logger
import diagnostics.MemoryMonitor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The host service, in the foreground while the app runs: prepares the runtime (DalbeRaTask
 * MODE_PREPARE_RUNTIME), runs the device heartbeat, and watches for the delayed Lua test
 * (DalbeRaTask watcher, with an alarm as AlarmTrigger's second way in). The test is scheduled by
 * starting the service with [EXTRA_DELAYED_TEST_MS].
 */
class DalbeRaService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        enterForeground()
        lastStatus.set("service created")
        MemoryMonitor.startBaseline(this, "service-created", null)
        Thread({
            try {
                DalbeRaTask(this, DalbeRaTask.MODE_PREPARE_RUNTIME).run()
            } catch (error: Throwable) {
                runtimeStatus.set("${runtimeStatus.get()}, failed: ${error.javaClass.simpleName}: ${error.message}")
                Logger.logErrorWithCause("DalbeRaService runtime preparation failed", error)
            }
        }, "freeman-runtime-prepare").start()
        startWatcher()
        HeartbeatManager.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start may come from startForegroundService, which must be answered in the foreground.
        enterForeground()
        intent?.getLongExtra(EXTRA_DELAYED_TEST_MS, -1L)?.takeIf { it >= 0L }?.let(::scheduleDelayedTest)
        if (intent?.action == ACTION_DELAYED_TEST_ALARM) {
            Thread({ dispatchFromAlarm() }, "freeman-delayed-lua-alarm").start()
        }
        startWatcher()
        HeartbeatManager.wakeHeartbeat(this)
        return START_STICKY
    }

    override fun onDestroy() {
        HeartbeatManager.stop()
        // The registration is released here, so a service created next starts its own watcher.
        watcherThread.getAndSet(null)?.interrupt()
        watcherStarted.set(false)
        MemoryMonitor.sample("service-destroyed", null)
        lastStatus.set("service destroyed")
        super.onDestroy()
    }

    /**
     * Runs the delayed Lua test of trigger [generation]. Like every script run it starts behind
     * the licence check: a refused device records the refusal instead of running.
     */
    fun runDelayedTest(generation: Int) {
        lastStatus.set("delayed test checking authorization generation=$generation")
        val authorization = DeviceHealthChecker.performAuthCheckEveryTime(this)
        if (!authorization.authorized) {
            val reason = ErrorMessages.translateMessage(authorization.message).ifBlank { "未授权，禁止启动脚本" }
            LuaTestRunner.saveSnapshot(
                LuaTestSnapshot(LuaTestRunner.currentAppInfo().assetPath, "authorization refused", Timestamps.formatNow(), reason),
            )
            lastStatus.set("delayed test refused generation=$generation: $reason")
            return
        }
        lastStatus.set("delayed test running generation=$generation")
        val result = LuaTestRunner.executeScript(this, DELAYED_TEST_TIMEOUT_MS)
        lastStatus.set("delayed test ${result.status} generation=$generation")
    }

    /** Stores the due time the watcher polls for and sets an alarm for it. */
    private fun scheduleDelayedTest(delayMs: Long) {
        val dueAt = System.currentTimeMillis() + delayMs
        getSharedPreferences(DalbeRaTask.PREFS, Context.MODE_PRIVATE).edit().putLong(DalbeRaTask.KEY_DUE_AT, dueAt).apply()
        lastStatus.set("delayed test scheduled at $dueAt")
        val alarm = PendingIntent.getService(
            this,
            0,
            Intent(this, DalbeRaService::class.java).setAction(ACTION_DELAYED_TEST_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, dueAt, alarm)
    }

    /** The alarm's way in: claims the due test exactly as the watcher does, so it runs once. */
    private fun dispatchFromAlarm() {
        val prefs = getSharedPreferences(DalbeRaTask.PREFS, Context.MODE_PRIVATE)
        val dueAt = prefs.getLong(DalbeRaTask.KEY_DUE_AT, -1L)
        if (dueAt <= 0L || System.currentTimeMillis() < dueAt || !dispatching.compareAndSet(false, true)) return
        try {
            prefs.edit().remove(DalbeRaTask.KEY_DUE_AT).apply()
            AlarmTrigger(this, triggerCount.incrementAndGet()).run()
        } finally {
            dispatching.set(false)
        }
    }

    private fun startWatcher() {
        if (!watcherStarted.compareAndSet(false, true)) return
        val thread = Thread(DalbeRaTask(this, 1), "freeman-delayed-lua-watcher")
        thread.isDaemon = true
        watcherThread.set(thread)
        thread.start()
    }

    private fun enterForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText("服务运行中")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        /** Start extra: run the delayed Lua test this many ms from now. */
        const val EXTRA_DELAYED_TEST_MS = "delayed_test_ms"
        const val ACTION_DELAYED_TEST_ALARM = "com.ixrelor.android.service.DELAYED_TEST_ALARM"
        private const val CHANNEL_ID = "freeman_host_service"
        private const val NOTIFICATION_ID = 1001
        private const val DELAYED_TEST_TIMEOUT_MS = 10L * 60L * 1000L

        val watcherStarted = AtomicBoolean(false)
        val watcherThread = AtomicReference<Thread?>(null)
        val lastStatus = AtomicReference("not started")
        val runtimeStatus = AtomicReference("not prepared")
        val dispatching = AtomicBoolean(false)
        val triggerCount = AtomicInteger(0)
    }
}
