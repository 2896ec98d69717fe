package app.common

import app.dranorel.AccountScreen
import com.ixrelor.core.api.AccountUi

/** The account and home UI the app runs with; one instance with AccountSupport.getAccountUi(). */
object CoreServices {
    fun current(): AccountUi = AccountScreen.INSTANCE
}
