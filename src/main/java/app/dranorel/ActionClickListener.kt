/*
 * Forwards every click on its view to the consumer as the single action fixed at construction.
 */
package app.dranorel

import android.view.View
import com.ixrelor.core.api.AccountAction
import java.util.function.Consumer

class ActionClickListener(
    private val consumer: Consumer<AccountAction>,
    private val action: AccountAction
) : View.OnClickListener {
    override fun onClick(view: View) {
        consumer.accept(action)
    }
}
