/*
 * Turns a function taking a nullable value into a LiveData Observer. Equality and hash code come
 * from the wrapped function, so two adapters around the same function instance compare equal and
 * act as one key wherever observers are matched.
 */
package com.callavia.android.feed.viewholders

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class ObserverFunctionAdapter(private val function: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if(other is Observer<*> && other is FunctionAdapter) {
            if(getFunctionDelegate() == other.getFunctionDelegate()) {
                return true
            }
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
