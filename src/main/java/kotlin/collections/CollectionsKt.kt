package kotlin.collections

import app.update.HotUpdateStore

fun MutableCollection<Any?>.d(fields: Iterable<Any?>): Unit {
    addAll(fields)
}

fun MutableCollection<Any?>.e(fields: Sequence<Any?>): Unit {
    addAll(fields)
}

fun Iterable<Any?>.f(): Int {
    // Size of a collection, or 10 when the size is not known up front
    return if (this is Collection<*>) size else 10
}

fun ArrayList<Any?>.g(): List<Any?> {
    // Keeps the first occurrence of each duplicate, in original order.
    return distinct()
}

fun LinkedHashSet<Any?>.i():Any? {
    // Throws NoSuchElementException on an empty set; otherwise returns the earliest-inserted
    // element.
    return first()
}

fun List<Any?>.h(offset: Int): List<Any?> {
    // An offset past the size gives an empty list; a negative one throws.
    return drop(offset)
}

fun List<Any?>.j(builder: StringBuilder, separator: String) : Appendable{
    return joinTo(builder, separator)
}

fun Iterable<Any?>.k(
    separator: String?,
    prefix: String?,
    postfix: String?,
    transform: ((Any?) -> CharSequence)?,
    defaultMask: Int
): String {
    // Each set bit of defaultMask selects joinToString's default for that argument;
    // unset bits use the given values, with limit 0 and a null truncation marker
    return joinToString(
        separator = if (defaultMask and 1 != 0) ", " else separator.toString(),
        prefix = if (defaultMask and 2 != 0) "" else prefix.toString(),
        postfix = if (defaultMask and 4 != 0) "" else postfix.toString(),
        limit = if (defaultMask and 8 != 0) -1 else 0,
        truncated = if (defaultMask and 16 != 0) "..." else "null",
        transform = if (defaultMask and 32 != 0) null else transform
    )
}

fun ArrayList<Any?>.l(): Any? {
    // Throws NoSuchElementException when the list is empty.
    return last()
}

fun <T : Comparable<T>> ArrayList<T>.m(): T? {
    // Returns null instead of throwing when the list is empty.
    return minOrNull()
}

fun <T : Enum<T>> java.util.EnumSet<T>.n(predicate: (T) -> Boolean) : Unit {
    retainAll(predicate)
}

fun <T : Comparable<T>> Collection<T>.o(): List<T> {
    return sorted()
}

fun List<Byte>.p() : ByteArray {
    return toByteArray()
}

fun q() : MutableSet<*> {
    // Returns a new set, so changes do not reach floatingIconPaths.
    return HotUpdateStore.floatingIconPaths.toMutableSet()
}

fun Collection<Any?>.r() : Set<Any?>{
    return toSet()
}
