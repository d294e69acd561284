package fragments

import com.alvira.datingapp.storage.model.User

/** Hears that RegisterFragment signed a user in or registered one. */
interface RegisterListener {
    fun onAuthenticated(user: User)
}
