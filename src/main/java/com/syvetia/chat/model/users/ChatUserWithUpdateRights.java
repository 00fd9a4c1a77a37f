/*
 * Extends the user model with the operations that fill and change it. fromJson builds a user from
 * server JSON with Gson, moves the raw channel fields into the one-on-one channel and replaces
 * null trade lists with empty strings. updateChatUserDetailsFrom copies another user's details
 * onto this one, and setOnlineStatus tracks presence. Both constructors first blank the fields
 * through empty() and then attach a fresh ChannelWithUpdateRights, which later casts rely on.
 * After each fill the derived search text is rebuilt so it matches the profile fields.
 */
package com.syvetia.chat.model.users;

import com.syvetia.chat.model.Channel;
import com.google.gson.Gson;

class ChatUserWithUpdateRights extends ChatUser{

    /**
     * Compares the profile, key, session and channel-name fields plus the online flag, but not
     * last-seen time, sent counts, consent or search text. The same reference short-circuits to
     * true, and the last clause is true when both users are online or both are offline. The
     * compared strings and both channels must be non-null on each side, because equals is called
     * on them.
     */
    static boolean compareIgnoreTimeStampsAndStatsCounts(ChatUser first, ChatUser second) {
        boolean result;
        if (first == second) result = true;
        else {
            result = (first.getCompname().equals(second.getCompname())) &&
                    (first.getLogin().equals(second.getLogin())) &&
                    (first.getCountryName().equals(second.getCountryName())) &&
                    (first.getMembershipType() == second.getMembershipType()) &&
                    (first.getIs_buyer() == second.getIs_buyer()) &&
                    (first.getIs_supplier() == second.getIs_supplier()) &&
                    (first.getExports().equals(second.getExports())) &&
                    (first.getImports().equals(second.getImports())) &&
                    (first.getServices().equals(second.getServices())) &&
                    (first.getUuid().equals(second.getUuid())) &&
                    (first.memberid == second.memberid) &&
                    (first.country_code.equals(second.country_code)) &&
                    (first.getOneOnOneChannel().getEstablishedChatChannelName().equals(second.getOneOnOneChannel().getEstablishedChatChannelName())) &&
                    (first.getOneOnOneChannel().getChannelName().equals(second.getOneOnOneChannel().getChannelName())) &&
                    (first.publish_key.equals(second.publish_key)) &&
                    (first.auth_key.equals(second.auth_key)) &&
                    (first.personal_group.equals(second.personal_group)) &&
                    (first.subscribe_key.equals(second.subscribe_key)) &&
                    (first.usessionid.equals(second.usessionid)) &&
                    ((first.isOnline() && second.isOnline()) || (!first.isOnline() && !second.isOnline()))
            ;
        }
        return result;
    }

    /**
     * Overwrites profile, keys, session, online flag and consent with the other user's values.
     * This object keeps its own channel object, last-seen time and sent counts.
     */
    public void updateChatUserDetailsFrom(ChatUser other) {
        login= other.login;
        memberid = other.memberid;
        uuid = other.uuid ;
        membership_type = other.membership_type;
        compname = other.compname;
        exports = other.exports;
        imports = other.imports;
        services = other.services;
        is_buyer = other.is_buyer;
        is_supplier = other.is_supplier;
        country_code = other.country_code;
        country_name = other.country_name;
        publish_key = other.publish_key;
        subscribe_key = other.subscribe_key;
        auth_key = other.auth_key;
        personal_group = other.personal_group;
        usessionid = other.usessionid;
        online_status = other.online_status;
        user_consent = other.user_consent;

        // The cast holds when the channel was installed by one of the constructors here.
        ChannelWithUpdateRights oneOnOne = (ChannelWithUpdateRights)OneOnOneChannel;

        // Reset the one-on-one channel only when it switches between established and not established
        if(OneOnOneChannel.getEstablishedChatChannelName().isEmpty()) {
            // Example: our established name is empty and the other's is not, so messages are
            // cleared and the channel takes the other's established name. If both names are empty,
            // nothing changes.
            if(! other.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty()) {
                oneOnOne.clearChannelMessages();
                oneOnOne.setChannelName( other.getOneOnOneChannel().getEstablishedChatChannelName(), other.getOneOnOneChannel().hasOneOnOneChannelWithUs() );
            }
        } else {
            // Our name is set and the other's is empty, so messages are cleared and the channel
            // name becomes empty. If both names are non-empty, even if they differ, the channel is
            // left as it is.
            if( other.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty()) {
                oneOnOne.clearChannelMessages();
                oneOnOne.setChannelName(other.getOneOnOneChannel().getEstablishedChatChannelName(), other.getOneOnOneChannel().hasOneOnOneChannelWithUs() );
            }
        }

        // Runs last so the search text reflects the flags and lists copied above.
        updateContentForSearch();
    }

    /**
     * Sets strings to empty and numbers to 0, and clears the channel's messages if a channel
     * exists. Consent, the channel object and the raw parse fields are left untouched. The
     * constructors call this while the channel is still null, so there the clear is skipped.
     */
    protected void empty() {
        login="";
        usessionid="";
        memberid = 0;
        uuid = "";

        membership_type = 0;
        compname = "";
        exports = "";
        imports = "";
        services = "";
        is_buyer = 0;
        is_supplier = 0;
        country_code = "";
        country_name = "";

        if( OneOnOneChannel != null )
            ((ChannelWithUpdateRights)OneOnOneChannel).clearChannelMessages();
        publish_key = "";
        subscribe_key = "";
        auth_key = "";
        personal_group = "";
        msg_sent_count = 0;
        msg_sent_count_last_updated_on_server = 0;
        online_status = false;
        timeWhenUserWasLastSeenOnline = 0;
        contentsForSearch = "";
    }

    /**
     * Gson creates the object through the no-argument constructor, so it starts blanked with a
     * fresh channel. Fields absent from the JSON keep those blank values.
     */
    public static ChatUser fromJson(String strData) {
        ChatUserWithUpdateRights returnValue;
        Gson gson = new Gson();

        returnValue = gson.fromJson(strData, ChatUserWithUpdateRights.class);
        boolean hasOneOnOneChatWithUs;
        // A null name means no one-on-one chat. Otherwise the with-us flag is
        // has_one_on_one_chat_channel == 1, so a name with 0 gives false.
        if(returnValue.one_on_one_chat_channel == null) {
            returnValue.one_on_one_chat_channel = "";
            hasOneOnOneChatWithUs = false;
        } else {
            hasOneOnOneChatWithUs = returnValue.has_one_on_one_chat_channel ==1;
        }
        ((ChannelWithUpdateRights)returnValue.OneOnOneChannel).setChannelName(returnValue.one_on_one_chat_channel, hasOneOnOneChatWithUs);
        // A read time from the server becomes the channel's read marker and is also recorded as
        // already updated on the server.
        if(returnValue.last_read_time != null) {
            returnValue.OneOnOneChannel.setReadMessagesTillTime(returnValue.last_read_time);
            ((ChannelWithUpdateRights) returnValue.OneOnOneChannel).markReadMessagesTillTimeUpdatedOnServer(returnValue.last_read_time);
        }
        // The raw parse fields are reset once their values are in the channel.
        returnValue.last_read_time = new Long(0L);
        returnValue.one_on_one_chat_channel = null;
        returnValue.has_one_on_one_chat_channel = 0;
        // An explicit JSON null would leave these null; empty strings let the search builder and
        // the comparison call string methods on them.
        if(returnValue.imports == null)
            returnValue.imports="";
        if(returnValue.exports == null)
            returnValue.exports="";
        if(returnValue.services == null)
            returnValue.services="";

        returnValue.updateContentForSearch();

        return returnValue;
    }

    public ChatUserWithUpdateRights(){
        empty();
        OneOnOneChannel = new ChannelWithUpdateRights(Channel.Type.ONE_ON_ONE);
    }

    /**
     * Same as the default constructor, but also seeds the login and session id; every other field
     * stays blank.
     */
    public ChatUserWithUpdateRights(String login, String sessionUUID )  {
        empty();
        OneOnOneChannel = new ChannelWithUpdateRights(Channel.Type.ONE_ON_ONE);
        this.login=login;
        usessionid = sessionUUID;
    }

    /**
     * Only a switch to online stamps the clock. After going offline, the getter still returns when
     * the user was last online.
     */
    public void setOnlineStatus(boolean status) {
        online_status = status;
        if(online_status) {
            timeWhenUserWasLastSeenOnline = System.currentTimeMillis();
        }
    }

    /**
     * Appends space-prefixed tokens in a fixed order: role words, lower-cased exports, imports and
     * services, then country name, login and compname. Example: a buyer with exports "Rice", empty
     * imports and services, country "India", login "ab" and compname "Co" gives " buyer rice india
     * ab co". Country name, login and compname must be non-null.
     */
    private void updateContentForSearch() {
        contentsForSearch = "" ;
        if(is_buyer == 1) contentsForSearch += " buyer";
        if(is_supplier == 1) contentsForSearch += " supplier";
        if(!(exports==null))
            if(!exports.isEmpty())
                contentsForSearch += " "+exports.toLowerCase();
        if(!(imports==null)) if(!imports.isEmpty())
            contentsForSearch += " "+imports.toLowerCase();
        if(!(services==null)) if(!services.isEmpty())
            contentsForSearch += " "+services.toLowerCase();
        contentsForSearch += " "+country_name.toLowerCase();
        contentsForSearch += " "+login.toLowerCase();
        contentsForSearch += " "+compname.toLowerCase();
    }

}
