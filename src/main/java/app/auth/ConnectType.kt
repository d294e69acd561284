package app.auth

/** How a user signs in; type goes to the backend as loginType. */
enum class ConnectType(val type: String) {
    GOOGLE("google"),
    FACBEOOK("facebook"),
    LOGIN("login"),
    REGISTER("register")
}
