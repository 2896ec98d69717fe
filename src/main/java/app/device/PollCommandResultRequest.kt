package app.device

/**
 * The outcome of a group-control drop run: which device and run, SUCCEEDED or FAILED, and for a
 * failure its code and message.
 */
data class PollCommandResultRequest(
    val deviceId: String,
    val runId: String,
    val status: String,
    val failureCode: String = "",
    val failureMessage: String? = null
)
