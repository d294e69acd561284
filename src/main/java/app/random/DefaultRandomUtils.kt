package app.random

import kotlin.random.Random

/**
 * The default random source: draws its bits from Random.Default.
 */
class DefaultRandomUtils : RandomUtils() {
    override fun nextBits(bitCount: Int): Int = Random.Default.nextBits(bitCount)
}
