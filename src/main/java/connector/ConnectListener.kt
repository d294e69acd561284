package connector

/**
 * Hears how a connector's sign-in ended: credentials (a provider token, or a login and password)
 * or a cancel.
 */
interface ConnectListener {
    fun onCredentials(authToken: String?, authCode: String?, authLogin: String?, authPassword: String?, oneTap: Boolean)

    fun onCancel()
}
