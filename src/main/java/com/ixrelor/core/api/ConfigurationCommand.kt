/*
 * Configuration actions passed to DeviceBusiness.applyConfiguration together with a
 * ConfigurationCommandHost.
 */
package com.ixrelor.core.api

enum class ConfigurationCommand {
    APPLY_SCRIPT_CONFIG,
    APPLY_SCRIPT_CONFIG_AND_RESTART,
    APPLY_DROP_CONFIG,
    EXECUTE_DROP,
}
