/*
 * Replaces the startup screen's setupUI with a login form, so onCreate builds this form and sends
 * no revalidation request. signIn checks that both fields are filled, shows the progress bar and
 * submits an authorize request. A good answer reaches the inherited onValidationSuccess, which
 * loads the user and handles consent. A denial or a declined consent keeps the user on this screen
 * with an alert.
 */
package com.syvetia.chat.view.activities.Login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvetia.chat.R;
import com.syvetia.chat.service.ChatAuthService;
import com.syvetia.chat.view.utils.AppAlertDialog;

/**
 * Sign-in with login and password; what follows a good answer is StartupActivity's.
 */
public class LoginNewUserActivity extends StartupActivity {
    EditText loginEdit;
    EditText passwordEdit;
    Button signInButton;

    @Override
    protected void setupUI() {
        // This method must set progressBar, because the inherited callbacks show and hide it.
        setContentView(R.layout.activity_login);
        progressBar = findViewById(R.id.progressBar);
        loginEdit = findViewById(R.id.loginEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        signInButton = findViewById(R.id.buttonSignIn);
        setupEventListeners();
    }

    private void setupEventListeners() {
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Only the login is trimmed, so " bob " is sent as "bob" and spaces in the password are
        // kept.
        String login = loginEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (login.isEmpty() || password.isEmpty()) {
            new AppAlertDialog(this, "Please enter your login and password");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ChatAuthService.submitAuthorizeRequest(RequestTAG, app.getRequestQueue(), app.getAuthenticationApiBaseUrl(),
                app.getAppUser(), this, login, password);
    }

    @Override
    protected void onConsentDeclined() {
        // Overrides the parent's jump to the sign-in screen: the user is already on it, so only an
        // alert is shown.
        new AppAlertDialog(this, "The chat can only be used with your consent");
    }

    @Override
    public void onValidationDenied(int code, String message) {
        // Unlike the parent, which opens another screen, this hides the progress bar and shows the
        // server's message here.
        progressBar.setVisibility(View.GONE);
        new AppAlertDialog(this, message);
    }
}
