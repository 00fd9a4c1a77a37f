/*
 * Sends the chat app's account, user-info, chat-room, counter, consent and group calls to the
 * server as JSON POSTs through a Volley queue, and routes each reply to a receiver the caller
 * supplies. Each public builder fills a fresh JSONObject with credentials and its own fields, then
 * hands it to submitRequest. submitRequest picks the URL path and timeout from the request type,
 * adds the app version and queues the request under the caller's tag. networkResponseListner calls
 * a type-specific receiver method only when the body has code 200 and success true. Any other
 * body, a failure while handling the reply, or a Volley failure goes through processVolleyError,
 * which turns it into a numeric code, a category and a message.
 */
package com.syvetia.chat.service;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syvetia.chat.BuildConfig;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.AppUser;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All entry points are static, and each call builds its own request object and listeners, so
 * separate calls share only the log tag. The requestTAG set on every request lets the caller's
 * queue cancel a group of them by tag.
 */
public class ChatAuthService {

    /**
     * Log tag used by every Log call in this class, including those in the nested listeners.
     */
    private static String Tag="go4Chat:ChatAuthService";
    /**
     * Default base URL for the group endpoints, which App's groupChatApiBaseUrl setting can
     * replace. It ends in a slash because submitRequest appends the path directly, for example
     * "groups" becomes ".../api/chat/groups".
     */
    public final static String groupChatURL = "https://www.marketplace.example/api/chat/";


    /**
     * Re-checks an existing session using the login and session id passed as arguments, not those
     * held by appUser; appUser only travels on to the listeners. On success onValidationSuccess
     * gets the whole server reply. A server refusal whose body parses reaches the same receiver as
     * onValidationDenied through processVolleyError.
     */
    public static  void submitValidationRequest(String requestTAG,
                                                RequestQueue queue,
                                                String baseURL, AppUser appUser,
                                                String login, String usessionid,
                                                IChatAuthValidationResponseReceiver notificationReceiver
                                                ){


        // The type selects both the "revalidate" path in submitRequest and the branch in the
        // response listener, so it has to match the receiver interface passed in.
        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.REVALIDATE;

        // A fresh object for each call; it becomes the request body and is also the context object
        // the listeners and error callbacks later receive.
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",login);
            requestObject.put("usessionid",usessionid);
        } catch (Exception e) {
            String message = "Error creating request: Revalidate";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            // Code 901 marks a request that could not be built on the device. The receiver gets
            // the object as far as it was filled when put failed.
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject );

            // Returning here means nothing is queued and the error callback is the only
            // notification.
            return;
        }
        submitRequest(
                requestType,
                requestTAG,
                queue,baseURL,
                appUser,
                notificationReceiver,
                requestObject);


    }


    /**
     * Logs in with a login and password rather than a session id. The reply goes to the same
     * validation callbacks as revalidation, and the request type passed to onValidationSuccess
     * tells the two apart.
     */
    public static  void submitAuthorizeRequest(String requestTAG,
                                                RequestQueue queue,
                                                String baseURL, AppUser appUser,
                                                IChatAuthValidationResponseReceiver notificationReceiver,
                                                String login, String password




    ){


        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.ATUHORIZE;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",login);
            // The password travels in the POST body next to the login, sent to baseURL plus
            // "authorize".
            requestObject.put("password",password);
        } catch (Exception e) {
            String message = "Error creating request: Authorization";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }
        submitRequest(requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);


    }


    /**
     * Asks for details of the users listed in uuids, using appUser's own login and session. The
     * context argument is stored in the request so it can be returned with the reply and tell the
     * receiver why the lookup was made.
     */
    public static  void submitUserInfoRequest(String requestTAG,
                                                RequestQueue queue,
                                                String baseURL, AppUser appUser,
                                                 IChatAuthUserInfoResponseReceiver notificationReceiver,
                                                  IChatAuthUserInfoResponseReceiver.UserInfoRequestContext context,
                                                 JSONArray uuids){


        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.USERINFO;

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",appUser.getLogin());
            requestObject.put("usessionid",appUser.getUsessionid());
            requestObject.put("uuids",uuids);
            // The context is stored as the object itself, not as text. The listener later reads it
            // with get and casts it back, which works because it holds this same JSONObject
            // instance.
            requestObject.put("userInfoRequestContext",context);
        } catch (Exception e) {
            String message = "Error creating request: Userinfo";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }
        submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);


    }
    /**
     * Asks for a one-to-one channel with the user to_uuid at "authorize/one_on_one". On success
     * the receiver gets the channel name taken from the reply's one_on_one_chat_channel field.
     */
    public static  void submitOneOnOneChatRequest( String requestTAG , RequestQueue queue, String baseURL, AppUser appUser, IChatAuthChatRequestCompletion notificationReceiver, String to_uuid){

        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.ONE_ON_ONE_CHAT;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",appUser.getLogin());
            requestObject.put("usessionid",appUser.getUsessionid());
            requestObject.put("to_uuid",to_uuid);
        } catch (Exception e) {
            String message = "Error creating request: OneOnOneChat";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }

        ChatAuthService.submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);




    }


    /**
     * Records on the server when a channel was last read. onTimeStampUpdated receives the channel
     * and time read back from this request object rather than from the reply, so the server does
     * not need to echo them.
     */
    public static  void submitUpdateChannelTimestamps( String requestTAG , RequestQueue queue, String baseURL, AppUser appUser, IChatAuthTimeStampAndCountsUpdateResponseReceiver notificationReceiver, String channel, Long last_read_time){

        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.UPDATE_TIMESTAMPS;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",appUser.getLogin());
            requestObject.put("usessionid",appUser.getUsessionid());
            requestObject.put("last_read_time", last_read_time);
            requestObject.put("channel",channel);
        } catch (Exception e) {
            String message = "Error creating request: OneOnOneChat";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }
        ChatAuthService.submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);



    }

    /**
     * Reports the user's sent-message count to "chat_user/update/msg_counts". As with timestamps,
     * onMsgSentCountUpdated gets the count read back from this request.
     */
    public static  void submitUpdateMsgSentCount( String requestTAG , RequestQueue queue, String baseURL, AppUser appUser, IChatAuthTimeStampAndCountsUpdateResponseReceiver notificationReceiver, int msg_sent_count){

        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.UPDATE_MSG_SENT_COUNT;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",appUser.getLogin());
            requestObject.put("usessionid",appUser.getUsessionid());
            requestObject.put("msg_sent_count", msg_sent_count);

        } catch (Exception e) {
            String message = "Error creating request: OneOnOneChat";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }
        ChatAuthService.submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);



    }

    /**
     * Asks the server to remove the named chat room through "chatroom/remove". On success the
     * receiver gets the chat_room value from the reply, not the argument.
     */
    public static  void submitChatRemoveRequest( String requestTAG , RequestQueue queue, String baseURL, AppUser appUser, IChatAuthChatRequestCompletion notificationReceiver, String chat_room){

        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.CHATROOM_REMOVE;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",appUser.getLogin());
            requestObject.put("usessionid",appUser.getUsessionid());
            requestObject.put("chat_room",chat_room);
        } catch (Exception e) {
            String message = "Error creating request: OneOnOneChat";
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }

        ChatAuthService.submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);



    }
    /**
     * Records whether the user gave consent, with login and usessionid taken from the arguments. A
     * build failure here goes to onUserConsentServerError with code 901. A server error whose body
     * parses also goes there, via processVolleyError. Connection, timeout and unparsable failures
     * still arrive through onChatAuthRequestError.
     */
    public static  void submitUserConsent( String requestTAG , RequestQueue queue, String baseURL, AppUser appUser,
                                           String login, String usessionid, Boolean user_consent, IChatUserConsentResponseReceiver notificationReceiver){

        IChatAuthResponseReceiver.RequestType requestType = IChatAuthResponseReceiver.RequestType.USER_CONSENT;
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login",login);
            requestObject.put("usessionid",usessionid);
            requestObject.put("user_consent",user_consent);
        } catch (Exception e) {
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onUserConsentServerError(
                    901
                    , "Error creating request: Submit User Consent");
                    


            return;
        }
        submitRequest(
                requestType,
                requestTAG,
                queue,
                baseURL,
                appUser,
                notificationReceiver,
                requestObject);

    }
    /**
     * Shared sender for every builder in this class. It appends a path chosen by requestType
     * directly to baseURL, so the base must end with a slash: a base ending "/chat/" with USERINFO
     * gives ".../chat/userinfo". The body also gains versionCode and versionName from BuildConfig.
     */
    public static void submitRequest(IChatAuthResponseReceiver.RequestType requestType,
                                     String requestTAG,
                                     RequestQueue queue,
                                     String baseURL,
                                     AppUser appUser,
                                     IChatAuthResponseReceiver notificationReceiver,
                                     JSONObject requestObject){

        // Starts as the bare base, so a type missing from the chain below is posted to baseURL
        // itself with no path.
        String requestURL = baseURL;
        // Ten seconds for every type except GET_GROUP_LIST, which raises it to 60 below.
        int requestTimeOutSeconds = 10;
        if(requestType == IChatAuthResponseReceiver.RequestType.REVALIDATE){

            requestURL = baseURL + "revalidate";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.ATUHORIZE){

            requestURL = baseURL + "authorize";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.USERINFO){

            requestURL = baseURL + "userinfo";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.ONE_ON_ONE_CHAT){

            requestURL = baseURL + "authorize/one_on_one";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.CHATROOM_REMOVE){

            requestURL = baseURL + "chatroom/remove";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.UPDATE_TIMESTAMPS){

            requestURL = baseURL + "channel/update/timestamps";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.UPDATE_MSG_SENT_COUNT){

            requestURL = baseURL + "chat_user/update/msg_counts";
        }else if(requestType == IChatAuthResponseReceiver.RequestType.ERROR_LOGGING){

            // ERROR_LOGGING has a path here but no branch in the response listener, so a
            // successful reply for it calls no receiver method.
            requestURL = baseURL + "log/error";
        }
        else if(requestType == IChatAuthResponseReceiver.RequestType.USER_CONSENT){

            requestURL = baseURL + "record/user/consent";
        }
        else if(requestType == IChatAuthResponseReceiver.RequestType.GET_GROUP_LIST){
            requestURL = baseURL + "groups";
            // Group lists get a longer first attempt: 60 converts to 60 000 ms in the retry policy
            // below.
            requestTimeOutSeconds= 60;
        }
        else if(requestType == IChatAuthResponseReceiver.RequestType.JOIN_GROUP_MEMBER){
            requestURL = baseURL + "group/adduser";
        }
        else if(requestType == IChatAuthResponseReceiver.RequestType.DELETE_GROUP_MEMBER){
            requestURL = baseURL + "group/removeuser";
        }
        else if (requestType == IChatAuthResponseReceiver.RequestType.GET_GROUP_MEMBERS){
            requestURL = baseURL + "group/participants";
        }


        try {
            // Added after the caller has filled the object and before the request is built,
            // because JsonObjectRequest takes the body text from the object when it is
            // constructed. Keys put afterwards would not be sent.
            requestObject.put("versionCode", BuildConfig.VERSION_CODE);
            requestObject.put("versionName", BuildConfig.VERSION_NAME);
        } catch (Exception e) {
            String message = "Error creating request: " + requestURL;
            Log.e(Tag,"ERROR: "+ e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }

        Log.i(Tag, "submitRequest: " + requestURL);

        // Both listeners get the same appUser, receiver, type and request object, so success and
        // failure handling can refer back to what was sent.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestURL, requestObject,new networkResponseListner(appUser, notificationReceiver, requestType, requestObject), new networkErrorResponseListner(appUser, notificationReceiver, requestType, requestObject));
        // The timeout is converted to milliseconds, so 10 becomes 10 000. Retries follow Volley's
        // default count. A backoff multiplier of 1 adds the current timeout to itself on each
        // retry, so a 10 000 ms attempt is retried with 20 000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(requestTimeOutSeconds),DefaultRetryPolicy.DEFAULT_MAX_RETRIES,1));
        // Lets the caller cancel this request through the queue by the same tag.
        request.setTag(requestTAG);
        queue.add(request);
    }



    /**
     * Success listener, created once per request. Volley calls it when the HTTP call succeeds and
     * the body parses as JSON, so it still checks the server's own code and success fields. Only
     * code 200 with success true counts as success; any other reply is passed to
     * processVolleyError like a transport failure.
     */
    static class networkResponseListner implements Response.Listener<JSONObject>{
        /**
         * The fields are set once in the constructor from submitRequest's arguments and read when
         * the reply arrives.
         */
        IChatAuthResponseReceiver notificationReceiver=null;
        IChatAuthResponseReceiver.RequestType requestType=null;
        JSONObject requestJsonObject=null;
        AppUser appUser=null;

        networkResponseListner(AppUser appUser, IChatAuthResponseReceiver notificationReceiver, IChatAuthResponseReceiver.RequestType requestType, JSONObject requestJsonObject){
            this.appUser=appUser;
            this.notificationReceiver=notificationReceiver;
            this.requestType=requestType;
            this.requestJsonObject=requestJsonObject;

        }

        public  void onResponse(JSONObject response) {
            try {

                // getInt throws if code is missing or cannot be read as a number. The catch below
                // then reports the failure, so such a reply never counts as success.
                int respCode = response.getInt("code");
                // success is read only when code is 200. A 200 reply without a success field
                // throws and is reported as an error.
                if ((respCode == 200) && response.getBoolean("success")) {//NOTE first level success check
                    // NOTE next level
                    if(requestType ==IChatAuthResponseReceiver.RequestType.REVALIDATE){
                        //NOTE:SUCCESS

                        if(notificationReceiver instanceof IChatAuthValidationResponseReceiver) {
                            IChatAuthValidationResponseReceiver validationResponseReceiver = (IChatAuthValidationResponseReceiver) notificationReceiver;
                            // The whole reply object is passed on; reading session or user fields
                            // from it is left to the receiver.
                            validationResponseReceiver.onValidationSuccess(requestType, response);
                        }
                        else{
                            // A receiver of the wrong type is only logged. No callback runs, so
                            // the caller hears nothing about this reply.
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                        }


                    }
                    else if(requestType ==IChatAuthResponseReceiver.RequestType.ATUHORIZE){
                        //NOTE:SUCCESS
                        if(notificationReceiver instanceof IChatAuthValidationResponseReceiver) {
                            IChatAuthValidationResponseReceiver validationResponseReceiver = (IChatAuthValidationResponseReceiver) notificationReceiver;
                            validationResponseReceiver.onValidationSuccess(requestType, response);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                        }


                    }
                    else if (requestType ==IChatAuthResponseReceiver.RequestType.USERINFO){

                        // Read from the request, not the reply: this is the context object stored
                        // by submitUserInfoRequest.
                        IChatAuthUserInfoResponseReceiver.UserInfoRequestContext userInfoRequestContext = (IChatAuthUserInfoResponseReceiver.UserInfoRequestContext)requestJsonObject.get("userInfoRequestContext");
                        if(notificationReceiver instanceof IChatAuthUserInfoResponseReceiver) {
                            IChatAuthUserInfoResponseReceiver userResponseReceiver = (IChatAuthUserInfoResponseReceiver) notificationReceiver;
                            userResponseReceiver.onUserInfoRequestCompletion(response, userInfoRequestContext);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthUserInfoResponseReceiver");
                        }

                    }
                    else if (requestType == IChatAuthResponseReceiver.RequestType.ONE_ON_ONE_CHAT) {



                        // getString throws if the reply lacks this field. The case then goes to
                        // the catch and on to the error callback instead of the completion.
                        String one_on_one_chat_channel = response.getString("one_on_one_chat_channel");
                        if(notificationReceiver instanceof IChatAuthChatRequestCompletion) {
                            IChatAuthChatRequestCompletion chatRequestCompletion = (IChatAuthChatRequestCompletion) notificationReceiver;
                            chatRequestCompletion.onOneOnOneChatRequestCompletion(one_on_one_chat_channel);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthChatRequestCompletion");
                        }
                    }
                    else if (requestType == IChatAuthResponseReceiver.RequestType.CHATROOM_REMOVE) {



                        String chat_room = response.getString("chat_room");
                        if(notificationReceiver instanceof IChatAuthChatRequestCompletion) {
                            IChatAuthChatRequestCompletion chatRequestCompletion = (IChatAuthChatRequestCompletion) notificationReceiver;
                            chatRequestCompletion.onChatRoomRemoveRequestComplete(chat_room);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthUserInfoResponseReceiver");
                        }
                    }
                    else if(requestType ==IChatAuthResponseReceiver.RequestType.UPDATE_TIMESTAMPS){


                        // Both values come from the request this listener was built with, not from
                        // the reply.
                        String channel = requestJsonObject.getString("channel");
                        Long last_read_time = requestJsonObject.getLong("last_read_time");

                        if(notificationReceiver instanceof IChatAuthTimeStampAndCountsUpdateResponseReceiver) {
                            IChatAuthTimeStampAndCountsUpdateResponseReceiver timeStampUpdateReceiver = (IChatAuthTimeStampAndCountsUpdateResponseReceiver) notificationReceiver;
                            timeStampUpdateReceiver.onTimeStampUpdated(channel, last_read_time);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthTimeStampAndCountsUpdateResponseReceiver");
                        }

                    }
                    else if(requestType ==IChatAuthResponseReceiver.RequestType.UPDATE_MSG_SENT_COUNT){


                        int msg_sent_count = requestJsonObject.getInt("msg_sent_count");

                        if(notificationReceiver instanceof IChatAuthTimeStampAndCountsUpdateResponseReceiver) {
                            IChatAuthTimeStampAndCountsUpdateResponseReceiver timeStampUpdateReceiver = (IChatAuthTimeStampAndCountsUpdateResponseReceiver) notificationReceiver;
                            timeStampUpdateReceiver.onMsgSentCountUpdated(msg_sent_count);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthTimeStampAndCountsUpdateResponseReceiver");
                        }

                    }
                    else if(requestType ==IChatAuthResponseReceiver.RequestType.USER_CONSENT){

                        if(notificationReceiver instanceof IChatUserConsentResponseReceiver) {
                            IChatUserConsentResponseReceiver userConsentResponseReceiver = (IChatUserConsentResponseReceiver) notificationReceiver;

                            // No reply data is passed; the callback only signals that the server
                            // accepted the consent record.
                            userConsentResponseReceiver.onUserConsentSuccess();
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatUserConsentResponseReceiver");
                        }


                    }
                     else if(requestType == IChatAuthResponseReceiver.RequestType.GET_GROUP_LIST){

                         if(notificationReceiver instanceof IChatAuthResponseReceiver) {
                             IGroupChatRequestCompletion groupChatRequestCompletion = (IGroupChatRequestCompletion) notificationReceiver;
                             // The group list is handed over as the reply's JSON text from
                             // String.valueOf, leaving parsing to the receiver.
                             groupChatRequestCompletion.getGroupListCompletion(String.valueOf(response));
                         }
                         else{
                             Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                         }
                    }

                    else if(requestType == IChatAuthResponseReceiver.RequestType.JOIN_GROUP_MEMBER){

                        if (notificationReceiver instanceof IChatAuthResponseReceiver) {
                            IGroupChatRequestCompletion groupChatRequestCompletion = (IGroupChatRequestCompletion) notificationReceiver;
                            // True is passed only on this success path; a failed join reaches the
                            // receiver through processVolleyError instead.
                            groupChatRequestCompletion.joinGroupMemberCompletion(true);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                        }

                    }
                    
                    else if(requestType == IChatAuthResponseReceiver.RequestType.DELETE_GROUP_MEMBER){

                        if (notificationReceiver instanceof IChatAuthResponseReceiver) {
                            IGroupChatRequestCompletion groupChatRequestCompletion = (IGroupChatRequestCompletion) notificationReceiver;
                            // As with joining, a failed removal never calls this completion and
                            // arrives through processVolleyError.
                            groupChatRequestCompletion.deleteGroupMemberCompletion(true);
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                        }

                    }
                    
                    else if(requestType==IChatAuthResponseReceiver.RequestType.GET_GROUP_MEMBERS){

                        if (notificationReceiver instanceof IChatAuthResponseReceiver) {
                            IGroupChatRequestCompletion groupChatRequestCompletion = (IGroupChatRequestCompletion) notificationReceiver;
                            // The member list is passed as the reply's JSON text, like the group
                            // list.
                            groupChatRequestCompletion.getGroupMemberInfoCompletion(String.valueOf(response));
                        }
                        else{
                            Log.e(Tag, "notificationReceiver is not of type IChatAuthValidationResponseReceiver");
                        }

                    }

                } else {
                    //NOTE: Status Error. process ordinarily
                    if((requestType!=null)&&(requestJsonObject!=null)&&(notificationReceiver!=null)) {
                        // The failed reply's own text becomes the data of a NetworkResponse, so
                        // processVolleyError reads its msg and code as it would an HTTP error
                        // body. For example, a body with code 403, success false and msg "denied"
                        // reaches a validation receiver as onValidationDenied(403, "denied").
                        VolleyError volleyError = new VolleyError(new NetworkResponse(response.toString().getBytes()));
                        processVolleyError(appUser, notificationReceiver, volleyError, requestType, requestJsonObject);
                    }



                }


            } catch (Exception e) {
                // Any exception while reading or dispatching the reply ends here, including a
                // missing field or a callback that throws. It becomes a VolleyError with only a
                // message, so processVolleyError has no body to parse. It then falls through its
                // class checks to the AuthServerError category with code 9999.
                String message = "Error processing server response:" + e.getMessage();
                Log.e(Tag,"ERROR: "+ e.getMessage());
                Log.e(Tag,"Exception: "+ Log.getStackTraceString(e));
                if ((requestType != null) && (requestJsonObject != null)) {
                    VolleyError volleyError = new VolleyError(message);
                    processVolleyError(appUser,notificationReceiver, volleyError, requestType, requestJsonObject);
                }
            }
        }
    }

    /**
     * Failure listener, created once per request. Volley calls it for failures such as no
     * connection, timeouts and non-2xx HTTP replies, and it passes the error on unchanged together
     * with the stored request context.
     */
    static class networkErrorResponseListner implements  Response.ErrorListener{

        IChatAuthResponseReceiver notificationReceiver=null;
        IChatAuthResponseReceiver.RequestType requestType=null;
        JSONObject requestJsonObject=null;
        AppUser appUser=null;

        networkErrorResponseListner(AppUser appUser, IChatAuthResponseReceiver notificationReceiver, IChatAuthResponseReceiver.RequestType requestType, JSONObject requestJsonObject){

            this.appUser=appUser;
            this.notificationReceiver=notificationReceiver;
            this.requestType=requestType;
            this.requestJsonObject=requestJsonObject;

        }


        public void onErrorResponse(VolleyError error) {
            processVolleyError(appUser,notificationReceiver, error, requestType, requestJsonObject);
        }
    }
    /**
     * Turns any failure into a code, a category and a message for the receiver. A failure carrying
     * body data is parsed as JSON for msg and code; when both are present the receiver is called
     * at once and the method returns. Otherwise the error's class picks a fixed code from 9041 to
     * 9045. An unmatched error keeps 9999 and the AuthServerError category.
     */
    private static void processVolleyError(AppUser appUser,
                                           IChatAuthResponseReceiver notificationReceiver,
                                           VolleyError error,
                                           IChatAuthResponseReceiver.RequestType requestType,
                                           JSONObject requestJsonObject){



        // These defaults survive when no later branch applies, as for the plain message-only
        // VolleyError built by the response listener.
        IChatAuthResponseReceiver.ErrorCategory errorCategory = IChatAuthResponseReceiver.ErrorCategory.AuthServerError;
        String message = "Server response error. " + error.toString();
        int responseCode=9999;// NOTE: default value, overridden below

        if (error.networkResponse != null && error.networkResponse.data != null) {

            // Decoded with the platform default charset.
            String jsonError = new String(error.networkResponse.data);

            try {
                JSONObject obj = new JSONObject(jsonError);
                // msg is read before code. A body lacking msg throws before responseCode is set,
                // so the code stays 9999. A body with msg but no code sets message and then
                // throws, and the catch replaces that message as well.
                message = obj.getString("msg");
                responseCode = obj.getInt("code");

                // Routing order: a consent failure goes to the consent receiver first. Any
                // validation receiver then gets onValidationDenied, whatever the request type. All
                // other receivers get the generic error callback with the server's code and the
                // AuthServerError category.
                if(requestType ==IChatAuthResponseReceiver.RequestType.USER_CONSENT && notificationReceiver instanceof IChatUserConsentResponseReceiver) {
                    IChatUserConsentResponseReceiver userConsentResponseReceiver = (IChatUserConsentResponseReceiver) notificationReceiver;
                    userConsentResponseReceiver.onUserConsentServerError(responseCode,message);
                }
                else if(notificationReceiver instanceof IChatAuthValidationResponseReceiver) {
                    IChatAuthValidationResponseReceiver validationResponseReceiver = (IChatAuthValidationResponseReceiver) notificationReceiver;
                    validationResponseReceiver.onValidationDenied(responseCode, message);
                }
                else{
                    notificationReceiver.onChatAuthRequestError(
                            responseCode
                            , errorCategory
                            , message
                            , requestType
                            , requestJsonObject);

                }


                // Returning here skips the class checks and the final callback, so the receiver is
                // notified once.
                return;
            } catch (JSONException e1) {
                // The else-if chain below is skipped because this branch was entered. An unusable
                // body therefore ends in the final callback with InternalApplicationError, and
                // with 9999 unless code had already been read.
                errorCategory = IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError;
                message = "Error processing server response. Please retry after some time. If the problem still exists please visit  marketplace.example and contact customer support. ";
                Log.e(Tag,"ERROR: Error processing server response. Please retry after some time. If the problem still exists please visit  marketplace.example and contact customer support.  server:" + jsonError);
                Log.e(Tag,"Exception: "+ Log.getStackTraceString(e1));

            }

        } else if (error instanceof NoConnectionError){
            // NoConnectionError is tested before NetworkError because in Volley it is a subclass
            // of NetworkError; in the reverse order a lost connection would be reported as 9042.
            errorCategory = IChatAuthResponseReceiver.ErrorCategory.NoConnectionError;
            message = "Could not connect to server. Please check your internet connection";
            responseCode = 9041;

        }else if (error instanceof NetworkError) {
            errorCategory = IChatAuthResponseReceiver.ErrorCategory.NetworkError;
            message = "Server response error. " + error.toString();
            responseCode = 9042;

        } else if (error instanceof AuthFailureError) {
            errorCategory = IChatAuthResponseReceiver.ErrorCategory.AuthFailureError;
            message = "Authentication Failure. Please check your login and password";
            responseCode = 9043;

        } else if (error instanceof TimeoutError) {
            errorCategory = IChatAuthResponseReceiver.ErrorCategory.TimeoutError;
            message = "Connection TimeOut. Please check your internet connection.";
            responseCode = 9044;

        } else if (error instanceof ServerError) {
            // Reached only when a ServerError carries no body data, since one with data is handled
            // by the parsing branch above.
            errorCategory = IChatAuthResponseReceiver.ErrorCategory.AuthServerError;
            Log.e(Tag,"ERROR: Server could not process this request. Please retry after some time. If the problem still exists please visit  marketplace.example and contact customer support.  volley Error:" + error.toString());
            message = "Server could not process this request. Please retry after some time. If the problem still exists please visit  marketplace.example and contact customer support. ";
            responseCode = 9045;

        }


        // Common exit for every path that did not return early. Unlike the parsed-body branch, it
        // always uses the generic callback, even for consent and validation receivers.
        notificationReceiver.onChatAuthRequestError(
                responseCode
                , errorCategory
                , message
                , requestType
                , requestJsonObject);

    }


    /**
     * The group endpoints use App's group base URL rather than the chat API one. The caller
     * supplies the request type, which must be GET_GROUP_LIST for the 60 s timeout and the
     * group-list completion to apply.
     */
    public static void getGroupList(IChatAuthResponseReceiver.RequestType requestType,
                                            String requestTAG,
                                            RequestQueue queue,
                                            App app,
                                            IChatAuthResponseReceiver notificationReceiver) {

        JSONObject requestObject = new JSONObject();
        try {
            // Credentials come from the App's current user rather than from separate arguments.
            requestObject.put("login", app.getAppUser().getLogin());
            requestObject.put("usessionid", app.getAppUser().getUsessionid());

        } catch (Exception e) {
            String message = "Error creating request: get group list";
            Log.e(Tag, "ERROR: " + e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }

        // The path from submitRequest is appended to the group base: a base ending "/api/chat/"
        // with GET_GROUP_LIST gives ".../api/chat/groups".
        submitRequest(requestType,
                requestTAG,
                queue,
                app.getGroupChatApiBaseUrl(),
                app.getAppUser(),
                notificationReceiver,
                requestObject);

    }


    /**
     * Adds the App's user to the named group through "group/adduser" on the group base URL.
     * requestType has to be JOIN_GROUP_MEMBER to get that path and the
     * joinGroupMemberCompletion(true) call on success. The catch handles only JSONException, so
     * other exceptions while building propagate to the caller.
     */
    public static void joinGroupMember(IChatAuthResponseReceiver.RequestType requestType,
                                       String requestTAG,
                                       RequestQueue queue,
                                       App app,
                                       IChatAuthResponseReceiver notificationReceiver, String groupName){

        Log.i(Tag,"Req for joinGroupMember group rest api"+groupName);
        JSONObject requestObject = new JSONObject();
        try {
                requestObject.put("login",app.getAppUser().getLogin());
                requestObject.put("usessionid",app.getAppUser().getUsessionid());
                requestObject.put("groupName" ,groupName);
        } catch (JSONException e) {
            String message = "Error creating request: to join group";
            Log.e(Tag, "ERROR: " + e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError,
                    message,
                    requestType,
                    requestObject);

            return;
        }

        submitRequest(requestType,
                requestTAG,
                queue,
                app.getGroupChatApiBaseUrl(),
                app.getAppUser(),
                notificationReceiver,
                requestObject);
    }


    /**
     * Removes the App's user from the named group through "group/removeuser". requestType has to
     * be DELETE_GROUP_MEMBER for that path and for deleteGroupMemberCompletion(true) on success.
     * As in joinGroupMember, only a JSONException while building is reported to the receiver.
     */
    public static void deleteGroupMember(IChatAuthResponseReceiver.RequestType requestType,
                                         String requestTAG,
                                         RequestQueue queue,
                                         App app,
                                         IChatAuthResponseReceiver notificationReceiver,
                                         String groupName) {

        Log.i(Tag,"Req for deleteGroupMember rest api"+groupName);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login", app.getAppUser().getLogin());
            requestObject.put("usessionid", app.getAppUser().getUsessionid());
            requestObject.put("groupName",groupName);
        } catch (JSONException e) {
            String message = "Error creating request: to delete group member";
            Log.e(Tag, "ERROR: " + e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }
        submitRequest(requestType,
                requestTAG,
                queue,
                app.getGroupChatApiBaseUrl(),
                app.getAppUser(),
                notificationReceiver,
                requestObject);
    }

    /**
     * Sends channelName, not a group name, to "group/participants" on the group base URL. With
     * GET_GROUP_MEMBERS as the type, the receiver's getGroupMemberInfoCompletion gets the reply as
     * JSON text.
     */
    public static void getGroupMemberInfo(IChatAuthResponseReceiver.RequestType requestType,
                                          String requestTAG,
                                          RequestQueue queue,
                                          App app,
                                          IChatAuthResponseReceiver notificationReceiver,
                                          String channelName
    ){

        Log.i(Tag,"Request to get the groupMembers rest api"+channelName);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("login", app.getAppUser().getLogin());
            requestObject.put("usessionid", app.getAppUser().getUsessionid());
            requestObject.put("channelName",channelName);
        } catch (JSONException e) {

            String message = "Error creating request: to get group member";
            Log.e(Tag, "ERROR: " + e.getMessage());
            notificationReceiver.onChatAuthRequestError(
                    901
                    ,
                    IChatAuthResponseReceiver.ErrorCategory.InternalApplicationError
                    , message
                    , requestType
                    , requestObject);

            return;
        }

       // Shares submitRequest with the chat calls, so this request also carries the version fields
       // and the default 10-second timeout.
       submitRequest(requestType,
                requestTAG,
                queue,
                app.getGroupChatApiBaseUrl(),
                app.getAppUser(),
                notificationReceiver,
                requestObject);

    }


}
