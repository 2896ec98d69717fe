/*
 * Wraps a one-argument function as a LiveData Observer that passes each value to it. Equality and
 * hashing go through the wrapped function, so two wrappers around equal functions count as the
 * same observer.
 */
package app.control

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver private constructor(private val kind: Int, private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    constructor(function: StateObserver) : this(1, function)

    constructor(function: PackageUpdateHandler) : this(0, function)

    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && (other is FunctionAdapter) &&
            function == other.functionDelegate
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = function.hashCode()
}
