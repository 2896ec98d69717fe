package diagnostics

/** The memory sampler under the name the script runtime uses. */
typealias MemoryMonitor = RuntimeStatus
