/*
 * Wraps standard Kotlin array functions as extensions for range copying, filling, joining to text
 * and taking leading or trailing elements, each delegating with fixed arguments.
 */
package kotlin.collections

import java.io.IOException

fun Array<Any?>.b(destination: Array<Any?>, destinationOffset: Int, startIndex: Int, endIndex: Int): Unit {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun ByteArray.c(): Unit {
    fill(0)
}

fun IntArray.d(): Unit {
    fill(-1)
}

/**
 * Appends the elements as <a, b>, using joinTo's default ", " separator.
 */
fun Array<Any?>.e(builder: java.lang.StringBuilder, transform: ((Any?) -> CharSequence)?): Unit {
    joinTo(builder, prefix = "<", postfix = ">", transform = transform)
}

fun f(separator: String, array: Array<Any?>): String {
    return array.joinToString(separator)
}

@Throws(IOException::class)
fun ByteArray.g(transform: ((Byte) -> CharSequence)?) :  String {
    return joinToString(separator = "", transform = transform)
}

fun Array<Any?>.h(): List<Any?>{
    return take(8)
}

/**
 * Arrays shorter than 32 bytes yield all their bytes.
 */
fun ByteArray.i(): List<Byte>{
    return takeLast(32)
}
