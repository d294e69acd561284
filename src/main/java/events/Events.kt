/*
 * Plain carriers of the changed chat, message, relation list or user; none holds any logic.
 */
package events

import com.alvira.datingapp.storage.model.Chat
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState

// Events handed on through EventBus.getDefault(); subscribers take them on the main thread.

class ChatInserted(val chat: Chat)

class ChatUpdated(val chat: Chat)

class ChatActiveChanged(val chat: Chat)

/**
 * Carries no data; its type alone is the signal.
 */
class ChatSyncRequested

class MessageInserted(val message: ChatMessage)

class MessageChangedEvent(val message: ChatMessage)

class MessageSeenEvent(val message: ChatMessage)

/**
 * relation is the state that every item in relations was loaded for.
 */
class RelationsUpdated(val relation: RelationState, val relations: List<RelationItem>)

class UserUpdatedEvent(val user: User)
