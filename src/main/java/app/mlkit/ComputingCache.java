package app.mlkit;

import java.util.HashMap;

public abstract class ComputingCache
{
    public final HashMap cache = new HashMap();

    public abstract Object create(Object key);

    public final Object get(Object key)
    {
        HashMap map = cache;

        // 键首次访问时创建并缓存其值；加锁保证每个键只创建一次
        synchronized (map)
        {
            // create() runs while the map lock is held, so a slow create blocks every get. A null
            // result is cached as well.
            if (!map.containsKey(key)) {
                Object o = create(key);
                map.put(key, o);
                return o;
            }

            return map.get(key);
        }
    }
}
