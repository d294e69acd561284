/*
 * Keeps only the enum class while serialized and, when read back, rebuilds the entries list from
 * that class's constants.
 */
package app.enums

import java.io.Serializable

internal class EnumEntriesSerializer<E : Enum<E>>(entries: Array<E>) : Serializable {
    @Suppress("UNCHECKED_CAST")
    private val enumClass = entries::class.java.componentType as Class<E>

    private fun readResolve(): Any {
        val enumConstants = enumClass.enumConstants
        return enumEntries(enumConstants)
    }

    private companion object
}
