/*
 * Base activity that applies the theme, exposes the stored ViewSettings, and gives subclasses
 * hooks for layout, user updates and in-app notifications. While started, it listens on the
 * default EventBus. A match event loads the matched profile, then the current user, and then shows
 * a MatchDialog. Any other notification goes to onInAppNotification when the settings allow it. A
 * one-shot global layout listener calls onLayoutReady after the first layout pass.
 */
package com.alvira.datingapp.views

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import app.core.App
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.ViewSettings
import app.dialog.MatchDialog
import app.events.MatchEvent
import events.UserUpdatedEvent
import app.notifications.ItemType
import app.notifications.NotificationData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.repo.RelationRepository as ProfileRepository
import app.repo.ResultCallback
import app.repo.UserRepository
import app.dialogs.ThemeUtils

open class BasicActivity : AppCompatActivity() {
    
    protected lateinit var viewSettings: ViewSettings

    /**
     * Called with the matched profile before the current user is loaded, so it runs even when the
     * dialog never appears.
     */
    protected open fun onForeignUserLoaded(user: User) {}
    protected open fun onUserChanged(user: User) {}
    protected open fun onLayoutReady() {}
    protected open fun onInAppNotification(notification: Notification, data: NotificationData) {}

    private fun openMatchedUser(userId: String) {
        ProfileRepository(this).loadProfile(userId, object : ResultCallback<Any>() {
            override fun onFirstResult(data: Any) {
                handleForeignUser(data as User)
            }

            private fun handleForeignUser(foreignUser: User) {
                onForeignUserLoaded(foreignUser)
                UserRepository(this@BasicActivity).loadCurrentUser(BasicUserCallback(this@BasicActivity, foreignUser))
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtils.applyTheme(this)
        super.onCreate(savedInstanceState)
        viewSettings = App[this].viewSettings!!
        val rootView = getWindow().getDecorView().getRootView()
        // The listener sits on the decor's root view and removes itself on the first layout pass,
        // so onLayoutReady fires once per onCreate.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(LayoutListener(rootView, this))
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so events reach this activity only while it
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MatchEvent) {
        // Items that are not matches become an in-app notification only if viewSettings allows it;
        // otherwise they are dropped.
        if (event.notificationData.getType() !== ItemType.MATCH) {
            if (viewSettings.showInAppNotification()) {
                onInAppNotification(event.notification, event.notificationData)
            }
        } else {
            openMatchedUser(event.notificationData.getUserId())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UserUpdatedEvent) {
        onUserChanged(event.user)
    }

    private class LayoutListener(
        private val view: View,
        private val activity: BasicActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        
        override fun onGlobalLayout() {
            // Removed before the hook is called so that later layout passes do not call
            // onLayoutReady again.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            activity.onLayoutReady()
        }
    }

    private class BasicUserCallback(
        private val activity: BasicActivity,
        private val foreignUser: User
    ) : ResultCallback<User>() {
        
        override fun onFirstResult(data: User) {
            handleMyUser(data)
        }

        private fun handleMyUser(myUser: User) {
            // The dialog is skipped when the activity is finishing, since both loads may complete
            // after it has been closed.
            if (!activity.isFinishing()) {
                MatchDialog(activity, myUser, foreignUser).show()
            }
        }
    }
}
