/*
 * Holds references to the account screen's input and status widgets, so later refreshes can reach
 * them.
 */
package com.ixrelor.core.api

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Every field starts null and stays null unless a UI sets it, so readers must null-check each one.
 */
class AccountViews {
    var deviceNameInput: EditText? = null
    var controlCodeInput: EditText? = null
    var licenseKeyInput: EditText? = null
    var licenseStatusView: TextView? = null
    var licenseDetailsView: TextView? = null
    var licenseStatusRow: LinearLayout? = null
    var licenseExpiryView: TextView? = null
    var aliasValueView: TextView? = null
    var aliasReadStatusView: TextView? = null
}
