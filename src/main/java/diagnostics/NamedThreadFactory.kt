package diagnostics

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Daemon threads named "<name>-<n>", so background workers never keep the process alive. */
class NamedThreadFactory(private val name: String) : ThreadFactory {
    private val counter = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
}
