package app.update

/**
 * One progress event of an update task, posted to /api/updates/tasks/{taskId}/events.
 */
data class UpdateEvent(
    val taskId: Long,
    val eventKey: String,
    val status: String,
    val progress: Int,
    val message: String,
) {
    /**
     * Empty unless the event reports a failure; then the action in upper case, e.g.
     * ACTIVATION_FAILED.
     */
    val errorCode: String
        get() = if (status == "FAILED" || status == "ROLLED_BACK") {
            eventKey.substringAfter("android-v1-").uppercase().replace('-', '_')
        } else {
            ""
        }
}
