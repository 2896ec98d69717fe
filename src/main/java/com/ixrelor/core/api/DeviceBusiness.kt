/*
 * Business hooks for a device: heartbeat fields, command progress, toast and terminal texts, and
 * configuration commands applied through a ConfigurationCommandHost.
 */
package com.ixrelor.core.api

interface DeviceBusiness {
    fun heartbeat(state: String, executionConfirmed: Boolean, deviceName: String, deviceGroup: String): HeartbeatFields

    fun progress(phase: CommandPhase, commandType: String, detail: String): CommandProgress

    fun successToast(commandType: String): String

    fun terminalMessage(status: CommandTerminal, message: String): String

    fun applyConfiguration(command: ConfigurationCommand, host: ConfigurationCommandHost): ConfigurationCommandResult
}
