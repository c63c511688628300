/*
 * Checks the path from the home menu through settings to the accounts screen. That screen lists
 * only services whose stored session has not expired. It also checks that unbinding a service
 * happens only after the dialog is confirmed. session() writes a login into each service's own
 * preferences file before any activity is built. names() reads the row labels from the adapter,
 * and unbind() clicks a row, taps one dialog button and then drains the main looper.
 */
package com.dorrara.iquizmobile.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorrara.iquizmobile.IquizPreferenceActivity;
import com.dorrara.iquizmobile.QuizServer;
import com.dorrara.iquizmobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        QuizServer.start();
    }

    /**
     * commit() writes synchronously, so the activities built afterwards read the new values. The
     * key argument is passed in because Facebook keeps its expiry under a different name from the
     * other services.
     */
    private static void session(String prefs, String key, long expires) {
        RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                .putString("access_token", "token").putString("open_id", "id").putLong(key, expires).commit();
    }

    private static List<String> names(AccountsActivity accounts) {
        ListAdapter adapter = accounts.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView builds a new row for each position, and the label is read
            // from its R.id.name view.
            names.add(((TextView) adapter.getView(i, null, accounts.getListView()).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void unbind(AccountsActivity accounts, int position, int button) {
        shadowOf(accounts.getListView()).performItemClick(position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Drains work posted by the button click, so the adapter has changed before the next
        // assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenTheAccountsWhichUnbindAfterConfirmation() {
        // One minute ahead keeps these sessions valid for the length of the test.
        long future = System.currentTimeMillis() + 60000;
        session("tencent", "expires_in", future);
        session("weibo", "expires_in", future);
        // Expired by 1 ms, so renren must not appear in the list (see the three names below).
        session("renren", "expires_in", System.currentTimeMillis() - 1);
        session("facebook", "access_expires", future);

        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_item_setting, 0);
        Intent settings = shadowOf(home).getNextStartedActivity();
        IquizPreferenceActivity preferences = Robolectric.buildActivity(IquizPreferenceActivity.class, settings).setup().get();
        // Clicking position 0 of the preference screen is what opens the accounts screen.
        preferences.getPreferenceScreen().onItemClick(preferences.getListView(), null, 0, 0);
        Intent opened = shadowOf(preferences).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), opened.getComponent().getClassName());

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, opened).setup().get();
        assertEquals(Arrays.asList("QQ空间", "新浪微博", "Facebook"), names(accounts));
        // The negative button cancels the unbind, so all three rows remain.
        unbind(accounts, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, accounts.getListView().getAdapter().getCount());
        // The positive button removes row 1 (新浪微博), and Facebook moves up to position 1.
        unbind(accounts, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("QQ空间", "Facebook"), names(accounts));
        // AlertDialog implements DialogInterface, so this constant is the same positive button.
        // Facebook goes first, then QQ空间 at row 0, leaving an empty list.
        unbind(accounts, 1, DialogInterface.BUTTON_POSITIVE);
        unbind(accounts, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, accounts.getListView().getAdapter().getCount());
    }
}
