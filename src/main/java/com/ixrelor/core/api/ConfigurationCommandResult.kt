/*
 * Outcome of DeviceBusiness.applyConfiguration: a success flag plus a message text.
 */
package com.ixrelor.core.api

data class ConfigurationCommandResult(val success: Boolean, val message: String)
