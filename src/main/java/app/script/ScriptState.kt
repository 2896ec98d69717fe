package app.script

/**
 * The published state of the script run. The runtime's ScriptFlow names these constants in its
 * results, and the heartbeat reports their names.
 */
enum class ScriptState {
    IDLE,
    RUNNING,
    PAUSED,
    AUTH_PAUSED,
    STOPPING,
    STOPPED,
    AUTH_EXPIRED,
    FAILED;

    /** Paused by the user or by a lost authorization link; a resume continues the same run. */
    val isPausedState: Boolean
        get() = this == PAUSED || this == AUTH_PAUSED
}
