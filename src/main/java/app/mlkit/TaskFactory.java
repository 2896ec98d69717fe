package app.mlkit;

import app.di.ServiceContainer;
import app.di.ServiceFactory;
import app.events.EventCallback;
import app.modules.ModuleSelection;
import app.modules.ModuleVersionPolicy;
import app.modules.ModuleVersions;
import app.ocr.OcrProcessorHandlerThread;
import app.pipeline.PipelineResult;
import app.state.ItemState;
import app.storage.ModelFileStore;
import app.telemetry.LoggerCache;
import app.telemetry.LoggingOptions;
import app.telemetry.TelemetryLoggers;
import app.text.RecognizedText;
import app.viewmodel.lazy.ElementConverter;
import app.viewmodel.lazy.RawTextElement;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

public final class TaskFactory implements ModuleVersionPolicy, EventCallback, ServiceFactory,
        ElementConverter, com.google.android.libraries.vision.visionkit.pipeline.alt.a_2 {
    public final int kind;
    @Override
    public Object convert(Object obj) {
        // Copies text, bounds and children into a RecognizedText. Any element that is not a
        // RawTextElement fails here with ClassCastException.
        RawTextElement object = (RawTextElement) obj;
        String str = object.text;
        List list = object.children;
        return new RecognizedText(str, object.bounds, list, "");
    }

    public TaskFactory(int kind) {
        this.kind = kind;
    }

    /**
     * The type argument is ignored. Kind 9 has no case in create(), so create() builds a
     * ModelFileStore.
     */
    public TaskFactory(String type) {
        this.kind = 9;
    }

    public int getCount(Object obj) {
        return ((ItemState) obj).count;
    }

    @Override
    public Object create(ServiceContainer obj) {
        // Kinds other than 3 and 4 fall to default, which needs MlKitContext registered in the
        // container.
        switch (this.kind) {
            case 3:
                return new UpdateManager();
            // This case always returns or throws, so it never falls through into default.
            case 4: {
                MlKitContext component = (MlKitContext) obj.get(MlKitContext.class);
                Class<TelemetryLoggers> lock = TelemetryLoggers.class;
                synchronized (lock) {
                    byte b = (byte) (((byte) (byte) (0 | 1)) | 2);
                    if (b == 3) {
                        LoggingOptions options = new LoggingOptions();
                        synchronized (lock) {
                            // The shared LoggerCache is created lazily under the TelemetryLoggers
                            // class lock, so concurrent callers create it only once.
                            if (TelemetryLoggers.loggers == null) {
                                TelemetryLoggers.loggers = new LoggerCache(0);
                            }
                            TelemetryLoggers.loggers.get(options);
                        }
                        return new OcrProcessorHandlerThread(0);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    if ((b & 1) == 0) {
                        stringBuilder.append(" enableFirelog");
                    }
                    if ((b & 2) == 0) {
                        stringBuilder.append(" firelogEventType");
                    }
                    throw new IllegalStateException("Missing required properties:".concat(String.valueOf(stringBuilder)));
                }
            }
            default:
                return new ModelFileStore((MlKitContext) obj.get(MlKitContext.class));
        }
    }

    public boolean isEnabled(Object obj) {
        return ((ItemState) obj).enabled;
    }

    // 本地版本可用时优先本地，否则在远程版本可用时选择远程。
    @Override
    public ModuleSelection select(Context context, String moduleId, ModuleVersions versions) {
        ModuleSelection selection = new ModuleSelection();
        if ((selection.localVersion = versions.localVersion(context, moduleId)) != 0) {
            selection.preference = -1;
        } else if ((selection.remoteVersion = versions.remoteVersion(context, moduleId, true)) != 0) {
            selection.preference = 1;
        }
        return selection;
    }

    /**
     * These pipeline entry points ignore their arguments and return fixed values: 1 for handles
     * and true from stop.
     */
    @Override
    public long initialize(byte[] bArr, long j, long j2, long j3, long j4, long j5) {
        return 1;
    }

    @Override
    public void onStart() {
    }

    @Override
    public long initializeFrameManager() {
        return 1;
    }

    @Override
    public void close(long j, long j2, long j3, long j4, long j5) {
    }

    @Override
    public void waitUntilIdle(long j) {
    }

    @Override
    public long initializeIsolationCallback() {
        return 1;
    }

    @Override
    public void start(long j) {
    }

    @Override
    public long initializeResultsCallback() {
        return 1;
    }

    /**
     * Every process variant returns the default PipelineResult bytes, whatever input frame it
     * receives.
     */
    @Override
    public byte[] process(long j, long j2, long j3, byte[] bArr, int i, int i2, int i3, int i4) {
        return PipelineResult.getDefault().toBytes();
    }

    @Override
    public long initializeFrameBufferReleaseCallback(long j) {
        return 1;
    }

    @Override
    public byte[] processYuvFrame(long j, long j2, ByteBuffer byteBuffer, ByteBuffer byteBuffer2, ByteBuffer byteBuffer3, int i, int i2, int i3, int i4, int i5, int i6) {
        return PipelineResult.getDefault().toBytes();
    }

    @Override
    public byte[] processBitmap(long j, long j2, Bitmap bitmap, int i, int i2, int i3, int i4) {
        return PipelineResult.getDefault().toBytes();
    }

    @Override
    public boolean stop(long j) {
        return true;
    }

    @Override
    public void onEvent(int i, Serializable serializable) {
    }

    @Override
    public void onFinish() {
    }
}
