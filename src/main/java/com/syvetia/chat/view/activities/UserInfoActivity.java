/*
 * Finds the user named by the "uuid" extra in AppUser and fills one view per detail. Company and
 * country are title-cased, and the other fields are shown as given. An unknown or missing uuid is
 * logged and closes the screen before any layout is set.
 */
package com.syvetia.chat.view.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.utils.StringUtils;

/**
 * The details of the chat user whose uuid comes in the "uuid" extra.
 */
public class UserInfoActivity extends AppCompatActivity {
    private static final String Tag = "go4Chat:UserInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("uuid");
        ChatUser chatUser = ((App) getApplication()).getAppUser().findUser(uuid);
        // finish() ends the activity, and the return stops onCreate before it touches views it
        // never set.
        if (chatUser == null) {
            Log.e(Tag, "Could not locate chatUser. uuid:" + uuid);
            finish();
            return;
        }
        // The layout is set only after the user is found, so every lookup below runs against this
        // layout.
        setContentView(R.layout.activity_user_info);
        ((TextView) findViewById(R.id.title)).setText(StringUtils.toTitleCase(chatUser.getCompname()));
        ((TextView) findViewById(R.id.country)).setText(StringUtils.toTitleCase(chatUser.getCountryName()));
        ((TextView) findViewById(R.id.memtype)).setText(chatUser.getMembershipTypeAsText());
        ((TextView) findViewById(R.id.supplier)).setText(chatUser.getExports());
        ((TextView) findViewById(R.id.buyer)).setText(chatUser.getImports());
        ((TextView) findViewById(R.id.services)).setText(chatUser.getServices());
        ((TextView) findViewById(R.id.login)).setText(chatUser.getLogin());
    }
}
