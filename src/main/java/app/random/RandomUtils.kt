package app.random

/**
 * The random source a strategy hands out: Kotlin's Random.
 */
typealias RandomUtils = kotlin.random.Random
