package app.repo

import android.content.Context
import android.text.TextUtils
import com.alvira.datingapp.network.request.CityStreamReq
import com.alvira.datingapp.network.request.GetRelationsReq
import com.alvira.datingapp.network.request.HotspotsReq
import com.alvira.datingapp.network.request.NewestUserReq
import com.alvira.datingapp.network.request.RadiusStreamReq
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
        // An empty city selects the radius stream; otherwise city and country are sent together.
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
        execute {
            var offset = offset
            val dao: DaoRelationItem = AppDatabase.get(context).relationDao
            // An offset <= 0 loads the first page; otherwise offset is the timestamp of the last
            // item already shown and acts as a cursor.
            val list: List<RelationItem> = if (offset <= 0) dao.byState(
                state,
                pageSize
            ) else dao.byStateBefore(state, pageSize, offset)
            val app: App = App.get(context)
            // Whether the server already reported the end of this relation list
            var emptyResult = false
            if (state === RelationState.GET_LIKE) {
                emptyResult = app.isLikesEnd
            } else if (state === RelationState.GET_VISIT) {
                emptyResult = app.isVisitsEnd
            } else if (state === RelationState.FAVORITE) {
                emptyResult = app.isFavoritesEnd
            }
            if (!list.isEmpty()) {
                // The page is marked as the end only if the server end flag is set and fewer than
                // pageSize rows were found locally.
                callback.dispatchResult(PagingResponse(list, emptyResult && list.size < pageSize))
                // The cursor advances to the last local row's timestamp so the server request
                // continues after it.
                offset = list.last().timestamp
            }
            // Example: with pageSize 20, 12 local rows and no end flag, the next 8 are requested
            // from the server, so the callback gets two results: the local page, then the server
            // page.
            if (list.size < pageSize && !emptyResult) {
                val limit = pageSize - list.size
                GetRelationsReq(
                    context,
                    state,
                    offset,
                    limit
                ).call(RelationListener(limit, state, app, this, callback))
            } else if (list.isEmpty()) {
                // With no local rows and the end flag set, an empty final page is dispatched.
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
        // A null filter means the current user's stored filter is used, which is fetched first.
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

    internal class RelationListener(
        private val remaining: Int,
        private val state: RelationState,
        private val app: App,
        private val repo: RelationRepository,
        private val callback: ResultCallback<Any?>
    ) : ResponseListener<List<User>> {
        override fun onFinish(users: List<User>) {
            // Fewer users than requested means the server has no more. The flag is kept in App so
            // later calls for this state stop asking; other states never set it and always ask the
            // server when the local page is short.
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
            val helper: RelationRepository2 = RelationRepository2(repo.context)
            for (user in users) {
                val relation: RelationItem = RelationItem.fromUser(state, user)
                list.add(relation)
                // Each user is stored as a relation so later pages can be served locally.
                helper.storeRelation(relation)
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
}
