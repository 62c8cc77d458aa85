/*
 * Records which parameter names apply to each target (cache, incoming network, outgoing network),
 * keeping each list in insertion order with no duplicates.
 */
package uk.co.zenvinex.android.whatsnew.api

class TargetParameters {

    enum class Target {
        CACHE,
        NETWORK_IN,
        NETWORK_OUT
    }

    private val parametersByTarget = mutableMapOf<Target, MutableList<String>>()

    fun add (parameter: String, target: Target) {
        addAll(parameter, arrayOf(target))
    }

    fun addAll (parameter: String, targets: Array<Target>) {
        targets.forEach {
            // The list is created lazily on first use of a target, and the put stores it back into
            // the map.
            val parameters = parametersByTarget[it] ?: mutableListOf()
            if (!parameters.contains(parameter)) parameters.add(parameter)
            parametersByTarget[it] = parameters
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list; a target with nothing added gives
     * an empty array.
     */
    fun getParameters(target: Target): Array<String> =
        parametersByTarget[target]?.toTypedArray() ?: emptyArray()
}
