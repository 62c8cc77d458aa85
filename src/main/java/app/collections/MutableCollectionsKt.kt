@file:JvmName("MutableCollectionsKt")

package app.collections

import java.util.RandomAccess

/**
 * RandomAccess lists are compacted in place by index, and other lists go through their iterator.
 * Returns true only if at least one element was removed.
 */
fun <T> removeWhere(receiver: MutableList<T>, predicate: (T) -> Boolean): Boolean = when {
    receiver is RandomAccess -> receiver.removeListMatching(predicate, true)
    else -> receiver.removeIterableMatching(predicate, true)
}

@Suppress("NOTHING_TO_INLINE")
private inline fun <T> MutableIterable<T>.removeIterableMatching(
    predicate: (T) -> Boolean,
    matchValue: Boolean
): Boolean {
    val iterator = iterator()
    var removedAny = false
    while (iterator.hasNext()) {
        if (predicate(iterator.next()) == matchValue) {
            iterator.remove()
            removedAny = true
        }
    }
    return removedAny
}

@Suppress("NOTHING_TO_INLINE")
private inline fun <T> MutableList<T>.removeListMatching(
    predicate: (T) -> Boolean,
    matchValue: Boolean
): Boolean {
    if (this !is RandomAccess) {
        return removeIterableMatching(predicate, matchValue)
    }

    // Move the kept elements to the front, then trim the tail
    var writeIndex = 0
    for (readIndex in 0..lastIndex) {
        val element = this[readIndex]
        // Kept elements shift left over removed ones. For example, removing evens from [1,2,3,4]
        // leaves [1,3,3,4] with writeIndex 2, then the tail is trimmed to [1,3].
        if (predicate(element) != matchValue) {
            if (writeIndex != readIndex) {
                this[writeIndex] = element
            }
            writeIndex++
        }
    }

    if (size > writeIndex) {
        // Removing from the last index downwards keeps the lower indices valid while the tail is
        // trimmed.
        for (toRemove in lastIndex downTo writeIndex) {
            removeAt(toRemove)
        }
        return true
    }

    return false
}
