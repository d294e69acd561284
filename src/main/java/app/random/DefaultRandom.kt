package app.random

import kotlin.random.Random

/**
 * The default random source: draws its bits from Random.Default.
 */
class DefaultRandom : Random() {
    override fun nextBits(bitCount: Int): Int = Random.Default.nextBits(bitCount)
}
