package com.syvetia.chat.view.activities.Main.GroupChatModel;

/**
 * One entry of the groups endpoint: a group, its PubNub channel and whether the user is a member.
 */
public class Groups {
    private String groupName;
    /**
     * Named after the JSON key. It also keys the user's group chat channel map.
     */
    private String channel_name;
    /**
     * Changed locally on join and leave, so the list reflects them before any new fetch.
     */
    private boolean isMember;

    public String getGroupName() {
        return groupName;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public boolean getIsMember() {
        return isMember;
    }

    public void setIsMember(boolean isMember) {
        this.isMember = isMember;
    }
}
