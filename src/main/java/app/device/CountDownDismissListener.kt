package app.device

import android.content.DialogInterface
import java.util.concurrent.CountDownLatch

/** However the transfer dialog goes away, the waiting thread is released. */
class CountDownDismissListener(private val latch: CountDownLatch) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        latch.countDown()
    }
}
