/*
 * Keeps the signed-in user in step between the server and the user stored on the App object.
 * Request methods send a request object with a listener. On success, the listeners persist the
 * returned user through storeUser, which saves it in an execute block and posts UserUpdatedEvent,
 * and then pass the result to the optional ResultCallback. Logout clears the App state and every
 * database table and restarts at the splash screen, and sendLogout runs it whatever the server
 * answers. loadCurrentUser serves the cached user first, and it turns a stored bare id into a user
 * before fetching.
 */
package app.repo

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.analytics.Analytics
import app.events.FilterChangedEvent
import app.core.App
import com.facebook.login.LoginManager
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.network.request.GetAdInfoReq
import com.alvira.datingapp.network.request.GetUserReq
import com.alvira.datingapp.network.request.LogoutReq
import com.alvira.datingapp.network.request.RatingReq
import com.alvira.datingapp.network.request.ResendConfirmMailReq
import com.alvira.datingapp.network.request.SaveImagesReq
import com.alvira.datingapp.network.request.SaveUserReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.SplashActivity
import events.UserUpdatedEvent
import org.greenrobot.eventbus.EventBus

class UserRepository(context: Context) : BaseRepository(context) {

    /**
     * Used by fetchCurrentUser and loadCurrentUser. Each fetched user is marked online and stored
     * before the callback runs. The callback may be null, and then only the storing happens.
     */
    class UserListener(private val userRepository: UserRepository,
                       private val callback: ResultCallback<User>?) : ResponseListener<User> {
        override fun onFinish(result: User) {
            result.isOnline = true
            userRepository.storeUser(result)
            callback?.dispatchResult(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
            callback?.dispatchErrors(errorCodes)
        }

        override fun onRequestError(e: Exception?) {
            callback?.dispatchException(e)
        }
    }

    /**
     * Replaces the current user's image list with a copy of the server's list. With no current
     * user, only the callback gets the result.
     */
    class ImagesListener(private val userRepository: UserRepository, private val callback: ResultCallback<List<String>>?) : ResponseListener<List<String>> {
        override fun onFinish(result: List<String>) {
            val user = userRepository.getCurrentUser()
            if (user != null) {
                user.images = ArrayList(result)
                userRepository.storeUser(user)
            }
            callback?.dispatchResult(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
            callback?.dispatchErrors(errorCodes)
        }

        override fun onRequestError(e: Exception?) {
            callback?.dispatchException(e)
        }
    }

    /**
     * Passes the rating result straight through, and nothing is stored.
     */
    class RatingListener(private val callback: ResultCallback<Boolean>?) : ResponseListener<Boolean> {
        override fun onFinish(result: Boolean) {
            callback?.dispatchResult(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
            callback?.dispatchErrors(errorCodes)
        }

        override fun onRequestError(e: Exception?) {
            callback?.dispatchException(e)
        }
    }

    fun fetchAdInfo(callback: ResultCallback<*>) {
        execute {
            sendRequest(GetAdInfoReq(context), callback)
        }
    }

    fun connect(req: ConnectReq, callback: ResultCallback<User>) {
        val listener = object : ResponseListener<User> {
            override fun onFinish(result: User) {
                // Registration is tracked only when the server flags this connect as a new
                // account. Bonus coins are set on App before the user is stored.
                if (result.isRegistration)
                    Analytics.trackRegistration(context, result)
                App.get(context).setBonusCoins(result.doiBonusCoins)
                storeUser(result)
                callback.dispatchResult(result)
            }

            override fun onBackendError(errorCodes: List<*>) {
                callback.dispatchErrors(errorCodes)
            }

            override fun onRequestError(e: Exception?) {
                callback.dispatchException(e)
            }
        }
        req.call(listener)
    }

    fun rateUser(rating: Int, callback: ResultCallback<Boolean>? = null) {
        RatingReq(context, rating).call(RatingListener(callback))
    }

    fun logout() {
        // Without a current user there is nothing to clear, so the method returns at once.
        if (getCurrentUser() == null)
            return
        // A failure in LoginManager's logout is ignored, so the local state is still cleared.
        try {
            LoginManager.getInstance().logOut()
        } catch (e: Exception) {
            
        }
        // App state is cleared first, then every database table, including the stored
        // notifications.
        App.get(context).clear()
        AppDatabase.getInstance(context).clearAllTables()

        // NEW_TASK together with CLEAR_TASK drops the existing back stack, and the isLogout extra
        // tells SplashActivity that it was started by a logout.
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("isLogout", true)
        context.startActivity(intent)
    }

    /**
     * Local logout runs on success, backend error and request error alike, so a failed server call
     * still signs the user out locally.
     */
    fun sendLogout() {
        val callback = object : ResponseListener<Boolean> {
            override fun onFinish(result: Boolean) {
                logout()
            }

            override fun onBackendError(errorCodes: List<*>) {
                logout()
            }

            override fun onRequestError(e: Exception?) {
                logout()
            }
        }
        LogoutReq(context).call(callback)
    }

    fun fetchCurrentUser(callback: ResultCallback<User>?) {
        GetUserReq(context).call(UserListener(this, callback))
    }

    /**
     * Marks the user online each time it is read, and returns null when App holds no user.
     */
    fun getCurrentUser(): User? {
        val user = App.get(context).getUser()
        user?.isOnline = true
        return user
    }

    fun storeUser(user: User) {
        execute {
            val app = App.get(context)
            app.setUser(user)
            app.save()
            EventBus.getDefault().post(UserUpdatedEvent(user))
        }
    }

    /**
     * With a cached user, the callback gets that user at once; if fetch is true, the server copy
     * follows through UserListener. For example, with fetch false the method returns after the
     * cached user, while with fetch true the callback receives two results, first the cached user
     * and then the fetched one.
     */
    fun loadCurrentUser(callback: ResultCallback<User>, fetch: Boolean = false) {
        execute {
            var user = getCurrentUser()
            if (user != null) {
                callback.dispatchResult(user)
                if (!fetch)
                    return@execute
            } else {
                val app = App.get(context)
                if (!TextUtils.isEmpty(app.getUserId())) {
                    // only the id is stored: create the user from it, the rest is fetched below
                    app.setUser(User())
                    app.getUser()!!.id = app.getUserId()!!
                    // Clearing the bare id after the user is created means the next load finds a
                    // user and skips this step.
                    app.setUserId(null)
                    app.save()
                } else {
                    // When neither a user nor an id is stored, the callback gets an exception call
                    // with null, and no request is sent.
                    callback.dispatchException(null)
                    return@execute
                }
            }
            fetchCurrentUser(callback)
        }
    }

    fun resendConfirmMail(callback: ResultCallback<*>?) {
        execute {
            sendRequest(ResendConfirmMailReq(context), callback)
        }
    }

    /**
     * Does nothing without a current user; the event is posted once the filter is stored.
     */
    fun saveFilter(filter: Filter) {
        execute {
            val user = getCurrentUser()
            if (user != null) {
                val event = FilterChangedEvent(filter)
                user.filter = filter
                storeUser(user)
                EventBus.getDefault().post(event)
            }
        }
    }

    fun saveUser(user: User, callback: ResultCallback<User>?) {
        SaveUserReq(context, user).call(object : ResponseListener<User> {
            override fun onFinish(result: User) {
                // On success, the server's copy is stored in place of the user passed in.
                storeUser(result)
                callback?.dispatchResult(result)
            }

            // the local copy is stored even when the request fails
            override fun onBackendError(errorCodes: List<*>) {
                storeUser(user)
                callback?.dispatchErrors(errorCodes)
            }

            override fun onRequestError(e: Exception?) {
                storeUser(user)
                callback?.dispatchException(e)
            }
        })
    }

    fun saveImages(images: ArrayList<String>, callback: ResultCallback<List<String>>?) {
        execute {
            // The request is started inside execute, and ImagesListener updates the stored user's
            // images when it succeeds.
            SaveImagesReq(context, images).call(ImagesListener(this, callback))
        }
    }
}
