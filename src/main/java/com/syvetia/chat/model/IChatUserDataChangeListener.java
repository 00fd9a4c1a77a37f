/*
 * Callback contract for observers of chat users and groups: each content-change call reports what
 * changed, how the stored data was affected, and the related message.
 */
package com.syvetia.chat.model;

import com.syvetia.chat.model.users.ChatUser;

public interface IChatUserDataChangeListener {
    enum UpdateResult{
        NEW_USER_INSERTED,
        UPDATED,
        NO_CHANGE,
    }
    enum UpdateType{
        USERINFO_UPDATED,
        ADDED_NEW_READ_MESSAGE,
        ADDED_NEW_UNREAD_MESSAGE,
        ONLINE_STATUS_CHANGE,
        CHAT_AUTHORIZED,
        READ_MESSAGE,
        MESSAGE_COUNT_UPDATE,
    }
    void onChatUserContentChange(UpdateType updateType, UpdateResult updateResult, ChatUser chatUSer, ChatMessage message);
    void onGroupContentChange(UpdateType updateType, UpdateResult updateResult, Channel chatGroup, ChatMessage message);
    /**
     * Removal and group-list changes carry no UpdateType or UpdateResult.
     */
    void onChatUserRemoved(ChatUser chatUser);
    void onGroupListChange();
}
