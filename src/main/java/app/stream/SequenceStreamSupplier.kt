package app.stream

import java.util.Spliterator
import java.util.Spliterators
import java.util.function.Supplier
import kotlin.sequences.Sequence

/**
 * Supplier that provides an ordered [Spliterator] over the elements of a
 * Kotlin [Sequence].
 */
class SequenceStreamSupplier(
    @JvmField val sequence: Sequence<Any>
) : Supplier<Spliterator<Any>> {

    /**
     * Each call starts a fresh iterator, so a sequence allowing only one iteration throws on the
     * second call.
     */
    override fun get(): Spliterator<Any> {
        val iterator = sequence.iterator()
        val characteristics = Spliterator.ORDERED
        return Spliterators.spliteratorUnknownSize(iterator, characteristics)
    }
}
