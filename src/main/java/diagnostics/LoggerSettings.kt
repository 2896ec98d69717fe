package diagnostics

import android.content.Context
import app.dranorel.AccountScreen

/** The app settings the logger reads its level from. */
internal fun AccountScreen.Companion.loadSettings(context: Context) = AccountScreen.INSTANCE.loadSettings(context)
