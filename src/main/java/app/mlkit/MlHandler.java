package app.mlkit;

import app.tasks.CallableRunner;
import app.tasks.PendingTask;
import app.tasks.TaskSource;
import app.threading.LooperHandler;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;

public final class MlHandler {
    public static MlHandler instance;
    public static final Object lock = new Object();
    public final LooperHandler handler;

    public MlHandler(Looper looper) {

        LooperHandler looperHandler = new LooperHandler(looper);
        Looper.getMainLooper();
        this.handler = looperHandler;
    }

    /**
     * The "MLHandler" thread is started with priority argument 9 on the first call only. The lock
     * keeps two callers from starting two threads.
     */
    public static MlHandler getInstance() {
        MlHandler handler;

        synchronized (lock) {
            if (instance == null) {
                HandlerThread handlerThread = new HandlerThread("MLHandler", 9);
                handlerThread.start();
                instance = new MlHandler(handlerThread.getLooper());
            }
            handler = instance;
        }

        return handler;
    }


    /**
     * Runs on WorkerExecutor.INSTANCE, not on the MLHandler thread. The returned task is the one
     * held by source.
     */
    public static PendingTask runAsync(Callable task) {
        TaskSource source = new TaskSource();
        CallableRunner runner = new CallableRunner(task, source, 6, false);
        WorkerExecutor.INSTANCE.execute(runner);
        return source.task;
    }
}
