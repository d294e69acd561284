package fragments

/** What the splash shows: its buttons, the loading spinner, or the register fragment in place. */
enum class SplashStatus { DEFAULT, LOADING, FRAGMENT }
