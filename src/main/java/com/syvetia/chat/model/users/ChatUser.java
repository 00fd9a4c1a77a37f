/*
 * Holds one chat participant's profile, messaging keys, presence state and one-on-one channel in
 * package-private fields, exposed through read-only getters. There are no setters here: the fields
 * are filled by same-package code or by reflection, as the subclass's JSON loader does. Membership
 * is a single character that the tier methods map to a label.
 */
package com.syvetia.chat.model.users;

import com.syvetia.chat.model.Channel;

public class ChatUser {
    private static final String Tag = "go4Chat:ChatUser";
    int memberid;
    String login;
    String compname;
    String country_name;
    String exports;
    String imports;
    String services;
    String country_code;
    String uuid;
    String publish_key;
    String subscribe_key;
    String auth_key;
    String personal_group;
    String usessionid;
    /**
     * Raw channel name as read from JSON; fromJson moves it into OneOnOneChannel and then sets
     * this back to null.
     */
    String one_on_one_chat_channel;
    String contentsForSearch;

    /**
     * Tier code: 'G' and 'S' are tested below, and any other value, including the 0 that empty()
     * sets, reads as the third tier.
     */
    char membership_type;
    /**
     * Only the value 1 counts as a buyer when the subclass builds the search text; the same holds
     * for is_supplier.
     */
    int is_buyer;
    int is_supplier;
    /**
     * Boxed, so it stays null when the JSON omits it; empty() does not touch it.
     */
    Boolean user_consent;
    Channel OneOnOneChannel;
    /**
     * Used only while parsing: fromJson copies it into the channel's read marker and then resets
     * it to 0.
     */
    Long last_read_time;

    public boolean isSilverMember() {
        return membership_type == 'S';
    }

    public boolean isGoldMember() {
        return membership_type == 'G';
    }

    public String getCompname() {
        return compname;
    }

    public Channel getOneOnOneChannel() {
        return OneOnOneChannel;
    }

    public int getIs_buyer() {
        return is_buyer;
    }

    public int getIs_supplier() {
        return is_supplier;
    }

    public String getExports() {
        return exports;
    }

    public String getImports() {
        return imports;
    }

    public String getServices() {
        return services;
    }

    public String getLogin() { return login;    }

    public boolean isOnline() {
        return online_status;
    }
    /**
     * Written by setOnlineStatus in the subclass, which also stamps the last-seen time when this
     * becomes true.
     */
    boolean online_status;

    public long getTimeWhenUserWasLastSeenOnline() {
        return timeWhenUserWasLastSeenOnline;
    }
    /**
     * Epoch milliseconds of the last switch to online; 0 after empty().
     */
    long timeWhenUserWasLastSeenOnline;

    /**
     * Parsed from JSON, where 1 means true; fromJson turns it into the channel's with-us flag and
     * then zeroes it.
     */
    int has_one_on_one_chat_channel;
    int msg_sent_count;
    int msg_sent_count_last_updated_on_server;

    public String getCountryName() {
        return country_name;
    }

    public char getMembershipType() {
        return membership_type;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Maps 'G' to Gold, 'S' to Silver and every other code to Junior.
     */
    public String getMembershipTypeAsText() {
        if( membership_type == 'G')
            return "Gold";
        if( membership_type == 'S')
            return "Silver";
        return "Junior";
    }

    public String getContentsForSearch() {
        return contentsForSearch;
    }

    public Boolean getUser_consent() {
        return user_consent;
    }
}
