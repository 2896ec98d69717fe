package diagnostics

import android.content.Context

/** The memory sampler under the name the script runtime uses. */
typealias MemoryMonitor = RuntimeStatus

/** Starts a baseline for a script run; the script id is the run id of the samples. */
fun RuntimeStatus.startBaseline(context: Context, reason: String, scriptId: String?) =
    startBaseline(context, reason, runId = scriptId)
