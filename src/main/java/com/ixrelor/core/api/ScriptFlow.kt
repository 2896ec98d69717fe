package com.ixrelor.core.api

/**
 * The runtime package's script state machine. The host reports what happened as an Event and asks
 * which Operation a user Command leads to; the runtime owns both decisions.
 */
interface ScriptFlow {
    enum class Command {
        START,
        PAUSE,
        RESUME,
        STOP,
        RESTART,
    }

    enum class Event {
        START,
        PAUSED,
        RESUMED,
        STOPPING,
        STOPPED,
        RESTARTING,
        RESTART_COMPLETED,
        EXPIRED,
        FAILED,
    }

    enum class Operation {
        START,
        PAUSE,
        RESUME,
        STOP,
        RESTART,
        IGNORE,
    }

    /**
     * state names a host ScriptState constant; action and message go into the published status.
     */
    data class Result(
        val state: String,
        val action: String,
        val message: String?,
    )

    /**
     * state is the name of the host's current ScriptState; starting and stopping are the host's
     * in-flight flags.
     */
    fun decide(command: Command, state: String, starting: Boolean, stopping: Boolean, executionConfirmed: Boolean): Operation?

    fun result(event: Event, message: String?): Result
}
