/*
 * Acts as a single function whose test is chosen by mode. Mode 0 checks that an interface is up
 * and not loopback, mode 1 turns an interface's addresses into a sequence, and any other mode
 * checks for an IPv4 address.
 */
package app.input.tap

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

class NetworkProbe(
    private val mode: Int
) : (Any?) -> Any {
    /**
     * If the argument's type does not match the mode, the cast throws ClassCastException. The last
     * branch returns false for null.
     */
    override fun invoke(value: Any?): Any = when (mode) {
        0 -> with(value as NetworkInterface) { isUp && !isLoopback }
        1 -> Collections.list((value as NetworkInterface).inetAddresses).asSequence()
        else -> value is Inet4Address
    }

    companion object {
        @JvmField
        val INTERFACE_UP = NetworkProbe(0)

        @JvmField
        val ADDRESSES = NetworkProbe(1)

        @JvmField
        val IPV4_ONLY = NetworkProbe(2)
    }
}
