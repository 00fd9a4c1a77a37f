package com.syvetia.chat.view.activities.Main.GroupChatModel;

/**
 * One member of a group, as group/participants lists it; online comes from the app's presence
 * knowledge.
 */
public class GroupMembers {
    /**
     * Field names match the reply's JSON keys, which Gson relies on.
     */
    private String login;
    private String uuid;
    private String membership_type;
    /**
     * Not read from the reply. It is set after parsing and stays false until then.
     */
    private boolean online;

    public String getLogin() {
        return login;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMembership_type() {
        return membership_type;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
