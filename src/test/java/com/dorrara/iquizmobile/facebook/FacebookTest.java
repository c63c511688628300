/*
 * Tests sharing a quiz result through FacebookFeedActivity and FacebookRequestActivity. The static
 * fields of Facebook are used both to set how sign-in behaves (userName, userCancels) and to read
 * back the last dialog action and its parameters. Each test resets those statics first because
 * they persist between tests in the same run. shared() builds the extras both activities read, and
 * signedInAs() stores a still-valid session in the "facebook" preferences file.
 */
package com.dorrara.iquizmobile.facebook;

import static com.dorrara.iquizmobile.QuizServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorrara.iquizmobile.QuizServer;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.app.HomeActivity;
import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file that the activities read and write, so tests can seed it
     * or check it.
     */
    private final SharedPreferences session = app.getSharedPreferences("facebook", Context.MODE_PRIVATE);

    @BeforeClass
    public static void server() throws Exception {
        QuizServer.start();
    }

    @Before
    public void resetFacebook() {
        Facebook.userName = "小明";
        Facebook.userCancels = false;
        Facebook.lastAction = null;
        Facebook.lastParams = null;
    }

    private Intent shared(Class<? extends Activity> target, int type, String quizTitle) {
        return new Intent(app, target).putExtra("type", type).putExtra("quiz_title", quizTitle)
                .putExtra("result", "温柔的蓝色").putExtra("query", "quiz_id=love_color&score=2");
    }

    private void signedInAs(String name) {
        // Expiry one minute ahead counts as a valid session, so the request screen can skip
        // signing in.
        session.edit().putString("access_token", "token").putLong("access_expires", System.currentTimeMillis() + 60000)
                .putString("name", name).commit();
    }

    @Test
    public void feedSharesTheLinkAndTheResultText() {
        Activity feed = Robolectric.buildActivity(FacebookFeedActivity.class,
                shared(FacebookFeedActivity.class, 3, "你的爱情是什么颜色")).setup().get();
        assertEquals("feed", Facebook.lastAction);
        // The link is the app's share address with the result query appended.
        assertEquals("http://localhost:8765/share?quiz_id=love_color&score=2", Facebook.lastParams.getString("link"));
        assertEquals("我做了测验「你的爱情是什么颜色」，结果是「温柔的蓝色」，你也来试试吧！", Facebook.lastParams.getString("description"));
        // The feed screen finishes as soon as it has opened the dialog.
        assertTrue(feed.isFinishing());
    }

    @Test
    public void requestSignsInFetchesTheNameAndInvites() throws Exception {
        Activity request = Robolectric.buildActivity(FacebookRequestActivity.class,
                shared(FacebookRequestActivity.class, 2, "你是哪种小动物")).setup().get();
        // Signing in and fetching the name happen in the background, so this waits for the screen
        // to finish.
        waitFor(request::isFinishing);
        assertEquals("apprequests", Facebook.lastAction);
        assertEquals("小明 邀请你来做测验「你是哪种小动物」", Facebook.lastParams.getString("message"));
        assertEquals("quiz_id=love_color&score=2", Facebook.lastParams.getString("data"));
        // The fetched name and a future expiry are saved, so later requests can reuse the session.
        assertEquals("小明", session.getString("name", null));
        assertTrue(session.getLong("access_expires", 0) > System.currentTimeMillis());
    }

    @Test
    public void theCachedNameSkipsMeAndALongTitleIsCutTo255Bytes() {
        signedInAs("Lei");
        // A null userName means a fetched name would not be "Lei", so the message prefix proves
        // the cached name was used.
        Facebook.userName = null;
        StringBuilder title = new StringBuilder();
        // 100 copies of 测 are 300 bytes in UTF-8, more than the limit before any other text is
        // added.
        for (int i = 0; i < 100; i++) {
            title.append("测");
        }
        Robolectric.buildActivity(FacebookRequestActivity.class, shared(FacebookRequestActivity.class, 3, title.toString())).setup();
        String message = Facebook.lastParams.getString("message");
        assertTrue(message, message.startsWith("Lei 邀请你来做测验「测测"));
        assertTrue(message.getBytes().length <= 255);
        // Together with the upper bound, this shows the message was cut close to 255 bytes rather
        // than far short of it.
        assertTrue(message.getBytes().length > 250);
    }

    @Test
    public void aCancelledSignInFallsBackToTheFeed() {
        Facebook.userCancels = true;
        Activity request = Robolectric.buildActivity(FacebookRequestActivity.class,
                shared(FacebookRequestActivity.class, 2, "你是哪种小动物")).setup().get();
        // On cancel the screen hands the same quiz title and query to the feed screen.
        Intent feed = shadowOf(request).getNextStartedActivity();
        assertEquals(FacebookFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("你是哪种小动物", feed.getStringExtra("quiz_title"));
        assertEquals("quiz_id=love_color&score=2", feed.getStringExtra("query"));
        assertTrue(request.isFinishing());
        // No dialog was opened on the request path.
        assertNull(Facebook.lastAction);
    }

    @Test
    public void inviteSendsTheDefaultText() {
        signedInAs("Lei");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The invite item carries no quiz extras, so the request screen sends its default message.
        shadowOf(home).clickMenuItem(R.id.action_bar_invite);
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(FacebookRequestActivity.class.getName(), invite.getComponent().getClassName());
        Robolectric.buildActivity(FacebookRequestActivity.class, invite).setup();
        assertEquals("apprequests", Facebook.lastAction);
        assertEquals("爱测验：有趣的心理测验，快来试试吧！", Facebook.lastParams.getString("message"));
    }
}
