package com.syvetia.chat.view.activities.Login;

/**
 * Sign-in again, with the last saved login filled in.
 */
public class LoginExistingUserActivity extends LoginNewUserActivity {

    @Override
    protected void setupUI() {
        // super builds the views first; loginEdit is null before that.
        super.setupUI();
        loginEdit.setText(app.getLastUserLogin());
    }
}
