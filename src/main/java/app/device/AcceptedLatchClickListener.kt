package app.device

import android.content.DialogInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/** The confirm button of the transfer dialog: marks it accepted, then releases the waiting thread. */
class AcceptedLatchClickListener(
    private val accepted: AtomicBoolean,
    private val latch: CountDownLatch,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        accepted.set(true)
        latch.countDown()
    }
}
