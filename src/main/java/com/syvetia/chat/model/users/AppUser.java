/*
 * Holds the logged-in user's session state and the in-memory roster of other chat users, and
 * passes change events to registered listeners. A successful authorize or revalidate JSON response
 * replaces userDetails, saves login and session id through the IUserStateStore, and rebuilds three
 * linked one-on-one collections through updateOrInsert. Later changes go through updateUser,
 * updateOnlineStatus and updateOneOnOneChannel, which keep those collections in step and then
 * notify listeners. Group state is built in order: callers fill groupList, setMemberGroup derives
 * memberGroupList, and createChannelGroup turns it into Channel objects whose read times come from
 * the DatabaseHelper, so setDatabaseHelper must be called first.
 */
package com.syvetia.chat.model.users;

import android.util.Log;

import com.syvetia.chat.model.Channel;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.IChatUserDataChangeListener.UpdateResult;
import com.syvetia.chat.model.IChatUserDataChangeListener.UpdateType;
import com.syvetia.chat.view.activities.Main.DatabaseHelper;
import com.syvetia.chat.view.activities.Main.GroupChatModel.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUser {
    static String Tag = "go4Chat:AppUser";

    /**
     * The logged-in user; replaced with a new object on a successful authorize or revalidate load
     * and emptied in place by logOut.
     */
    private ChatUser userDetails;
    /**
     * loginWarning, daysToExpire and loginWarningMsg are set only by
     * loadExpirationRelatedInfoIfAny and stay null until then, a case isAllowedToSendMessages and
     * getLoginWarningMessage both handle.
     */
    private Integer loginWarning;
    private String loginWarningMsg;
    private Integer daysToExpire;
    private IUserStateStore userStateStore;
    /**
     * Other users keyed by uuid; this map holds the one object per user that notifyAllListeners
     * accepts, so updates are merged into these instances rather than replacing them.
     */
    private Map<String, ChatUser> chatUsers;
    /**
     * Index from established one-on-one channel name to user, kept in step with oneOnOneChats by
     * addUserToOneOnOneChat and removeUserFromOneOnOneChat.
     */
    private Map<String, ChatUser> chatUsersByOneOnOneChannel;
    private Set<ChatUser> oneOnOneChats;
    /**
     * Channel of the chat room marked special_channel "allonline"; empty when the last loaded
     * response had none.
     */
    private String allOnlineChannelName;
    /**
     * Keyed by a caller-chosen id, so registering again under the same id replaces the earlier
     * listener; ConcurrentHashMap lets listeners be added or removed while a notification loop
     * iterates the values.
     */
    private ConcurrentHashMap<String, IChatUserDataChangeListener> chatUserDataChangeListeners;
    /**
     * Must be set before createChannelGroup or createNewlyJoinedChannelGroup, which call it
     * without a null check.
     */
    private  DatabaseHelper databaseHelper = null;
    private List<Groups> groupList;
    /**
     * Group channel name mapped to a list holding that same name; only groups the user belongs to
     * appear.
     */
    private Map<String, ArrayList<String>> memberGroupList;
    private Map<String, Channel> groupChatChannel;
    private final String groupChatActivityListener = "GroupChatActivity";


    /**
     * Seeds userDetails from the login name and session id only; keys, uuid and the roster arrive
     * later through loadFromAuthorizeResponse or loadFromReValidateResponse.
     */
    public AppUser(String loginUserName, String usessionid, IUserStateStore userStateStore) {
        this.userStateStore = userStateStore;
        userDetails = new ChatUserWithUpdateRights(loginUserName, usessionid);
        chatUsers = new HashMap<>();
        chatUsersByOneOnOneChannel = new HashMap<>();
        oneOnOneChats = new HashSet<>();
        chatUserDataChangeListeners = new ConcurrentHashMap<>();
        groupList = new ArrayList<>();
        groupChatChannel = new HashMap<>();
        memberGroupList = new HashMap<>();

    }

    public String toString() {
        return "AppUser{" +
                "chatUserDataChangeListeners=" + chatUserDataChangeListeners +
                ", userDetails=" + userDetails +
                ", loginWarning=" + loginWarning +
                ", loginWarningMsg='" + loginWarningMsg + '\'' +
                ", daysToExpire=" + daysToExpire +
                ", userStateStore=" + userStateStore +
                ", chatUsers=" + chatUsers +
                ", chatUsersByOneOnOneChannel=" + chatUsersByOneOnOneChannel +
                ", oneOnOneChats=" + oneOnOneChats +
                ", allOnlineChannelName='" + allOnlineChannelName + '\'' +
                '}';
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;

    }

    /**
     * Adds an entry for each group in groupList whose getIsMember is true; entries are never
     * removed here, so a group left since an earlier call stays until logOut clears the map. An
     * exception is printed and swallowed, keeping the entries added before it.
     */
    public void setMemberGroup() {
        try {
            for (int i = 0; i < groupList.size(); i++) {
                Groups group = groupList.get(i);
                ArrayList<String> innerGroupList = new ArrayList<>();
                if (group.getIsMember()) {
                    innerGroupList.add(group.getChannel_name());
                    memberGroupList.put(group.getChannel_name(), innerGroupList);
                }

            }
            Log.i(Tag, "Group List: ," + memberGroupList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records membership of one group without touching groupList; its Channel exists only after
     * createNewlyJoinedChannelGroup or createChannelGroup runs.
     */
    public void joinMember(String groupName) {
        ArrayList<String> group = new ArrayList<>();
        group.add(groupName);
        memberGroupList.put(groupName, group);

    }

    /**
     * Creates the database read-time row for this user and group on first sight, then loads the
     * stored last read time into the new Channel; any Channel already under key is replaced along
     * with its message lists.
     */
    public void createNewlyJoinedChannelGroup(String key) {
        Channel groupChannel = new ChannelWithUpdateRights();
        groupChannel.setGroupChannelName(key);
        boolean isExist = databaseHelper.IsGroupExist(getUuid(), key);
        if (!isExist) {
            databaseHelper.createReadTimeEntry(getUuid(), key);
        }
        groupChannel.setReadMessagesTillTime(databaseHelper.getlastReadTime(getUuid(), key));
        groupChatChannel.put(key, groupChannel);
    }

    /**
     * Same steps as createNewlyJoinedChannelGroup for every key in memberGroupList, so each call
     * rebuilds all group Channels and drops messages held by the previous objects.
     */
    public void createChannelGroup() {
        for (Map.Entry<String, ArrayList<String>> entry : memberGroupList.entrySet()) {
            Channel groupChannel = new ChannelWithUpdateRights();
            groupChannel.setGroupChannelName(entry.getKey());
            boolean isExist = databaseHelper.IsGroupExist(getUuid(), entry.getKey());
            if (!isExist) {
                databaseHelper.createReadTimeEntry(getUuid(), entry.getKey());
            }
            groupChannel.setReadMessagesTillTime(databaseHelper.getlastReadTime(getUuid(), entry.getKey()));
            groupChatChannel.put(entry.getKey(), groupChannel);
        }
    }

    public void addChatUserDataChangeListener(String  id, IChatUserDataChangeListener listener) {
        chatUserDataChangeListeners.put(id, listener);
    }

    public void removeChatUserDataChangeListener(String  id) {
        chatUserDataChangeListeners.remove(id);
    }

    private void notifyAllListeners(UpdateType updateType, UpdateResult updateResult, ChatUser chatUser, ChatMessage chatMessage) {
        // Identity check, not equals: a parsed copy not yet merged, or a user already removed, is
        // rejected, so listeners only ever receive the roster's own object.
        if (findUser(chatUser.getUuid()) != chatUser) {
            Log.e(Tag, "Cannot notifyAllListeners. ChatUser Object is not in inventory: uuid:" + chatUser.getUuid());
            return;
        }

        for (IChatUserDataChangeListener listener : chatUserDataChangeListeners.values()) {
            listener.onChatUserContentChange(updateType, updateResult, chatUser, chatMessage);
        }
    }

    private void notifyGroupListeners(UpdateType updateType, UpdateResult updateResult, Channel groupChannel, ChatMessage chatMessage) {
        // Only the two listeners registered under these fixed ids receive group events; either may
        // be absent, and other registered listeners never see group changes.
        IChatUserDataChangeListener listener = chatUserDataChangeListeners.get("go4Chat:GroupChat");

        if (listener != null)
            listener.onGroupContentChange(updateType, updateResult, groupChannel, chatMessage);
        IChatUserDataChangeListener groupListener = chatUserDataChangeListeners.get("go4GroupChat:GroupFragment");
        if (groupListener != null)
            groupListener.onGroupContentChange(updateType, updateResult, groupChannel, chatMessage);
    }

    /**
     * Runs after the user has left the maps, so unlike notifyAllListeners there is no inventory
     * check.
     */
    private void notifyAllListenersOnRemoval(ChatUser chatUser) {
        for (IChatUserDataChangeListener listener : chatUserDataChangeListeners.values()) {
            listener.onChatUserRemoved(chatUser);
        }


    }

    public boolean loadFromReValidateResponse(JSONObject response) throws JSONException {
        return loadFromAuthorizeOrReValidate(response);
    }

    public boolean loadFromAuthorizeResponse(JSONObject response) throws JSONException {
        return loadFromAuthorizeOrReValidate(response);
    }

    /**
     * Accepts the new client_info only if it matches the current userDetails ignoring timestamps
     * and stats counts; on a match only the warning and expiry fields are refreshed, leaving
     * userDetails, the roster and the state store untouched. Returns false on a non-200 code,
     * success false, or a significant change; a missing code or success key throws JSONException.
     */
    public boolean compareAndUpdateFromReValidateResponse(JSONObject response) throws JSONException {
        if (response.getInt("code") == 200 && response.getBoolean("success")) {
            ChatUser newUserDetails = ChatUserWithUpdateRights.fromJson(response.getString("client_info"));
            if (ChatUserWithUpdateRights.compareIgnoreTimeStampsAndStatsCounts(userDetails, newUserDetails)) {
                loadExpirationRelatedInfoIfAny(response);
                Log.i(Tag, "Updating AppUser:  login: " + newUserDetails.login + " uuid: " + newUserDetails.uuid +
                        " sub_key: " + newUserDetails.subscribe_key + " pub_key: " + newUserDetails.publish_key +
                        " memberid: " + newUserDetails.memberid + " warning:" + loginWarning + " warning_msg:" + loginWarningMsg);
                return true;

            } else {
                Log.i(Tag, "New User data has changed significantly Cannot update");
                return false;
            }
        } else {//failure
            return false;
        }

    }

    /**
     * userDetails is replaced and saved before the roster is rebuilt, so getUuid and the other
     * getters reflect the new session from then on. A missing key throws JSONException, possibly
     * after userDetails was already replaced and saved.
     */
    private boolean loadFromAuthorizeOrReValidate(JSONObject response) throws JSONException {
        if (response.getInt("code") == 200 && response.getBoolean("success")) {
            userDetails = ChatUserWithUpdateRights.fromJson(response.getString("client_info"));
            loadExpirationRelatedInfoIfAny(response);
            Log.i(Tag, "Loaded AppUser:  login: " + userDetails.login + " uuid: " + userDetails.uuid +
                    " sub_key: " + userDetails.subscribe_key + " pub_key: " + userDetails.publish_key +
                    " memberid: " + userDetails.memberid + " warning:" + loginWarning + " warning_msg:" + loginWarningMsg);
            userStateStore.saveUserDetails(userDetails.login, userDetails.usessionid);

            JSONArray onlineUsersArray = response.getJSONObject("channels_joined").getJSONArray("one_on_one");

            // All three one-on-one collections are cleared together so chatUsers,
            // chatUsersByOneOnOneChannel and oneOnOneChats stay in step before being refilled.
            chatUsers.clear();
            chatUsersByOneOnOneChannel.clear();
            oneOnOneChats.clear();

            for (int i = 0; i < onlineUsersArray.length(); i++) {

                JSONObject user = onlineUsersArray.getJSONObject(i);
                // Every one-on-one user starts offline; online status changes only later through
                // updateOnlineStatus.
                user.put("online_status", "false");

                ChatUser newChatUser = ChatUserWithUpdateRights.fromJson(user.toString());
                // Listeners are not notified during the rebuild; after the clear each uuid is new,
                // unless the array repeats one, in which case the later entry is merged into the
                // earlier one.
                updateOrInsert(newChatUser);
            }

            JSONArray channelsArray = response.getJSONArray("chat_rooms");

            // Reset first so a response lacking the special room leaves it empty instead of stale;
            // if several rooms are marked, the last one wins.
            allOnlineChannelName = "";

            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channel = channelsArray.getJSONObject(i);

                if (channel.has("special_channel") && channel.getString("special_channel").equals("allonline"))
                    allOnlineChannelName = channel.getString("channel");
            }

            if (allOnlineChannelName.isEmpty()) {
                Log.e(Tag, "Could nor find all online channel name");
            }
            return true;

        } else //failure
            return false;
    }

    /**
     * Missing fields give 0, 0 and "", so a response without warning info clears any earlier
     * warning.
     */
    private void loadExpirationRelatedInfoIfAny(JSONObject response) {
        loginWarning = response.optInt("warning", 0);
        daysToExpire = response.optInt("days_to_expire", 0);
        loginWarningMsg = response.optString("msg", "");
    }


    /**
     * Returns an empty list on a failure code instead of throwing, but still throws JSONException
     * if code, success or client_info is missing.
     */
    public static ArrayList<ChatUser> getUserListFromResponse(JSONObject response) throws JSONException {
        ArrayList<ChatUser> usersList = new ArrayList<>();

        if (response.getInt("code") == 200 && response.getBoolean("success")) {
            JSONArray usersArray = response.getJSONArray("client_info");
            for (int i = 0; i < usersArray.length(); i++) {
                usersList.add(ChatUserWithUpdateRights.fromJson(usersArray.get(i).toString()));
            }
        }
        return usersList;
    }

    public static String getPresenceChannelName(String channelName) {
        // For example "room1" becomes "room1-pnpres".
        return channelName + "-pnpres";
    }


    public boolean isUserInSession() {
        // Both login and session id must be non-empty; the guarded getters below depend on this.
        return !userDetails.login.isEmpty() && !userDetails.usessionid.isEmpty();
    }

    public Set<ChatUser> getOneOnOneChats() {
        // Returns the live set, not a copy, and when there is no session it is cleared first,
        // which empties AppUser's own set while chatUsers is left as is.
        if (!isUserInSession()) {
            Log.e(Tag, "getOneOnOneChats: User is not logged in");
            oneOnOneChats.clear();
            return oneOnOneChats;
        }
        return oneOnOneChats;
    }

    public String getPublishkey() {
        // Like the other session-guarded getters, logs and returns "" when no session instead of
        // whatever userDetails still holds.
        if (!isUserInSession()) {
            Log.e(Tag, "getPublishkey: User is not logged in");
            return "";
        }

        return userDetails.publish_key;
    }

    public String getSubscribekey() {
        if (!isUserInSession()) {
            Log.e(Tag, "getSubscribekey: User is not logged in");
            return "";
        }

        return userDetails.subscribe_key;
    }

    public String getAuthkey() {
        if (!isUserInSession()) {
            Log.e(Tag, "getAuthkey: User is not logged in");
            return "";
        }

        return userDetails.auth_key;
    }

    public String getUuid() {
        if (!isUserInSession()) {
            Log.e(Tag, "getUuid: User is not logged in");
            return "";
        }

        return userDetails.uuid;
    }

    public String getPersonalGroup() {
        if (!isUserInSession()) {
            Log.e(Tag, "getPersonalGroup: User is not logged in");
            return "";
        }

        return userDetails.personal_group;
    }

    public String getAllOnlineChannelName() {
        if (!isUserInSession()) {
            Log.e(Tag, "getAllOnlineChannelName: User is not logged in");
            return "";
        }
        return allOnlineChannelName;
    }

    public String getLogin() {
        // Unguarded, unlike the key getters: returns userDetails.login even without a session.
        return userDetails.login;
    }

    public String getUsessionid() {
        return userDetails.usessionid;
    }

    public String getCompanyName() {
        return userDetails.compname;
    }

    public char getMembershipType() {
        return userDetails.membership_type;
    }

    public String getCountryName() {
        return userDetails.getCountryName();
    }

    public String getExports() {
        return userDetails.getExports();
    }

    public String getImports() {
        return userDetails.getImports();
    }

    public String getServices() {
        return userDetails.getServices();
    }

    public Boolean getUser_consent() {
        return userDetails.getUser_consent();
    }


    public boolean isAllowedToSendMessages() {
        // Blocks sending only when a warning is set and days_to_expire is zero or negative:
        // warning 1 with days 0 gives false, warning 1 with days 3 gives true, warning 0 with days
        // -5 gives true, and nulls before the first load give true.
        if (loginWarning != null && loginWarning > 0 && (daysToExpire != null && daysToExpire <= 0)) //expired
        {
            return false;
        } else
            return true;
    }

    public String getLoginWarningMessage() {
        // Null when no warning is set, including before the first load; may return "" when the
        // response had a warning but no msg.
        if (loginWarning != null && loginWarning > 0)
        {
            return loginWarningMsg;
        } else
            return null;
    }

    public String getMembershipTypeAsText() {
        if (!isUserInSession()) {
            Log.e(Tag, "getMembershipTypeAsText: User is not logged in");
            return "";
        }

        return userDetails.getMembershipTypeAsText();

    }

// ----------------------------------------------------------------------------------------------------------------------
    /* ChatUserDetails */
    // ----------------------------------------------------------------------------------------------------------------------

    public final Map<String, ChatUser> getChatUsersList() {

        // Returns the live map; changes made through it bypass the one-on-one indexes.
        return chatUsers;
    }

    public ChatUser findUser(String useruuid) {
        return chatUsers.get(useruuid);
    }

    public ChatUser findUserByOneOnOneChannel(String channel) {
        return chatUsersByOneOnOneChannel.get(channel);

    }

    /**
     * Matches on uuid with three outcomes: an unknown user is stored as given and indexed if its
     * channel name is non-empty; a match ignoring timestamps and stats counts returns NO_CHANGE
     * with nothing copied; otherwise the existing object is updated in place so references held
     * elsewhere stay valid. Every result carries the roster's object.
     */
    private UpdateResultReturn updateOrInsert(ChatUser newChatUser) {
        ChatUser existingChatUser;
        existingChatUser = chatUsers.get(newChatUser.getUuid());
        if (existingChatUser == null) // new chat user
        {
            chatUsers.put(newChatUser.uuid, newChatUser);
            String oneOnOneChannelName = newChatUser.getOneOnOneChannel().getEstablishedChatChannelName();
            if(!oneOnOneChannelName.isEmpty()) {
                addUserToOneOnOneChat(newChatUser, oneOnOneChannelName);

            }
            Log.d(Tag, " Added New User " + newChatUser.getLogin() + " uuid:" + newChatUser.getUuid() + " string:" + newChatUser.toString());
            return new UpdateResultReturn(UpdateResult.NEW_USER_INSERTED, newChatUser);
        } else {
            if (ChatUserWithUpdateRights.compareIgnoreTimeStampsAndStatsCounts(newChatUser, existingChatUser)) {
                return new UpdateResultReturn(UpdateResult.NO_CHANGE, existingChatUser);

            } else {
                // Index changes happen before updateChatUserDetailsFrom, while existingChatUser
                // still has its old channel name, which removeUserFromOneOnOneChat needs as the
                // map key.
                if (newChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty() && !existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty())
                    removeUserFromOneOnOneChat(existingChatUser);
                else if (existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty() && !newChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty())
                    addUserToOneOnOneChat(existingChatUser, newChatUser.getOneOnOneChannel().getEstablishedChatChannelName());
                ((ChatUserWithUpdateRights) existingChatUser).updateChatUserDetailsFrom(newChatUser);
                return new UpdateResultReturn(UpdateResult.UPDATED, existingChatUser);

            }
        }
    }

    private void addUserToOneOnOneChat(ChatUser newChatUser, String oneOnOneChannelName) {
        // put replaces any user already indexed under this channel name; the set ignores a
        // repeated add of the same user.
        this.chatUsersByOneOnOneChannel.put(oneOnOneChannelName, newChatUser);
        oneOnOneChats.add(newChatUser);
    }

    private void removeUserFromOneOnOneChat(ChatUser existingChatUser) {
        // Must run while the user's channel still carries the old name, since that name is the key
        // being removed.
        this.chatUsersByOneOnOneChannel.remove(existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName());
        oneOnOneChats.remove(existingChatUser);
    }

    public void removeUser(ChatUser oldUser) {
        ChatUser currentUser = chatUsers.get(oldUser.getUuid());
        // Unknown uuids return early, so listeners hear of a removal only once.
        if (currentUser == null)  // does not exist
            return;
        Log.i(Tag, "Removing User: " + oldUser.getUuid());
        chatUsers.remove(oldUser.getUuid());
        oneOnOneChats.remove(oldUser);
        chatUsersByOneOnOneChannel.remove(oldUser.getOneOnOneChannel().getEstablishedChatChannelName());

        notifyAllListenersOnRemoval(oldUser);
    }

    public UpdateResultReturn updateUser(UpdateType updateType, ChatUser newChatUser, boolean alwaysNotify) {
        UpdateResultReturn updateResultReturn = updateOrInsert(newChatUser);
        // alwaysNotify forces a notification even for NO_CHANGE; otherwise only inserts and real
        // updates notify. Listeners get the roster's object, not newChatUser.
        if (alwaysNotify || updateResultReturn.updateResult == UpdateResult.NEW_USER_INSERTED || updateResultReturn.updateResult == UpdateResult.UPDATED) {
            notifyAllListeners(updateType, updateResultReturn.updateResult, updateResultReturn.chatUser, null);

        }

        return updateResultReturn;

    }

    /**
     * Clears groups, roster and userDetails but keeps the listener map and database helper, so
     * registered listeners survive a logout. Stored credentials are blanked only when isOnline is
     * true; an offline logout leaves them saved.
     */
    public void logOut(boolean isOnline) {
        Log.i(Tag, "Logging Out User: " + userDetails.getLogin() + " uuid:" + userDetails.getUuid());
        groupList.clear();
        groupChatChannel.clear();
        memberGroupList.clear();
        ((ChatUserWithUpdateRights) userDetails).empty();
        chatUsers.clear();
        chatUsersByOneOnOneChannel.clear();
        oneOnOneChats.clear();
        if (isOnline) {

            userStateStore.saveUserDetails("", "");
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------
    /* ChatUserDetails */
    // ----------------------------------------------------------------------------------------------------------------------

    public UpdateResultReturn updateOnlineStatus(ChatUser chatUser, boolean isNowOnline) {
        // Proceeds only when the status actually flips; the flag is set on chatUser before
        // updateUser, and alwaysNotify true makes sure listeners hear the change even if
        // updateOrInsert then reports NO_CHANGE. The else branch returns whatever chatUsers holds
        // for that uuid, which may be null.
        if ((chatUser.isOnline() && !isNowOnline) || (!chatUser.isOnline() && isNowOnline)) {
            ((ChatUserWithUpdateRights) chatUser).setOnlineStatus(isNowOnline);

            return updateUser(UpdateType.ONLINE_STATUS_CHANGE, chatUser, true);
        } else
            return new UpdateResultReturn(UpdateResult.NO_CHANGE, chatUsers.get(chatUser.getUuid()));

    }

    public void updateNewMessageReceived(ChatUser chatUser, ChatMessage newmsg, UpdateType updateType) {
        // Dropped with an error log when chatUser is not the roster's instance.
        notifyAllListeners(updateType, UpdateResult.UPDATED, chatUser, newmsg);
    }

    public void updateNewMessageReceivedForGroup(Channel newChannel, ChatMessage newmsg, UpdateType updateType) {
        notifyGroupListeners(updateType, UpdateResult.UPDATED, newChannel, newmsg);

    }

    public void updateGroupMessageCount(String gName, long count) {
        // No-op when the group has no Channel yet; only the group fragment listener is told of the
        // new count.
        if (getGroupChatChannel().get(gName) != null) {
            getGroupChatChannel().get(gName).setUnreadMsgCount(count);
            IChatUserDataChangeListener groupListener = chatUserDataChangeListeners.get("go4GroupChat:GroupFragment");
            if (groupListener!= null){
                groupListener.onGroupContentChange(UpdateType.MESSAGE_COUNT_UPDATE,
                        UpdateResult.UPDATED, getGroupChatChannel().get(gName), null);
            }
        }
    }
    public void updateGroupList() {
        IChatUserDataChangeListener groupListener = chatUserDataChangeListeners.get("go4GroupChat:GroupFragment");
        if (groupListener!= null){
            groupListener.onGroupListChange();
        }
    }



    public void updateOneOnOneChannel(ChatUser existingChatUser, String newChannelName, boolean wasOnEntry, UpdateType updateType) {
        // Unindexes under the old name before setChannelName overwrites it, then reindexes under
        // the new established name if any: changing "a" to "b" removes key a and adds key b.
        // Listeners are notified in every case.
        if (!existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty())
            removeUserFromOneOnOneChat(existingChatUser);
        ((ChannelWithUpdateRights) existingChatUser.getOneOnOneChannel()).setChannelName(newChannelName, wasOnEntry);
        if (!existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName().isEmpty())
            addUserToOneOnOneChat(existingChatUser, existingChatUser.getOneOnOneChannel().getEstablishedChatChannelName());
        notifyAllListeners(updateType, UpdateResult.UPDATED, existingChatUser, null);

    }

    /**
     * Records what the server now holds; the local readMessagesTillTime is unchanged.
     */
    public void markReadMessagesTillTimeUpdatedOnServer(ChatUser chatUser, Long readMessagesTill) {
        ((ChannelWithUpdateRights) chatUser.getOneOnOneChannel()).markReadMessagesTillTimeUpdatedOnServer(readMessagesTill);

    }

    public int getTotalMessagesSent() {
        return userDetails.msg_sent_count;
    }

    public int incrementTotalMessagesSent() {
        // Pre-increment returns the new count, e.g. 4 becomes 5 and 5 is returned.
        return ++userDetails.msg_sent_count;

    }

    public void markTotalMessagesSentUpdatedOnServer(int msg_sent_count_last_updated_on_server) {
        // Pairs with hasTotalMessagesSentChangedSinceLastUpdate: count 5 with last 4 reports a
        // change; after marking 5 it reports none until the next increment.
        userDetails.msg_sent_count_last_updated_on_server = msg_sent_count_last_updated_on_server;
    }

    public boolean hasTotalMessagesSentChangedSinceLastUpdate() {
        return userDetails.msg_sent_count_last_updated_on_server != userDetails.msg_sent_count;
    }

// ----------------------------------------------------------------------------------------------------------------------

    public static class UpdateResultReturn {
        /**
         * Carries the outcome together with the roster's object, which callers should use instead
         * of the object they passed in.
         */
        public UpdateResult updateResult;
        public ChatUser chatUser;

        UpdateResultReturn(IChatUserDataChangeListener.UpdateResult result, ChatUser chatUser) {
            this.updateResult = result;
            this.chatUser = chatUser;
        }
    }

    public List<Groups> getGroupList() {
        // Live list that callers fill and setMemberGroup reads.
        return groupList;
    }

    public Map<String, Channel> getGroupChatChannel() {
        return groupChatChannel;
    }

    public  Map<String, ArrayList<String>> getMemberGroupList() {
        return memberGroupList;
    }


}
