package app.dranorel;

import android.widget.LinearLayout;

import com.ixrelor.android.settings.LuaScriptConfigActivity;

import diagnostics.Logger;

/**
 * Logs first-draw timing for the config page. All timestamps must come from the elapsedRealtime
 * clock because run() subtracts them directly.
 */
public final class StartupTimingTask implements Runnable
{
    public final long startRealtime;

    public final LuaScriptConfigActivity activity;
    public final long catalogEndTime;
    public final long bindEndTime;
    public final long catalogStartTime;
    public final long uiDrawTime;

    public StartupTimingTask(LinearLayout contentWrap, long startRealtime, long catalogEndTime,
                             long catalogStartTime, long uiDrawTime, long bindEndTime,
                             LuaScriptConfigActivity activity)
    {
        this.startRealtime   = startRealtime;
        this.catalogEndTime  = catalogEndTime;
        this.catalogStartTime = catalogStartTime;
        this.uiDrawTime      = uiDrawTime;
        this.bindEndTime     = bindEndTime;
        this.activity        = activity;
    }

    @Override
    public final void run()
    {
        // 配置页首帧耗时统计。
        long elapsedRealtime = android.os.SystemClock.elapsedRealtime() - startRealtime;

        // Each interval is the gap between two consecutive marks. For example, catalog 100→160, UI
        // draw 200 and bind end 230 give catalogMs=60, uiQueueMs=40 and bindMs=30. loaded is true
        // only when errorMessage is null.
        Logger.logInfoWithModule(
            "startup",
            "config-page-first-draw elapsedMs=" + elapsedRealtime
                + " catalogMs=" + (catalogEndTime - catalogStartTime)
                + " uiQueueMs=" + (uiDrawTime - catalogEndTime)
                + " bindMs=" + (bindEndTime - uiDrawTime)
                + " loaded=" + (activity.errorMessage == null));
    }
}
