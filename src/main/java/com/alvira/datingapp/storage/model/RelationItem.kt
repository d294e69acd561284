/*
 * Pairs a user with a relation state and time, for lists of related users.
 */
package com.alvira.datingapp.storage.model

import com.alvira.datingapp.storage.model.enums.RelationState
import com.google.gson.annotations.SerializedName

class RelationItem {

    var ownId: Long = 0
    var state: RelationState = RelationState.NONE
    var timestamp: Long = 0
    var foreignUserId: String = ""
    @SerializedName("user")
    var user: User = User()

    companion object {

        // Takes the timestamp and foreign id from the given user and keeps the user itself; ownId
        // stays 0.
        fun fromUser(state : RelationState, user: User): RelationItem {
            val item = RelationItem()
            item.state = state
            item.timestamp = user.timestamp
            item.foreignUserId = user.id
            item.user = user
            return item
        }
    }

}
