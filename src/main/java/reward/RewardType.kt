package reward

/**
 * What a prize game pays out: coins, or free games.
 */
enum class RewardType {
    COINS,
    FREE_GAME
}
