/*
 * Status and identity strings that DeviceBusiness.heartbeat returns as one value.
 */
package com.ixrelor.core.api

data class HeartbeatFields(
        val runtimeStatus: String,
        val scriptStatus: String,
        val networkStatus: String,
        val deviceName: String,
        val deviceGroup: String,
)
