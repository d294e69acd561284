/*
 * Presents an enum constant array as a read-only list whose membership and index lookups use the
 * element's ordinal rather than a scan. Serialization writes an EnumEntriesSerializer in its
 * place.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.enums

import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(
    private val entries: Array<E>
) : AbstractList<E>(),
    EnumEntries<E>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun contains(element: E): Boolean = containsEnum(element)

    /**
     * True only when the slot at the element's ordinal holds that exact constant; an ordinal past
     * the array's end gives null, so false.
     */
    fun containsEnum(element: E): Boolean = entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: E): Int = indexOfEnum(element)

    fun indexOfEnum(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    override fun lastIndexOf(element: E): Int = lastIndexOfEnum(element)

    /**
     * Each constant fills only its own ordinal slot, so the last index equals the first.
     */
    fun lastIndexOfEnum(element: E): Int = indexOf(element)

    // Serialized as its enum class only; the entries are rebuilt on deserialization.
    private fun writeReplace(): Any = EnumEntriesSerializer(entries)
}
