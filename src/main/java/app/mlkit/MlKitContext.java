package app.mlkit;

import app.check.Checks;
import app.di.ServiceDefinition;
import app.di.ServiceRuntime;
import handlers.MultiRoleHandler;
import app.license.DeviceCommandHandler;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ML Kit 上下文：负责初始化组件运行时并提供组件访问。
 */
public final class MlKitContext {
    // 单例实例
    public static MlKitContext instance;
    // 锁对象
    public static final Object lock = new Object();

    public ServiceRuntime componentRuntime;

    /**
     * 获取单例MlKitContext。
     *
     * @return MlKitContext单例实例
     */
    public static MlKitContext getInstance() {
        MlKitContext current;
        synchronized (lock) {
            // Throws until initialize() has run.
            Checks.requireState("MlKitContext has not been initialized", instance != null);
            current = instance;
            Checks.requireNonNull(current);
        }
        return current;
    }

    /**
     * 初始化 MLKit 调度
     *
     * @param context 应用上下文
     * @return MlKitContext 实例
     */
    public static MlKitContext initialize(Context context) {
        // 加锁，确保只有一个实例
        synchronized (lock) {
            // A second initialize() call throws instead of replacing the singleton.
            Checks.requireState("MlKitContext is already initialized", instance == null);
            MlKitContext mlKitContext = new MlKitContext();
            // instance and componentRuntime are both set before instantiate(), so a getComponent
            // call made during instantiation passes both of its checks.
            instance = mlKitContext; // MLKitContext 单例
            // Prefers the application context and falls back to the given context when it is null.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }

            // 获取组件注册器列表。
            ArrayList registrars = new DeviceCommandHandler(4, context, new MultiRoleHandler(12)).discoverRegistrars();
            ArrayList registrarList = new ArrayList();
            ArrayList components = new ArrayList();

            // 注册组件注册器
            registrarList.addAll(registrars);

            // 注册上下文
            components.add(ServiceDefinition.ofValue(context, Context.class));
            components.add(ServiceDefinition.ofValue(mlKitContext, MlKitContext.class));

            // 创建组件运行时
            ServiceRuntime runtime = new ServiceRuntime(registrarList, components);
            mlKitContext.componentRuntime = runtime;

            AtomicReference initialized = runtime.initialized;
            Boolean bool = Boolean.TRUE;
            // Only the call that moves initialized from null to TRUE instantiates; on the next
            // pass the value is non-null and the loop exits. Definitions are copied under the
            // runtime lock, so instantiation works on a snapshot.
            while (true) {
                // 只有首次成功置位的调用负责实例化全部组件
                if (initialized.compareAndSet(null, bool)) {
                    HashMap definitions;
                    synchronized (runtime) {
                        definitions = new HashMap(runtime.definitions);
                    }
                    runtime.instantiate(definitions, true);
                } else if (initialized.get() != null) {
                    break;
                }
            }
            return instance;
        }
    }

    /**
     * 获取组件。
     *
     * @param cls 组件类
     * @return 为此MlKitContext实例注册的组件
     */
    public final Object getComponent(Class cls) {
        // Fails once this object is no longer the current singleton.
        Checks.requireState("MlKitContext has been deleted", instance == this);
        Checks.requireNonNull(this.componentRuntime);
        return this.componentRuntime.get(cls);
    }

    /**
     * 获取 应用上下文
     */
    public final Context getContext() {
        return (Context) getComponent(Context.class);
    }
}
