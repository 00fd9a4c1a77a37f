/*
 * Process-wide Application that builds the shared objects at start-up and hands them out through
 * getters: the AppUser restored from the last saved login and session id, the messaging service,
 * message controller, background tasks controller and font manager. It stores and reads the login
 * and session id in the private "userdetails" preferences, lazily creates one Volley request
 * queue, and routes logout to both the user and the messaging service.
 */
package com.syvetia.chat.model;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syvetia.chat.controller.BackgroundTasksController;
import com.syvetia.chat.controller.MessageController;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.IUserStateStore;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.MessagingService;
import com.syvetia.chat.view.utils.FontManager;

public class App extends Application implements IUserStateStore {


    private AppUser appUser;
    private MessagingService messagingService;
    private MessageController messageController;
    private BackgroundTasksController backgroundTasksController;
    private FontManager fontManager;
    private Boolean isInternetOn;

    private String authenticationApiBaseUrl;
    private String groupChatApiBaseUrl;

    private RequestQueue requestQueue;

    static String Tag="go4Chat:AppUser";

    /**
     * appUser must be created before BackgroundTasksController, whose constructor reads it through
     * getAppUser.
     */
    @Override public void onCreate() {
        super.onCreate();
        // The same private "userdetails" file holds the base URL, login and session id.
        SharedPreferences settings = getSharedPreferences("userdetails", MODE_PRIVATE);
        authenticationApiBaseUrl = settings.getString("authenticationApiBaseUrl", "https://www.chat-api.example/api/chat/"); /// <------- HARD CODED default
        // The group endpoints and the PubNub origin are read the same way; an empty origin keeps
        // the PubNub SDK's own.
        groupChatApiBaseUrl = settings.getString("groupChatApiBaseUrl", ChatAuthService.groupChatURL);

        // Empty strings when nothing has been saved yet.
        String lastUserLogin=settings.getString("login", "");
        String lastUserSessionId=settings.getString("usessionid", "");

        appUser = new AppUser(lastUserLogin,lastUserSessionId,this );
        messagingService = new MessagingService(appUser);
        messagingService.setOrigin(settings.getString("pubnubOrigin", ""));
        messageController = new MessageController(this,messagingService);

        backgroundTasksController = new BackgroundTasksController(this);

        fontManager = new FontManager(this.getApplicationContext());

        // Registered once here so activity lifecycle events for the whole process reach the
        // manager.
        registerActivityLifecycleCallbacks(new ApplicationLifecycleManager());

    }


    @Override
    public void saveUserDetails(String login, String sessionId){
        SharedPreferences settings = getSharedPreferences("userdetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing before writing also drops any stored authenticationApiBaseUrl, groupChatApiBaseUrl
        // and pubnubOrigin, so later launches fall back to the defaults.
        editor.clear();
        editor.putString("login", login);
        editor.putString("usessionid", sessionId);
        // commit writes synchronously; its success flag is not checked.
        editor.commit();
    }

    /**
     * Reads the preferences directly, so the value reflects the last save rather than the
     * in-memory AppUser.
     */
    public String getLastUserLogin(){
        SharedPreferences settings = getSharedPreferences("userdetails", MODE_PRIVATE);
        return settings.getString("login", "");
    }

    public String getLastUserSessionId(){
        SharedPreferences settings = getSharedPreferences("userdetails", MODE_PRIVATE);
        return settings.getString("usessionid", "");
    }

    public AppUser getAppUser(){
        return appUser;
    }

    public String getAuthenticationApiBaseUrl() {
        return authenticationApiBaseUrl;
    }

    public String getGroupChatApiBaseUrl() {
        return groupChatApiBaseUrl;
    }


    /**
     * Created on first use with the application context so it outlives any activity; all callers
     * share this one queue, which is what lets tag-based cancelAll work across requests.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public MessagingService getMessagingService(){
        return messagingService;
    }
    public MessageController getMessageController(){
        return messageController;
    }

    public BackgroundTasksController getBackgroundTasksController(){return backgroundTasksController;}
    public FontManager getFontManager(){  return fontManager; }

    /**
     * The force flag is passed through to AppUser, and the messaging service is stopped in both
     * cases.
     */
    public void logOut(boolean force){
        Log.i(Tag, "Logging out Current User:"+appUser.getUuid()+" login:"+appUser.getLogin());
        appUser.logOut(force);
        messagingService.stop(true);
    }

    public void setIsInternetOn(Boolean isInternetOn) {
        this.isInternetOn = isInternetOn;
    }
    /**
     * Returns null until setIsInternetOn has been called.
     */
    public Boolean getIsInternetOn() {
        return this.isInternetOn;
    }

    /**
     * The non-forced logout used by the error paths in the background controller.
     */
    public void logOut(){
        logOut(false);
    }
 }
