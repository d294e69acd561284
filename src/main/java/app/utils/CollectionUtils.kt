package app.utils

object CollectionUtils {
    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    /**
     * A shuffled copy, so taking the first item picks one at random.
     */
    fun <T> arranged(items: List<T>): List<T> = items.shuffled()
}
