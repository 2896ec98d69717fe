package app.script

/** The poller status and reason code a script stop leaves in the heartbeat status. */
object HeartbeatStopReason {
    const val SCRIPT_STOPPED = "script stopped"
    const val RESTARTING_DEFAULT_SCRIPT = "restarting with default script"
    const val CODE_SCRIPT_STOPPED = "SCRIPT_STOPPED"
    const val CODE_RESTARTING = "RESTARTING_DEFAULT_SCRIPT"
}
