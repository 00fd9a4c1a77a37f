/*
 * Callbacks for finished one-on-one chat and chat room removal requests, each passing the raw
 * server response.
 */
package com.syvetia.chat.service;

public interface IChatAuthChatRequestCompletion extends IChatAuthResponseReceiver {
    void onOneOnOneChatRequestCompletion(String serverResponse);

    void onChatRoomRemoveRequestComplete(String serverResponse);
}
