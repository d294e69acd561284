package app.fragments

import android.os.Bundle
import android.view.View
import app.repo.ResultCallback
import app.repo.UserRepository
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.ViewSettingsFragment

abstract class BaseUserFragment : ViewSettingsFragment() {
    protected var user: User? = null
        private set
    private var editable = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebinds the user stored by setUser once the views exist, so a user set before the view
        // was created still reaches the layout.
        user?.let { bindUser(editable, it) }
    }

    protected abstract fun bindUser(editable: Boolean, user: User)

    protected fun saveUser(user: User, callback: ResultCallback<User>? = null) {
        context?.let { UserRepository(it).saveUser(user, callback) }
    }

    /**
     * Keeps the user and flag for later rebinding in onViewCreated, and also binds them straight
     * away while the view exists.
     */
    fun setUser(user: User, editable: Boolean) {
        this.user = user
        this.editable = editable
        if (view != null) bindUser(editable, user)
    }
}
