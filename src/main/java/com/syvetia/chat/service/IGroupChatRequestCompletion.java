/*
 * Completion callbacks for group requests. Group lists and member info arrive as raw response
 * strings, while delete and join report only a success flag.
 */
package com.syvetia.chat.service;

public interface IGroupChatRequestCompletion extends IChatAuthResponseReceiver {
    void getGroupListCompletion(String serverReponse);
    void getGroupMemberInfoCompletion(String serverReponse);
    void deleteGroupMemberCompletion(boolean success);
    void joinGroupMemberCompletion(boolean success);
}
