package app.device

import android.content.DialogInterface
import java.util.concurrent.CountDownLatch

/** A cancelled transfer dialog releases the waiting thread without accepting. */
class CountDownCancelListener(private val latch: CountDownLatch) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        latch.countDown()
    }
}
