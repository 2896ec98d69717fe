/*
 * Holds an immutable snapshot of the account screen's data, which is passed whole to each
 * AccountUi rendering method.
 */
package com.ixrelor.core.api

data class AccountState(
    val deviceId: String,
    val authorized: Boolean,
    val licenseKey: String,
    val trialExpiresAt: String,
    val deviceExpireAt: String,
    val quotaRemaining: Int?,
    val activatedLicenses: String,
    val savedAlias: String,
    val aliasDraft: String,
    val codeDraft: String,
    val licenseDraft: String,
    val confirmedCode: String?,
    val activating: Boolean,
    val writing: Boolean,
    val resetting: Boolean,
    val pendingReset: Boolean,
    val activationStatus: String,
    val bindStatus: String,
    val aliasError: String,
)
