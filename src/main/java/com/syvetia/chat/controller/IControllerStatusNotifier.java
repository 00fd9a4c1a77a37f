package com.syvetia.chat.controller;

// this is a way to allow a controller class that is operating in
// the background, to update the UI
// i.e. back to the main activity

public interface IControllerStatusNotifier {

    /**
     * Status kinds a background controller can report to the UI; only NETWORK_ERROR is sent by the
     * background tasks shown here.
     */
    enum AlertType{GETTING_ALL_ONLINE_USERS, GETTING_USER_DETAILS, GETTING_USER_DETAILS_DONE, GETTING_ALL_ONLINE_USERS_DONE, NETWORK_ERROR, GETTING_HISTORY_MESSAGES};
    void OnMessagingReconnectRequest();

    public void showStatusMessage(AlertType alertType, String msg);
    public void onUserLoggedOut(Boolean loggedOut);
}
