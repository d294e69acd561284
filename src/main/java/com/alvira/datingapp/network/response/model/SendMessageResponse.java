package com.alvira.datingapp.network.response.model;

import com.alvira.datingapp.storage.model.ChatMessage;
import com.alvira.datingapp.storage.model.User;

/** A sent message as the backend stored it, with the sender's user as updated by the send (coins, free items). */
public final class SendMessageResponse {
    private final User myUser;
    private final ChatMessage sentMessage;

    public SendMessageResponse(User myUser, ChatMessage sentMessage) {
        this.myUser = myUser;
        this.sentMessage = sentMessage;
    }

    public User getMyUser() {
        return myUser;
    }

    public ChatMessage getSentMessage() {
        return sentMessage;
    }
}
