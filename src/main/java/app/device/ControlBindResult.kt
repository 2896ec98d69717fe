package app.device

/** The server's answer to a group-control bind: the code, the group it enters and the alias kept. */
data class ControlBindResult(
    val controlCode: String,
    val groupName: String,
    val deviceName: String,
    val bound: Boolean
)
