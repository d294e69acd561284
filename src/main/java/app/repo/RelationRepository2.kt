package app.repo

import android.content.Context
import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import app.dao.RelationDao
import com.alvira.datingapp.network.request.DelRelationReq
import com.alvira.datingapp.network.request.GetProfileReq
import com.alvira.datingapp.network.request.SetRelationReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState

/**
 * Relation writes run inside delegate. Storing a relation in a synced state starts a sync of every
 * unsynced row.
 */
class RelationRepository2 (context: Context): BaseRepository(context) {

    fun clearCache() {
        delegate {
            AppDatabase.get(context)
                    .userDao()
                    .clearUnused()
        }
    }

    /**
     * On finish, removes the local relation for this user and state, then drops unused cached
     * users. Backend and request errors are ignored, so the local row stays.
     */
    internal inner class DeleteRelationListener internal constructor(private val userId: String, private val state: RelationState) : ResponseListener<Boolean> {

        /**
         * The result value is not checked, so the local row is removed whenever the request
         * finishes.
         */
        internal fun onRelationDeleted(result: Boolean) {
            AppDatabase.get(context)
                    .relationDao()
                    .delete(userId, state)
            clearCache()
        }

        override fun onFinish(result: Boolean) {
            onRelationDeleted(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
        }

        override fun onRequestError(e: Exception?) {
        }
    }

    /**
     * The returned item is the same instance passed to storeRelation, stamped with the current
     * time.
     */
    fun createRelation(state: RelationState, user: User): RelationItem {
        val relation = RelationItem()
        relation.apply {
            this.user = user
            foreignUserId = user.id
            timestamp = System.currentTimeMillis()
            this.state = state
        }
        storeRelation(relation)
        return relation
    }

    /**
     * Sends the pending relations to the server.
     * On success they are marked as synced and the cache is cleared.
     */
    fun syncRelations(callback: ResultCallback<Any?>? = null) {
        delegate {
            val relationDao = AppDatabase.get(context)
                    .relationDao()

            // The same list goes to the listener, so like analytics cover exactly the rows that
            // were sent.
            val list = relationDao.getUnsynced()
            if (list.isNotEmpty()) {
                SetRelationReq(context, list)
                        .call(SetRelationListener(list, relationDao, callback))
            } else {
                // Having nothing pending is reported as success.
                callback?.dispatchResult(true)
            }
        }
    }

    fun storeRelation(item: RelationItem) {
        delegate {
            val relationDao = AppDatabase.get(context)
                    .relationDao()

            //Cache the user
            cacheUser(item.user)

            // Blocking removes the chat and every earlier relation with this user before the
            // insert, so only the block row remains locally.
            if (item.state == RelationState.BLOCK) {
                ChatRepository(context)
                        .deleteChat(item.foreignUserId)

                relationDao.deleteByForeignUserId(item.foreignUserId)
            }

            relationDao.insert(item)

            // FAVORITE and any state not listed here are stored locally only and never trigger a
            // sync.
            if (item.state == RelationState.LIKE ||
                    item.state == RelationState.DISLIKE ||
                    item.state == RelationState.VISIT ||
                    item.state == RelationState.BLOCK ||
                    item.state == RelationState.SEND_FAVORITE) {
                syncRelations()
            }
        }
    }

    fun cacheUser(user: User) {
        AppDatabase.get(context).userDao()
                .cache(user)
    }

    fun addFavorite(user: User) {
        // SEND_FAVORITE is the row that gets synced; FAVORITE is kept only in the local database.
        createRelation(RelationState.SEND_FAVORITE, user)
        createRelation(RelationState.FAVORITE, user)
    }

    fun updateRelation(userId: String, state: RelationState) {
        // Only FAVORITE is handled; any other state does nothing.
        if (state == RelationState.FAVORITE) {
           delegate {
               DelRelationReq(context, listOf(userId))
                       .call(DeleteRelationListener(userId, state))
           }
        }
    }

    fun loadProfile(userId: String, callback: ResultCallback<Any?>) {
        GetProfileReq(context, userId).call(
                object : ResponseListener<User?> {

                    override fun onFinish(result: User?) {
                        onUserLoaded(result)
                    }

                    private fun onUserLoaded(result: User?) {
                        if (result != null) {
                            val db = AppDatabase.get(context)
                            // Saved before dispatch, so a callback that reads the database already
                            // sees the user.
                            db.userDao()
                                    .save(result)

                            callback.dispatchResult(result)
                        } else {
                            // A null profile is reported as an exception, not as a null result.
                            callback.dispatchException(Exception("Cannot get User"))
                        }
                    }

                    override fun onBackendError(errorCodes: List<*>) {
                        callback.dispatchErrors(errorCodes)
                    }

                    override fun onRequestError(e: Exception?) {
                        callback.dispatchException(e)
                    }

                }
        )
    }

    internal inner class SetRelationListener internal constructor(private val list: List<RelationItem>,
                                                                  private val dao: RelationDao,
                                                                  private val callback: ResultCallback<Any?>?) : ResponseListener<Boolean> {

        internal fun onRelationsSynced(result: Boolean) {
            //Send like analytics
            for (item in list) {
                // Likes are logged for the whole batch before the result is checked, so they are
                // logged even when the server returns false.
                if (item.state == RelationState.LIKE) {
                    Analytics.logEvent(context, AnalyticsEvent.LIKE, AnalyticsParam("foreignUserId", item.foreignUserId))
                }
            }

            if (result) {
                // Only the rows sent are marked synced, and only on a true result. Otherwise they
                // remain unsynced and are sent again by the next sync.
                dao.markSynced(list)
                clearCache()
            }

            callback?.dispatchResult(result)
        }

        override fun onFinish(result: Boolean) {
            onRelationsSynced(result)
        }

        override fun onBackendError(errorCodes: List<*>) {
            callback?.dispatchErrors(errorCodes)
        }

        override fun onRequestError(e: Exception?) {
            callback?.dispatchException(e)
        }
    }
}
