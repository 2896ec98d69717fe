/*
 * Defines screens that render account data into Android views and report user choices as
 * AccountAction values.
 */
package com.ixrelor.core.api

import android.app.Activity
import android.widget.LinearLayout

import java.util.function.Consumer

interface AccountUi {
    /**
     * Fills container and returns an AccountViews, which refreshAuthorization later takes to
     * update the screen from a newer AccountState.
     */
    fun authorization(activity: Activity, container: LinearLayout, account: AccountState, action: Consumer<AccountAction>): AccountViews

    fun home(activity: Activity, container: LinearLayout, state: HomeState, account: AccountState, action: Consumer<AccountAction>): AccountViews

    fun refreshAuthorization(activity: Activity, account: AccountState, views: AccountViews)

    fun permission(activity: Activity, guide: PermissionGuide, confirm: Runnable)

    /**
     * These two methods turn a LicenseResult or a license type string into text for display.
     */
    fun licenseResult(result: LicenseResult): String

    fun licenseType(type: String): String
}
