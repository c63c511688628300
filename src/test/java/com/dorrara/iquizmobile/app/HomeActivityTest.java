/*
 * Checks that the test run uses IquizApplication and that the launcher screen shows its action bar
 * and a five-row category list. It also checks that the About menu item starts AboutActivity.
 */
package com.dorrara.iquizmobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorrara.iquizmobile.QuizServer;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobilecn.IquizApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        QuizServer.start();
    }

    @Test
    public void launcherStartsWithActionBarAndMainMenu() {
        // Confirms the manifest's application class is in use before any activity is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IquizApplication);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertNotNull(home.getSupportActionBar());
        assertTrue(home.getSupportActionBar().isShowing());
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The home list holds five category rows.
        assertEquals(5, list.getAdapter().getCount());
        // Clicks the menu item directly by id; the started intent is then checked by class name.
        shadowOf(home).clickMenuItem(R.id.menuitemAbout);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
