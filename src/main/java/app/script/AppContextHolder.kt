package app.script

import android.content.Context
import java.util.concurrent.atomic.AtomicReference

/** The application context the script run reaches from threads that were handed none. */
object AppContextHolder {
    private val context = AtomicReference<Context?>(null)

    fun set(context: Context) {
        this.context.set(context.applicationContext)
    }

    fun getOrNull(): Context? = context.get()
}
