package app.mlkit;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ReferenceTracker
{
    public final ReferenceQueue referenceQueue;
    public final Set trackedRefs;

    public ReferenceTracker()
    {
        this.referenceQueue = new ReferenceQueue();
        // The synchronized set allows concurrent add and remove, but iterating it still requires
        // locking the set.
        this.trackedRefs = Collections.synchronizedSet(new HashSet());
    }

}
