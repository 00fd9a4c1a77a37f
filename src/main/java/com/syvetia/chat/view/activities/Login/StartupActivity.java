/*
 * On launch, setupUI reads the saved login and session id. If either is empty it opens the
 * new-user sign-in; otherwise it sends a revalidation request. onValidationSuccess loads AppUser
 * from the reply, then opens MainActivity if consent is already recorded or else asks for consent.
 * The sign-in subclasses replace setupUI and reuse these callbacks, so their path ends the same
 * way. Every screen change finishes the current activity, and requests tagged RequestTAG are
 * cancelled in onDestroy.
 */
package com.syvetia.chat.view.activities.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.service.IChatAuthResponseReceiver;
import com.syvetia.chat.service.IChatAuthValidationResponseReceiver;
import com.syvetia.chat.service.IChatUserConsentResponseReceiver;
import com.syvetia.chat.view.activities.Main.MainActivity;
import com.syvetia.chat.view.utils.AppAlertDialog;

import org.json.JSONObject;

/**
 * Launcher: revalidates a saved login and session and opens the main screen, or sends the user to
 * sign in. The sign-in screens extend it, so one path loads the user, asks for consent and opens
 * the main screen.
 */
public class StartupActivity extends AppCompatActivity implements IChatAuthValidationResponseReceiver, IChatUserConsentResponseReceiver {
    private static final String Tag = "go4Chat:Startup";
    /**
     * It is protected so the sign-in subclasses send under the same tag and this onDestroy cancels
     * their requests too.
     */
    protected static final String RequestTAG = "Login/Requests";
    App app;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is set before setupUI, because every version of setupUI uses it.
        app = (App) getApplication();
        setupUI();
    }

    protected void setupUI() {
        setContentView(R.layout.activity_startup);
        progressBar = findViewById(R.id.progressBar);
        String login = app.getLastUserLogin();
        String sessionId = app.getLastUserSessionId();
        // getLastUserLogin and getLastUserSessionId must not return null here. With either one
        // empty there is nothing to revalidate.
        if (login.isEmpty() || sessionId.isEmpty()) {
            openScreen(LoginNewUserActivity.class);
            return;
        }
        ChatAuthService.submitValidationRequest(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(),
                app.getAppUser(), login, sessionId, this);
    }

    @Override
    protected void onDestroy() {
        app.getRequestQueue().cancelAll(RequestTAG);
        super.onDestroy();
    }

    /**
     * Finishing right after the start takes this screen off the back stack, so Back does not
     * return to it.
     */
    protected void openScreen(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onValidationSuccess(IChatAuthResponseReceiver.RequestType requestType, JSONObject credentials) {
        progressBar.setVisibility(View.GONE);
        AppUser appUser = app.getAppUser();
        try {
            // requestType chooses the loader: REVALIDATE replies come from the launch check, and
            // all others come from a sign-in.
            boolean loaded = requestType == IChatAuthResponseReceiver.RequestType.REVALIDATE
                    ? appUser.loadFromReValidateResponse(credentials)
                    : appUser.loadFromAuthorizeResponse(credentials);
            // A false result is turned into an exception so that it shares the catch's log and
            // alert with parse errors.
            if (!loaded) {
                throw new Exception("Could not load user details");
            }
        } catch (Exception e) {
            Log.e(Tag, "Error processing server response: " + e.getMessage());
            new AppAlertDialog(this, "Error processing server response: " + e.getMessage());
            return;
        }
        // Boolean.TRUE.equals treats a null consent as not given, so the consent dialog is shown.
        if (Boolean.TRUE.equals(appUser.getUser_consent())) {
            openScreen(MainActivity.class);
        } else {
            askForConsent();
        }
    }

    private void askForConsent() {
        final AppUser appUser = app.getAppUser();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed, so the user has to choose Agree or Decline.
        dialog.setCancelable(false);
        dialog.setTitle("Your consent");
        dialog.setMessage("We keep your messages and profile to run the chat. Do you agree?");
        dialog.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining logs out first and then calls onConsentDeclined. The sign-in
                // subclasses override that method to stay on screen with an alert.
                app.logOut(true);
                onConsentDeclined();
            }
        });
        dialog.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                progressBar.setVisibility(View.VISIBLE);
                // Sends consent as true for the loaded user's login and session. The answer
                // arrives in onUserConsentSuccess or onUserConsentServerError.
                ChatAuthService.submitUserConsent(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(), appUser,
                        appUser.getLogin(), appUser.getUsessionid(), true, StartupActivity.this);
            }
        });
        dialog.create().show();
    }

    protected void onConsentDeclined() {
        openScreen(LoginNewUserActivity.class);
    }

    @Override
    public void onUserConsentSuccess() {
        openScreen(MainActivity.class);
    }

    @Override
    public void onUserConsentServerError(int code, String message) {
        progressBar.setVisibility(View.GONE);
        new AppAlertDialog(this, message);
    }

    @Override
    public void onValidationDenied(int code, String message) {
        // A denied saved session goes to LoginExistingUserActivity, which fills in the last login.
        // LoginNewUserActivity overrides this method to show the message instead.
        Log.i(Tag, "Session denied: " + code + " " + message);
        openScreen(LoginExistingUserActivity.class);
    }

    @Override
    public void onChatAuthRequestError(int errorCode, IChatAuthResponseReceiver.ErrorCategory category, String errorMessage,
                                       IChatAuthResponseReceiver.RequestType requestType, JSONObject serverResponseOrTextualError) {
        // Hides the progress bar so the screen is usable again after the alert.
        progressBar.setVisibility(View.GONE);
        Log.e(Tag, "Request error: " + errorCode + " " + category + " " + errorMessage);
        new AppAlertDialog(this, errorMessage);
    }
}
