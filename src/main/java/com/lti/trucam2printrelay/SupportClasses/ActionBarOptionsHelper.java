/*
 * Shared options-menu handler that maps the about and connect item ids to their activities. It
 * returns whether the item was consumed, so a screen can pass its menu selections here.
 */
package com.lti.trucam2printrelay.SupportClasses;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.lti.trucam2printrelay.AboutActivity;
import com.lti.trucam2printrelay.ConnectionActivity;
import com.lti.trucam2printrelay.R;

public class ActionBarOptionsHelper {
    public static Boolean handleOnItemSelected(Context context, FragmentManager fragmentManager, MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.about_btn:
                intent = new Intent(context, AboutActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the supplied context is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launch failures are swallowed, and the item still counts as handled.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                }
                return true;

            case R.id.connect_btn:
                intent = new Intent(context, ConnectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                }
                return true;

            // The home item is reported as handled without any action being taken.
            case android.R.id.home:
                return true;
        }
        // Any other id returns false, so the caller can pass the item on.
        return false;
    }
}
