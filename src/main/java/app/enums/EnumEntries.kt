package app.enums

/**
 * The list of an enum's constants in declaration order, as the enums' getEntries() return it.
 */
interface EnumEntries<E : Enum<E>> : List<E>
