/*
 * Wraps an array of enum constants as an EnumEntries list backed by that array.
 */
@file:JvmName("EnumEntriesKt")

package app.enums

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}
