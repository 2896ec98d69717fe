package com.ixrelor.android.app

import android.widget.EditText
import android.widget.TextView
import com.ixrelor.core.api.AccountViews

// The home reads the built views through getter calls; these are AccountViews' own properties.

fun AccountViews.getLicenseKeyInput(): EditText? = licenseKeyInput

fun AccountViews.getControlCodeInput(): EditText? = controlCodeInput

fun AccountViews.getDeviceNameInput(): EditText? = deviceNameInput

fun AccountViews.getAliasReadStatusView(): TextView? = aliasReadStatusView

fun AccountViews.getAliasValueView(): TextView? = aliasValueView
