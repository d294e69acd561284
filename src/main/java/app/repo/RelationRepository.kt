/*
 * Serves user streams and relation lists (likes, visits, favourites, blocks) from the server and a
 * local relation table. getRelations pages through cached RelationItems by timestamp and tops
 * short pages up from the server, and its RelationListener stores each new item through
 * storeRelation. Relations are written through createRelation and storeRelation, which insert
 * locally and, for some states, call syncRelations to push unsynced rows. SetRelationListener
 * marks those rows synced and clears unused cached users. End-of-list flags for likes, visits and
 * favourites live on App and are shared between getRelations and RelationListener.
 */
package app.repo

import android.content.Context
import android.text.TextUtils
import app.analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsParam
import app.dao.RelationDao
import com.alvira.datingapp.network.request.CityStreamReq
import com.alvira.datingapp.network.request.DelRelationReq
import com.alvira.datingapp.network.request.GetProfileReq
import com.alvira.datingapp.network.request.GetRelationsReq
import com.alvira.datingapp.network.request.HotspotsReq
import com.alvira.datingapp.network.request.NewestUserReq
import com.alvira.datingapp.network.request.RadiusStreamReq
import com.alvira.datingapp.network.request.SetRelationReq
import com.alvira.datingapp.network.request.StreamReq
import com.alvira.datingapp.network.request.TopUserReq
import com.alvira.datingapp.network.response.ResponseListener
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.storage.db.AppDatabase
import com.alvira.datingapp.storage.model.Filter
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import dao.DaoRelationItem
import app.core.App

class RelationRepository(context: Context) : BaseRepository(context) {
    fun getStream(
        city: String,
        country: String,
        loadMedia: Boolean,
        page: Int,
        pageSize: Int,
        callback: ResultCallback<Any?>
    ) {
        // An empty city selects the radius stream; otherwise the city and country stream is
        // requested.
        call(
            if (TextUtils.isEmpty(city)) RadiusStreamReq(
                context,
                loadMedia,
                page,
                pageSize
            ) else CityStreamReq(context, city, country, loadMedia, page, pageSize),
            callback
        )
    }

    fun getRelations(
        state: RelationState,
        offset: Long,
        pageSize: Int,
        callback: ResultCallback<Any?>
    ) {
        // Can deliver two pages to the callback: the cached rows first, then the server rows that
        // fill up the page.
        execute {
            var offset = offset
            val dao: DaoRelationItem = AppDatabase.get(context).relationDao
            // An offset of zero or less reads the first page. A positive offset is passed to
            // byStateBefore as the timestamp cursor taken from the last row of the previous page.
            val list: List<RelationItem> = if (offset <= 0) dao.byState(
                state,
                pageSize
            ) else dao.byStateBefore(state, pageSize, offset)
            val app: App = App.get(context)
            // Whether the server already reported the end of this relation list
            var emptyResult = false
            // Only likes, visits and favourites have an end flag. For any other state emptyResult
            // stays false, so a short page always goes to the server.
            if (state === RelationState.GET_LIKE) {
                emptyResult = app.isLikesEnd
            } else if (state === RelationState.GET_VISIT) {
                emptyResult = app.isVisitsEnd
            } else if (state === RelationState.FAVORITE) {
                emptyResult = app.isFavoritesEnd
            }
            if (!list.isEmpty()) {
                // The cached page is marked as the last one only when the server list is known to
                // be finished and fewer rows than pageSize were found.
                callback.dispatchResult(PagingResponse(list, emptyResult && list.size < pageSize))
                // The server request then continues after the last cached row, using its timestamp
                // as the cursor.
                offset = list.last().timestamp
            }
            // Example: pageSize 20, 12 cached rows and the flag not set. The 12 rows are
            // dispatched as not final, and 8 more are requested after the 12th row's timestamp.
            // With the flag set, only the 12 rows go out, marked final.
            if (list.size < pageSize && !emptyResult) {
                val limit = pageSize - list.size
                GetRelationsReq(
                    context,
                    state,
                    offset,
                    limit
                ).call(RelationListener(limit, state, app, this, callback))
            } else if (list.isEmpty()) {
                // Nothing is cached and the server list has already ended, so an empty final page
                // is sent to let the caller stop paging.
                callback.dispatchResult(PagingResponse(list, true))
            }
        }
    }

    fun getHotspots(callback: ResultCallback<Any?>) {
        call(HotspotsReq(context), callback)
    }

    fun getNewestUsers(callback: ResultCallback<Any?>) {
        call(NewestUserReq(context), callback)
    }

    fun getStreamByFilter(
        offset: Int,
        limit: Int,
        callback: ResultCallback<Any?>,
        filter: Filter?,
        loadMedia: Boolean
    ) {
        // Without a filter, the current user is loaded first, and the stream request is sent from
        // its callback with that user's stored filter.
        if (filter == null) {
            UserRepository(context).loadCurrentUser(object : ResultCallback<User>() {
                override fun onReceive(data: User) {
                    handleUser(data)
                }

                fun handleUser(user: User) {
                    call(
                        StreamReq(
                            context,
                            user.filter,
                            offset,
                            limit,
                            loadMedia
                        ), callback
                    )
                }
            })
        } else {
            call(StreamReq(context, filter, offset, limit, loadMedia), callback)
        }
    }

    fun getTopUsers(offset: Int, limit: Int, callback: ResultCallback<Any?>) {
        call(TopUserReq(context, offset, limit), callback)
    }

    /**
     * Handles the server top-up of a relation page. It turns each user into a RelationItem, stores
     * it and dispatches the batch as one page.
     */
    internal class RelationListener(
        private val remaining: Int,
        private val state: RelationState,
        private val app: App,
        private val repo: RelationRepository,
        private val callback: ResultCallback<Any?>
    ) : ResponseListener<List<User>> {
        override fun onFinish(users: List<User>) {
            // Fewer users than requested means the server list is exhausted. Setting the flag on
            // App stops later getRelations calls from asking again for that state.
            val end = users.size < remaining
            if (end) {
                when (state) {
                    RelationState.GET_LIKE -> app.isLikesEnd = true
                    RelationState.GET_VISIT -> app.isVisitsEnd = true
                    RelationState.FAVORITE -> app.isFavoritesEnd = true
                    else -> {}
                }
            }
            val list: MutableList<RelationItem?> = ArrayList()
            for (user in users) {
                val relation: RelationItem = RelationItem.fromUser(state, user)
                list.add(relation)
                // Each item is also written to the local table, so the next page can come from the
                // cache.
                repo.storeRelation(relation)
            }
            callback.dispatchResult(PagingResponse(list, end))
        }

        override fun onBackendError(errors: List<*>) {
            callback.dispatchErrors(errors)
        }

        override fun onRequestError(e: Exception?) {
            callback.dispatchException(e)
        }

    }

    fun clearCache() {
        // Removes cached users through the user dao's clearUnused, inside delegate. It runs after
        // a relation is deleted or relations are synced.
        delegate {
            AppDatabase.get(context)
                    .userDao()
                    .clearUnused()
        }
    }

    /**
     * Removes the local relation only after the server delete finishes, without checking the
     * Boolean result. On backend or request errors nothing happens, and the local row is kept.
     */
    internal inner class DeleteRelationListener internal constructor(private val userId: String, private val state: RelationState) : ResponseListener<Boolean> {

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
     * The relation gets the current time as its timestamp, the value getRelations uses as its
     * paging cursor, and it is stored before it is returned.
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

            val list = relationDao.getUnsynced()
            // With no unsynced rows, no request is sent and the optional callback gets true at
            // once.
            if (list.isNotEmpty()) {
                SetRelationReq(context, list)
                        .call(SetRelationListener(list, relationDao, callback))
            } else {
                callback?.dispatchResult(true)
            }
        }
    }

    /**
     * Order matters here. The user is cached first, and a block removes the chat and every
     * existing relation with that user before the new row is inserted, so the block replaces them.
     */
    fun storeRelation(item: RelationItem) {
        delegate {
            val relationDao = AppDatabase.get(context)
                    .relationDao()

            //Cache the user
            cacheUser(item.user)

            if (item.state == RelationState.BLOCK) {
                ChatRepository(context)
                        .deleteChat(item.foreignUserId)

                relationDao.deleteByForeignUserId(item.foreignUserId)
            }

            relationDao.insert(item)

            // Only these five states start a sync. GET_LIKE, GET_VISIT and FAVORITE rows are only
            // stored locally.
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
        // Two rows are written: SEND_FAVORITE, which starts a sync, and FAVORITE, which is only
        // stored locally.
        createRelation(RelationState.SEND_FAVORITE, user)
        createRelation(RelationState.FAVORITE, user)
    }

    fun updateRelation(userId: String, state: RelationState) {
        // Only FAVORITE is handled; for any other state the call does nothing.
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
                        // A null user is reported as an exception. Otherwise the user is saved
                        // locally before the caller gets it.
                        if (result != null) {
                            val db = AppDatabase.get(context)
                            db.userDao()
                                    .save(result)

                            callback.dispatchResult(result)
                        } else {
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

    /**
     * Holds the exact list that was sent, so only those rows are marked synced, even if new ones
     * were stored in the meantime.
     */
    internal inner class SetRelationListener internal constructor(private val list: List<RelationItem>,
                                                                  private val dao: RelationDao,
                                                                  private val callback: ResultCallback<Any?>?) : ResponseListener<Boolean> {

        internal fun onRelationsSynced(result: Boolean) {
            //Send like analytics
            for (item in list) {
                // LIKE events are logged for every sent like before the result is checked, so they
                // are logged even when the server returns false.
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
