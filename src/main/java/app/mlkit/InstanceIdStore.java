package app.mlkit;

import app.di.ServiceDefinition;
import app.di.ServiceDefinitionBuilder;
import app.di.ServiceDependency;
import app.telemetry.FactoryProvider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** 存储ML SDK实例ID的类。 */
public final class InstanceIdStore {
    // 组件注册
    public static final ServiceDefinition componentRegistration;
    public final Context context;

    static {
        // Registers InstanceIdStore with dependencies on MlKitContext and Context.
        ServiceDefinitionBuilder builder = ServiceDefinition.builder(InstanceIdStore.class);
        builder.add(new ServiceDependency(1, 0, MlKitContext.class));
        builder.add(new ServiceDependency(1, 0, Context.class));
        builder.factory = new FactoryProvider(5);
        componentRegistration = builder.build();
    }

    /**
     * 使用app上下文创建一个新的实例。
     *
     * @param context 应用上下文
     */
    public InstanceIdStore(Context context) {
        this.context = context;
    }

    /**
     * 返回已保存的实例ID；尚未保存时生成随机UUID并保存。
     */
    public final synchronized String getInstanceId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.mlkit.internal", 0);
        String storedId = sharedPreferences.getString("ml_sdk_instance_id", null);
        if (storedId != null) {
            return storedId;
        }
        String uuid = UUID.randomUUID().toString();
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next read returns this ID.
        context
                .getSharedPreferences("com.google.mlkit.internal", 0)
                .edit()
                .putString("ml_sdk_instance_id", uuid)
                .apply();
        return uuid;
    }
}
