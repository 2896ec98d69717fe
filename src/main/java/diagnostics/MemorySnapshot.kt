package diagnostics

/**
 * One process memory sample. Wall time and the elapsedRealtime clock are in ms, heap sizes in
 * bytes, PSS and RSS figures in KiB; -1 marks a figure that could not be read.
 */
data class MemorySnapshot(
    val wallTimeMs: Long,
    val elapsedMs: Long,
    val javaUsedBytes: Long,
    val javaCommittedBytes: Long,
    val javaMaxBytes: Long,
    val nativeHeapBytes: Long,
    val totalPssKb: Long,
    val javaPssKb: Long,
    val nativePssKb: Long,
    val graphicsPssKb: Long,
    val codePssKb: Long,
    val stackPssKb: Long,
    val otherPssKb: Long,
    val rssKb: Long,
    val highWaterRssKb: Long,
)
