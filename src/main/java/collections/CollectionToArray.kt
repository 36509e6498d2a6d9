package collections

/**
 * A single shared empty result, returned whenever the collection yields nothing.
 */
private val EMPTY = arrayOfNulls<Any>(0)

fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        return EMPTY
    }
    val iterator = collection.iterator()
    // The reported size can disagree with what the iterator yields, so the iterator decides the
    // final length.
    if (!iterator.hasNext()) {
        return EMPTY
    }
    var result = arrayOfNulls<Any>(size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // The collection yields more elements than it reported: grow by about half
            var newSize = (index * 3 + 1) ushr 1
            // If index * 3 + 1 overflows, the shift can give a value no larger than index; the
            // size is then capped at 2147483645. For example, index 10 grows to 15.
            if (newSize <= index) {
                newSize = 2147483645
                if (index >= 2147483645) {
                    throw OutOfMemoryError()
                }
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than reported: trim to the actual count
            return result.copyOf(index)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun collectionToArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) {
        throw NullPointerException()
    }
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) {
            // Only slot 0 is cleared, marking the end of the elements; later slots keep their old
            // contents.
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }
    // Reuse the given array when it is large enough, else allocate one of the same component type
    var result: Array<Any?> = if (size <= array.size) {
        array
    } else {
        // Same component type as the given array, so a String array gives back a String array.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            var newSize = (index * 3 + 1) ushr 1
            if (newSize <= index) {
                newSize = 2147483645
                if (index >= 2147483645) {
                    throw OutOfMemoryError()
                }
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // A trimmed copy is returned only when a new array was allocated.
            if (result === array) {
                // Mark the end of the copied elements in the caller's array
                array[index] = null
                return array
            }
            return result.copyOf(index)
        }
    }
}
