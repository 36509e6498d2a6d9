/*
 * Checks that collectionToArray goes by what the iterator yields, not by the reported size. The
 * reporting helper builds a collection whose size disagrees with its items, and the two tests
 * cover the new-array form and the given-array form.
 */
package collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    /** A collection that reports [size] but yields [items]. */
    private fun reporting(size: Int, vararg items: String) = object : AbstractCollection<String>() {
        override val size = size
        override fun iterator() = items.iterator()
    }

    @Test
    fun newArrayHoldsWhatTheIteratorYields() {
        assertArrayEquals(arrayOf("a", "b", "c", "d"), collectionToArray(reporting(2, "a", "b", "c", "d")))
        assertArrayEquals(arrayOf("a"), collectionToArray(reporting(3, "a")))
        assertEquals(0, collectionToArray(reporting(2)).size)
        assertEquals(0, collectionToArray(reporting(0)).size)
    }

    @Test
    fun givenArrayIsReusedWhenLargeEnoughElseANewOneOfItsType() {
        val given = arrayOf<Any?>("w", "x", "y", "z")
        assertSame(given, collectionToArray(reporting(3, "a", "b"), given))
        // The given array keeps its identity and length; the slot right after the two items
        // becomes null, and the last slot keeps z.
        assertArrayEquals(arrayOf("a", "b", null, "z"), given)
        assertSame(given, collectionToArray(reporting(0), given))
        assertEquals(null, given[0])

        @Suppress("UNCHECKED_CAST")
        val small = arrayOfNulls<String>(1) as Array<Any?>
        // Even after the cast, the array's component type is still String, so both the grown
        // result and the trimmed result are new String arrays rather than Object arrays.
        val grown = collectionToArray(reporting(2, "a", "b", "c"), small)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        val trimmed = collectionToArray(reporting(3, "a"), small)
        assertEquals(String::class.java, trimmed.javaClass.componentType)
        assertArrayEquals(arrayOf("a"), trimmed)
    }
}
