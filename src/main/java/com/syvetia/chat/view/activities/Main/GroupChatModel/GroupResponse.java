/*
 * Holds the groups endpoint's reply: a status code, a success flag and the list of Groups in data.
 */
package com.syvetia.chat.view.activities.Main.GroupChatModel;

import java.util.List;

/**
 * The groups endpoint's reply.
 */
public class GroupResponse {
    private int code;
    private boolean success;
    private List<Groups> data;

    public int getCode() {
        return code;
    }

    public boolean getSuccess() {
        return success;
    }

    public List<Groups> getData() {
        return data;
    }
}
