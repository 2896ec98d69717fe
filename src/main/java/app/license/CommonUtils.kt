/*
 * Small helpers for string concatenation, integer mixing, map insertion, null checking and
 * iteration; each is one expression or a few statements, and none shares state.
 */
package app.license

import java.util.Collections
import kotlin.jvm.internal.Intrinsics

object CommonUtils {
    fun concatTwo(first: String, second: String): String =
        first + second


    fun concatThree(first: String, second: String, third: String): String =
        first + second + third


    /**
     * Adds seed, then multiplies, and Int overflow wraps silently; for example, value 3, seed 4
     * and factor 31 give (3+4)*31 = 217.
     */
    fun hashIntTriple(value: Int, seed: Int, factor: Int): Int =
        (value + seed) * factor


    fun hashStringTriple(text: String, seed: Int, factor: Int): Int =
        (text.hashCode() + seed) * factor


    fun rangeEndPlus(range: IntRange, offset: Int): Int =
        range.last + offset


    /**
     * Multiplication binds first, so 2, 3, 4 and 5 give 2*3+4+5 = 15.
     */
    fun combineLongs(first: Long, second: Long, third: Long, fourth: Long): Long =
        first * second + third + fourth

    /**
     * An index outside the sequence throws IndexOutOfBoundsException before the function runs.
     */
    fun invokeCharFunction(sequence: CharSequence, index: Int, function: (Char) -> Any?): Any? =
        function(sequence[index])

    fun concatIntsAround(first: Int, second: Int, prefix: String, middle: String): String =
        prefix + first + middle + second

    fun concatIntPrefix(value: Int, prefix: String): String = prefix + value

    fun concatIntSandwich(value: Int, prefix: String, suffix: String): String = 
        prefix + value + suffix

    /**
     * The class is appended through Class.toString, which puts "class " or "interface " before the
     * name.
     */
    fun concatClass(prefix: String, type: Class<*>, suffix: String): String = 
        prefix + type + suffix

    fun concatPlain(first: String, second: String): String =
        first + second

    fun concatPlainThree(first: String, second: String, third: String): String =
        first + second + third

    /**
     * Any value already stored under key is replaced by the new empty list, not reused.
     */
    fun putNewArrayList(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        map[key] = list
        return list
    }
    fun putNewArrayListMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        map[key] = list
        return list
    }

    /** Checks both arguments for null, reporting the given parameter names, then iterates [sequence]. */
    fun iterateSequence(sequence: Sequence<*>?, sequenceName: String, function: ((Any?) -> Any?)?, functionName: String): Iterator<Any?> {
        // A null sequence fails here with sequenceName in the error, so the !! below cannot throw.
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(function, functionName)
        return sequence!!.iterator()
    }
    /**
     * Copying first means later changes to the source map do not show through the returned view.
     */
    fun unmodifiableCopy(map: HashMap<*, *>): Map<Any?, Any?> {
        return Collections.unmodifiableMap<Any?, Any?>(HashMap<Any?, Any?>(map))
    }

    /**
     * The range includes end; when start exceeds end, the iterator is empty.
     */
    fun intRangeIterator(start: Int, end: Int): IntIterator =
        (start..end).iterator()

    /** Only null passes; any other value fails the cast. */
    fun checkCastObject(value: Any?) {
        if (value != null) {
            throw ClassCastException()
        }
    }

    /**
     * Appends in argument order: first, middle, second, then last.
     */
    fun appendMixed(builder: StringBuilder, first: Int, middle: String, second: Int, last: String) {
        builder.append(first).append(middle).append(second).append(last)
    }

    fun unmodifiableCopyVoid(map: HashMap<*, *>) {
        Collections.unmodifiableMap<Any?, Any?>(HashMap<Any?, Any?>(map))
    }
}
