/*
 * Entry screen opened from a notification. On each resume it cancels all of the app's
 * notifications, marks the app visible, runs initLogic and reports an event. It then chooses the
 * next screen from the intent's TYPE extra.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppUtils;

import org.obvibex.keyboardpro.R;

public class LoadingFromNotification extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so the app counts as hidden while this screen is away.
        Keyboard.Companion.setAppVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.log("Loading: From notification!");
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel all notifications
        mNotificationManager.cancelAll();

        Keyboard.Companion.setAppVisible(true);

        Keyboard.Companion.initLogic(this, false);

        Keyboard.Companion.sendEvent("notification", "Loaded from notification!");

        Intent currentIntent = getIntent();
        // TYPE defaults to 1 when absent. Type 1 opens Chat privately for the CHATID and CHATNAME
        // extras, with CHATID defaulting to 0. Type 2 flags a chart refresh and opens Room. Type 3
        // opens Chat privately, keeping whatever chat id and name Chat.helper already holds. Any
        // other value starts nothing, so this screen stays shown.
        int intentType = currentIntent.getIntExtra("TYPE", 1);
        AppUtils.log("Loading: From notification intent type " + intentType);
        Intent intent;
        if (intentType == 1) {
            AppUtils.log("privatechat: loading from intent");
            Chat.helper.setPrivateMode(true);
            Chat.helper.setChatId(currentIntent.getLongExtra("CHATID", 0));
            Chat.helper.setChatName(currentIntent.getStringExtra("CHATNAME"));
            AppUtils.log("Chat: Intent was " + Chat.helper.getChatId() + " and " + Chat.helper.getChatName());
            intent = new Intent(this, Chat.class);
        } else if (intentType == 2) {
            Room2.Companion.setChartRefreshPending(true);
            intent = new Intent(this, Room.class);
        } else if (intentType == 3) {
            Chat.helper.setPrivateMode(true);
            intent = new Intent(this, Chat.class);
        } else {
            return;
        }
        this.startActivity(intent);

    }
}
