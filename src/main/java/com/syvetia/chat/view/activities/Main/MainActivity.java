/*
 * Hosts the four-tab main screen and drives the messaging lifecycle around it. onCreate builds the
 * tabs and registers this activity as status notifier for the app's message and background-task
 * controllers. Messaging and background tasks start only when the online-users fragment reports
 * itself ready through onComplete. onResume and onPause register and unregister a network-change
 * receiver and a local receiver for new push instance tokens. Connectivity loss, reconnect
 * requests and logout all stop queued requests and controllers, and logout then routes to a login
 * or startup screen.
 */
package com.syvetia.chat.view.activities.Main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetia.chat.R;
import com.syvetia.chat.controller.IControllerStatusNotifier;
import com.syvetia.chat.model.App;
import com.syvetia.chat.service.MyFirebaseInstanceIDService;
import com.syvetia.chat.service.NetworkChangeReceiver;
import com.syvetia.chat.view.activities.Login.LoginExistingUserActivity;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.utils.CustomViewPager;
import com.syvetia.chat.view.utils.KeyboardManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity  extends AppCompatActivity implements IControllerStatusNotifier, OnlineNowFragment.OnCompleteListener, RecentChatsFragment.ContentChangeListner {

    /**
     * Tag put on requests in the app's queue; onDestroy, onUserLoggedOut and onConnectivityChange
     * cancel every queued request carrying it.
     */
    private static final String RequestTAG = "MainActivity/Requests";
    private static final String Tag = "go4Chat:MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    NetworkChangeReceiver networkBroadcastReceiver;
    /**
     * True for two seconds after a back press; a second press in that window sends the app to the
     * home screen.
     */
    Boolean doubleBackToExitPressedOnce;
    Boolean isActivityActive;
    /**
     * Guards the local token receiver against double registration; set by registerReceiver and
     * cleared in onPause.
     */
    boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    App app;
    TableRow errorRow;
    private TabLayout tabLayout = null;
    private CustomViewPager viewPager = null;
    private View linkViewHelp = null;
    private Context context = null;
    /**
     * Count bubble inside the chats tab's custom view, found at the end of tabSetup and written by
     * onUpdateUnreadCount.
     */
    private TextView unReadChatsBadge;
    /**
     * Set only through onComplete and cleared on logout, so status messages before the fragment is
     * ready or after logout are not forwarded to it.
     */
    OnlineNowFragment onlineNowFragment;
    GroupFragment groupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setupUI must follow setContentView because it looks up the tab layout and pager in the
        // inflated layout, and it sets context, which tab styling reads.
        setupUI(findViewById(R.id.activity_main));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString("AppOpened", "Successful");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
        app = (App) this.getApplication();

        errorRow = findViewById(R.id.errorRow);
        isActivityActive = true;
        App application = (App) this.getApplication();
        // Start out assuming a connection; onConnectivityChange(false) clears this flag, and
        // onResume rechecks the network only while it is false.
        application.setIsInternetOn(true);
        // These calls make this activity the target of the controllers' status callbacks such as
        // showStatusMessage.
        application.getMessageController().setStatusUpdateNotifier(this);
        application.getBackgroundTasksController().setStatusUpdateNotifier(this);
        application.getBackgroundTasksController().setContext(this);
        doubleBackToExitPressedOnce = false;
        networkBroadcastReceiver = new NetworkChangeReceiver(this);
        isReceiverRegistered = false;
        // Runs when a new push instance token is broadcast locally; the token itself is read back
        // from default shared preferences, with an empty string if absent.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String result = sharedPreferences.getString(MyFirebaseInstanceIDService.INSTANCE_TOKEN, "");
                App application = (App) getApplication();

                Log.i(Tag, "InstanceId refreshed message received:" + result);
                application.getMessagingService().setDeviceTokenId(result);
                // A service not yet started picks up the token when initMessagingService starts
                // it; one already running is told to re-add push notifications for its one-on-one
                // channels after the change.
                if(application.getMessagingService().isStarted()){
                    Log.i(Tag, "InstanceId refreshed in Messaging Service to get push notifications:" + result);
                    application.getMessagingService().addPushNotificationsForOneOnOneChannels();
                }
            }
        };
        //Setup the database helper for the application user
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        application.getAppUser().setDatabaseHelper(databaseHelper);

    }

    /**
     * Called by OnlineNowFragment from onActivityCreated. Keeping the fragment reference lets
     * status messages reach it, and messaging starts in initial mode so a failure can send the
     * user back to login.
     */
    @Override
    public void onComplete(OnlineNowFragment fragment)
    {
        App application = (App) this.getApplication();
        onlineNowFragment = fragment;
        initMessagingService(true);
        application.getBackgroundTasksController().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering both receivers on every resume pairs with their removal in onPause; the flag
        // keeps the local receiver from being added twice.
        registerReceiver();
        //register the network state change listener
        registerReceiver(this.networkBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        //reset the double tap to exit flag
        App application = (App) this.getApplication();
        doubleBackToExitPressedOnce = false;
        Log.i("Internet", Boolean.toString(application.getIsInternetOn()));
        // Rechecked only while the app believes it is offline. No active network leaves the flag
        // false; a connected Wi-Fi or mobile network means connectivity returned while away, so
        // the session is dropped and the existing-user login opens (startupFlow false). An active
        // network of any other type changes nothing.
        if(!application.getIsInternetOn()){
            ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // If no network now, handle the error
            if (networkInfo == null) {
                application.setIsInternetOn(false);
            }
            // If Internet is established again, log out and start over
            else if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())){
                //force the user to log in again
                application.logOut();
                onUserLoggedOut(false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Both unregistrations mirror onResume; clearing the flag lets the next onResume register
        // the token receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        unregisterReceiver(networkBroadcastReceiver);
        isReceiverRegistered = false;
        App application = (App) this.getApplication();
        Log.i("Internet", Boolean.toString(application.getIsInternetOn()));
        super.onPause();
    }

    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(MyFirebaseInstanceIDService.NEW_INSTANCE_TOKEN_ASSIGNED));
            isReceiverRegistered = true;
        }
    }

    /**
     * Zero or less hides the badge, 1 to 99 show the number, and anything larger is capped, e.g.
     * 150 displays 99+.
     */
    @Override
    public void onUpdateUnreadCount(int updatedCount)
    {
        if(updatedCount <= 0)
            this.unReadChatsBadge.setVisibility(View.INVISIBLE);
        else{
            this.unReadChatsBadge.setVisibility(View.VISIBLE);
            if(updatedCount > 99)
                this.unReadChatsBadge.setText("99+");
            else
                this.unReadChatsBadge.setText(updatedCount + "");
        }
    }
    /**
     * The view passed in is the activity's root layout and is used only for keyboard handling;
     * context is set first because the click listener and tab styling read it.
     */
    private void setupUI(View view){
        //Initialize the class values
        context = this;
        //Initialize views
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        linkViewHelp = findViewById(R.id.linkHelp);
        setupEventListeners();

        tabSetup();
        KeyboardManager.setupUIForKeyboard(view,this);
    }

    /**
     * The help link opens the support address from string resources in an external browser.
     */
    private void setupEventListeners(){
        linkViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the support page in the browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_support)));
                context.startActivity(browserIntent);
            }
        });
    }

    /**
     * Builds four tabs backed by a pager adapter sized to the tab count. An offscreen page limit
     * of count minus one (3) keeps all four fragments alive at once instead of destroying pages
     * scrolled away from.
     */
    private void tabSetup(){
        tabLayout.addTab(tabLayout.newTab().setText("OnlineNowFragment"));
        tabLayout.addTab(tabLayout.newTab().setText("RecentChatsFragment"));
        tabLayout.addTab(tabLayout.newTab().setText("AccountFragment"));
        tabLayout.addTab(tabLayout.newTab().setText("GroupFragment"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount() - 1);
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Custom tab views are attached after setupWithViewPager, which rebuilds the tabs from the
        // adapter; tab indices 0 to 3 must match the fragment order in ViewPagerAdapter.getItem.
        View onlineNowTabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_onlinenow, null);
        tabLayout.getTabAt(0).setCustomView(onlineNowTabView);
        View chatsTabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_chats, null);
        tabLayout.getTabAt(1).setCustomView(chatsTabView);
        View accountTabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_account, null);
        tabLayout.getTabAt(2).setCustomView(accountTabView);
        View groupTabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_group, null);
        tabLayout.getTabAt(3).setCustomView(groupTabView);
        //Set the first tab selected since by default the view pager shows a certain fragment
        setTabSelectedStyle(tabLayout.getTabAt(0),R.drawable.tab_selector_onlinenow);
        // The super calls keep tab taps switching the pager page, while the overrides restyle:
        // each position gets its own selected icon drawable plus the selected text colour, and an
        // unselected tab only has its text colour reset.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                switch (tab.getPosition()){
                    case 0:
                        setTabSelectedStyle(tab,R.drawable.tab_selector_onlinenow);
                        break;
                    case 1:
                        setTabSelectedStyle(tab,R.drawable.tab_selector_chats);
                        break;
                    case 2:
                        setTabSelectedStyle(tab,R.drawable.tab_selector_account);
                        break;
                    case 3:
                        setTabSelectedStyle(tab,R.drawable.tab_selector_group);
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                setTabUnSelectedStyle(tab.getCustomView());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
        // The badge lives in the chats tab view and stays hidden until onUpdateUnreadCount reports
        // a positive count.
        unReadChatsBadge = chatsTabView.findViewById(R.id.badge_unread);
        unReadChatsBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs a tab whose custom view contains textViewTabName, so it can only run after tabSetup
     * attaches the custom views.
     */
    private void setTabSelectedStyle(TabLayout.Tab tab,int imageDrawable){
        tab.setIcon(imageDrawable);
        TextView textView = tab.getCustomView().findViewById(R.id.textViewTabName);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.textColortabSelected));
    }

    private void  setTabUnSelectedStyle(View view){
        TextView textView = view.findViewById(R.id.textViewTabName);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.textColortabUnSelected));
    }

    /**
     * Stops queued requests, background tasks, the message controller and the messaging service.
     * It can run twice: once called directly from onUserLoggedOut and again when Android destroys
     * the activity.
     */
    @Override
    protected void onDestroy() {
        App application = (App)this.getApplication();
        application.getRequestQueue().cancelAll(RequestTAG);
        if(application.getBackgroundTasksController() != null) {
            application.getBackgroundTasksController().stop();
        }
        if(application.getMessageController() != null){
            application.getMessageController().stop();
        }
        if(application.getMessagingService() != null){
            application.getMessagingService().stop(false);
        }
        // super.onDestroy runs only when Android destroys the activity, which marks it destroyed
        // first; onUserLoggedOut also calls onDestroy directly, before that.
        if(isDestroyed()) {
            super.onDestroy();
        }
        isActivityActive = false;
    }

    @Override
    public void showStatusMessage(IControllerStatusNotifier.AlertType type, String message) {
        // A no-internet message triggers the offline teardown only while the error row is hidden,
        // so repeated messages don't stop everything again.
        if(message.equals("NoInternetError") && (errorRow.getVisibility() == View.GONE)) {
            onConnectivityChange(false);
        }
        // Null before OnlineNowFragment reports ready and after logout; the fragment then misses
        // the message.
        if(null != onlineNowFragment) {
            onlineNowFragment.showStatusMessage(type, message);
        }
    }

    @Override
    public void onUserLoggedOut(Boolean startupFlow) {
        App app = (App) getApplication();
        app.getRequestQueue().cancelAll(RequestTAG);
        app.getBackgroundTasksController().stop();
        app.getMessageController().stop();
        app.getMessagingService().stop(false);
        onlineNowFragment = null;
        finish();
        String lastUserLogin = app.getLastUserLogin();
        String sessionId = app.getLastUserSessionId();

        // Both values must be non-null here; either being empty means there is no saved session to
        // resume.
        if(lastUserLogin.isEmpty() || sessionId.isEmpty()){
            Intent signupIntent = new Intent(this, LoginNewUserActivity.class);
            signupIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            onDestroy();
            startActivity(signupIntent);
        }else{
            Intent loginIntent;
            //On the startup flow go to the startup screen, otherwise to the login page
            if(startupFlow) {
                loginIntent = new Intent(this, StartupActivity.class);
            }else{
                loginIntent = new Intent(this, LoginExistingUserActivity.class);
            }
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
        }
    }

    /**
     * Restarts only the message controller and messaging service; background tasks keep running.
     * The Reconnecting... status reaches the online fragment as a network error, which shows its
     * progress bar, and the restart runs in non-initial mode, so cancelling a failure dialog leads
     * to the offline state rather than to login.
     */
    @Override
    public void OnMessagingReconnectRequest() {
        Log.i(Tag, "Reconnecting Messaging and Message Controller");
        showStatusMessage(AlertType.NETWORK_ERROR, "Reconnecting...");
        //stop and start the Messaging Controller and Messaging Service
        App app = (App) getApplication();
        app.getMessageController().stop();
        app.getMessagingService().stop(false);
        initMessagingService(false);
    }

    /**
     * true means connectivity came back: if the app had marked itself offline the session is
     * dropped and the startup screen opens, otherwise nothing happens. false means connectivity
     * was lost: the first call shows the error row, clears the internet flag and stops requests,
     * background tasks and messaging; while the row stays visible, later calls do nothing.
     */
    public void onConnectivityChange(boolean forceInternetOn){
        App application = (App) this.getApplication();
        if((forceInternetOn) && (!application.getIsInternetOn())) {
            //logout and redirect to startup activity
            onUserLoggedOut(true);
        }
        else if(!(forceInternetOn)){
            if(errorRow.getVisibility() == View.GONE) {
                errorRow.setVisibility(View.VISIBLE);
                application.setIsInternetOn(false);
                application.getRequestQueue().cancelAll(RequestTAG);
                application.getBackgroundTasksController().stop();
                application.getMessageController().stop();
                application.getMessagingService().stop(false);
            }
        }
    }

    /**
     * The flag marks the first start from onComplete (true) versus a reconnect (false) and decides
     * what Cancel does in the failure dialog. When the app is offline nothing is started and the
     * offline path runs instead.
     */
    private void initMessagingService(Boolean isSubscribeForMessages){
        App application = (App) this.getApplication();
        final Boolean isInitialStart = isSubscribeForMessages;
        if(application.getIsInternetOn()) {
            //Initialize messaging service and controller
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String result = sharedPreferences.getString(MyFirebaseInstanceIDService.INSTANCE_TOKEN, "");
                // An empty stored token is not passed on, leaving whatever token the service
                // already holds.
                if(!result.isEmpty()){
                    Log.i(Tag, "InstanceId updated in Messaging Service to get push notifications:" + result);
                    application.getMessagingService().setDeviceTokenId(result);
                }
                // Order is service init, service start, then controller start; an exception from
                // any of them lands in the retry dialog.
                application.getMessagingService().init();
                application.getMessagingService().start();
                application.getMessageController().start();
            } catch (Exception ex) {
                //Show an alert offering to retry starting the messaging service
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Not cancelable, so the user must pick Retry or Cancel.
                alert.setCancelable(false);
                alert.setTitle("Error Messaging");
                alert.setMessage("Error starting messaging service: " + ex.getMessage());
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On the first start, cancelling opens the existing-user login and closes
                        // this screen; on a reconnect it switches to the offline state, since
                        // isInitialStart is false there.
                        if(isInitialStart) {
                            Intent intent = new Intent(context, LoginExistingUserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        } else{
                            onConnectivityChange(isInitialStart);
                        }
                    }
                });
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry repeats the whole start with the same flag and brings up another
                        // dialog if it fails again.
                        initMessagingService(isInitialStart);
                    }
                });
                alert.create().show();
            }
        }
        else {
            onConnectivityChange(false);
        }
    }

    @Override
    public void onBackPressed() {


        // First press shows a toast and arms the flag; a second press within 2000 ms sends a home
        // intent, which moves the app to the background without finishing this activity, and then
        // arms the flag and shows the toast again.
        if (doubleBackToExitPressedOnce) {
            //if the back button is pressed within the activity make the app go to the background
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Disarms the flag 2 seconds after each press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


    /**
     * Maps pager positions to new fragment instances; the state adapter may call getItem again to
     * recreate a page. Positions outside 0 to 3 yield null, so tabCount must not exceed 4.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        int tabCount;

        public ViewPagerAdapter(FragmentManager fragmentManager, int tabsCount) {
            super(fragmentManager);
            this.tabCount = tabsCount;
        }

        @Override
        public Fragment getItem(int tabIndex) {

            //Returning the current tabs
            switch (tabIndex) {
                case 0:
                    return new OnlineNowFragment();
                case 1:
                    return new RecentChatsFragment();
                case 2:
                    return new AccountFragment();
                case 3:
                    return new GroupFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
