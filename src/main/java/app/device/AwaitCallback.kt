package app.device

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * A bounded wait that returns true when the awaited thing happened within the given ms. Kind 0
 * waits for a wake permit of a [Semaphore]; kind 2 waits for a [CountDownLatch] to open.
 */
class AwaitCallback(private val kind: Int, private val target: Any) : (Long) -> Boolean {
    override fun invoke(timeoutMs: Long): Boolean = when (kind) {
        0 -> (target as Semaphore).tryAcquire(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        else -> (target as CountDownLatch).await(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }
}
