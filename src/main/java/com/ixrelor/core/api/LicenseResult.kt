/*
 * License check outcome: authorization flag, type, expiry, quota counts and message.
 */
package com.ixrelor.core.api

data class LicenseResult(
        val authorized: Boolean,
        val type: String,
        val expiry: String,
        val quotaRemaining: Int,
        val quotaTotal: Int,
        val message: String,
)
