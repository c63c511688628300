/*
 * Robolectric tests of sharing: the share dialog's targets and the text, URL and query each screen
 * hands over, the QQ share screen with its OAuth login through TencentAuth, open-id fetch and
 * share call, and a shared result link that opens AnswerActivity. Before each test the app's own
 * HttpClient is routed to the stub server, so the fixed QQ hosts and the share page all reach it;
 * one test then reroutes to a refused port. Logins are driven by handing TencentAuth's
 * WebViewClient the redirect URL and passing its result back to the share screen by hand.
 */
package com.dorrara.iquizmobile;

import static com.dorrara.iquizmobile.QuizServer.find;
import static com.dorrara.iquizmobile.QuizServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorrara.iquizmobile.app.AnswerActivity;
import com.dorrara.iquizmobile.app.HomeActivity;
import com.dorrara.iquizmobile.app.MainFlowTest;
import com.dorrara.iquizmobile.app.QuizActivity;
import com.dorrara.iquizmobile.facebook.FacebookFeedActivity;
import com.dorrara.iquizmobile.qq.Tencent;
import com.dorrara.iquizmobile.qq.TencentAuth;
import com.dorrara.iquizmobile.qq.TencentShareActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Share page on the stub server, which every shared URL starts with.
     */
    private static final String SHARE_URL = "http://localhost:8765/share";

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        QuizServer.start();
    }

    /** QQ's fixed https hosts reach the stand-in server, as the app's own client is routed there. */
    @Before
    public void routeQqToTheStandIn() {
        // Rerouted every test, as aLoginWhoseOpenIdFetchFailedIsAskedForAgain later points the
        // same client at a closed port.
        QuizServer.routeTo(QuizServer.PORT);
    }

    private static List<String> labels(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through the dialog's own adapter with its list as parent, and its
            // label read from text1.
            View row = adapter.getView(i, null, dialog.getListView());
            labels.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return labels;
    }

    private static Intent choose(Activity activity, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the row whose label matches; the dialog's order is not assumed.
        shadowOf(dialog).clickOnItem(labels(dialog).indexOf(label));
        // Null when the choice opens another dialog instead of an activity, as the "other" entry
        // does.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeSharesTheDefaultText() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_item_share);
        List<String> targets = labels(ShadowAlertDialog.getLatestAlertDialog());
        // The "other" entry must be fourth; removing it leaves the three service targets.
        assertEquals("其他", targets.remove(3));
        // The three service targets are compared as a set, so their order may change.
        assertEquals(new HashSet<String>(Arrays.asList("QQ空间", "Facebook", "Facebook 邀请")), new HashSet<String>(targets));
        Intent sent = choose(home, "QQ空间");
        assertEquals(TencentShareActivity.class.getName(), sent.getComponent().getClassName());
        // Type 1 is ShareDialog.SHARE_TYPE_DEFAULT as sent by the home screen.
        assertEquals(1, sent.getIntExtra("type", 0));
        assertEquals("爱测验：有趣的心理测验，快来试试吧！", sent.getStringExtra("summary"));
        // EXTRA_TEXT is the summary with the share URL appended directly, with no separator.
        assertEquals("爱测验：有趣的心理测验，快来试试吧！" + SHARE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SHARE_URL, sent.getStringExtra("url"));
        // The default share carries no query, so the URL is the bare share page.
        assertNull(sent.getStringExtra("query"));
    }

    @Test
    public void quizSharesItsTitleAndQueries() throws Exception {
        // MainFlowTest opens the quiz through the list, so the fragment has set the title and
        // category.
        QuizActivity quiz = MainFlowTest.openQuiz("love_color");
        shadowOf(quiz).clickMenuItem(R.id.menu_item_share);
        Intent sent = choose(quiz, "Facebook");
        assertEquals(FacebookFeedActivity.class.getName(), sent.getComponent().getClassName());
        // Type 2 is the quiz share; the summary carries the quiz title.
        assertEquals(2, sent.getIntExtra("type", 0));
        assertEquals("我正在做测验「你的爱情是什么颜色」，你也来试试吧！", sent.getStringExtra("summary"));
        Bundle query = Util.decodeUrl(sent.getStringExtra("query"));
        assertEquals("love_color", query.getString("quiz_id"));
        // cat "1" comes from the category the fragment handed to QuizActivity.setCat.
        assertEquals("1", query.getString("cat"));
        // The URL is the share page, "?" and the same encoded query sent in the query extra.
        assertEquals(SHARE_URL + "?" + sent.getStringExtra("query"), sent.getStringExtra("url"));
    }

    @Test
    public void resultSharesToOtherAppsButFacebookOnes() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Two apps accepting ACTION_SEND of text/plain are registered; one is in the Facebook
        // app's package.
        for (String pkg : new String[] {"com.example.mail", "com.facebook.katana"}) {
            ComponentName share = new ComponentName(pkg, pkg + ".Share");
            packages.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            packages.addIntentFilterForActivity(share, filter);
        }
        AnswerActivity answer = MainFlowTest.openResult("love_color", 2, 2);
        answer.findViewById(R.id.shareButton).performClick();
        // "Other" opens a second dialog listing the apps, so no activity starts yet.
        assertNull(choose(answer, "其他"));
        // Only the mail app is listed: the Facebook package is left out, and the label is the
        // component's class name since no label was registered.
        assertEquals(Arrays.asList("com.example.mail.Share"), labels(ShadowAlertDialog.getLatestAlertDialog()));
        Intent sent = choose(answer, "com.example.mail.Share");
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("我做了测验「你的爱情是什么颜色」，结果是「温柔的蓝色」，你也来试试吧！" + SHARE_URL + "?"));
        // The link starts at the share URL; its query carries score, type and quiz id.
        Bundle query = Util.parseUrl(text.substring(text.indexOf(SHARE_URL)));
        assertEquals("2", query.getString("score"));
        assertEquals("2", query.getString("type"));
        assertEquals("love_color", query.getString("quiz_id"));
    }

    private TencentShareActivity openQqShare() {
        // Built with summary and URL extras; setup() runs the screen through create, start and
        // resume.
        return Robolectric.buildActivity(TencentShareActivity.class, new Intent(app, TencentShareActivity.class)
                .putExtra("summary", "分享的内容").putExtra("url", SHARE_URL)).setup().get();
    }

    private void qqSession(String token, long expires, String openId) {
        // The expiry is an absolute time in milliseconds, matching the check in isSessionValide.
        app.getSharedPreferences(Tencent.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(Tencent.ACCESS_TOKEN, token)
                .putLong(Tencent.EXPIRES_IN, expires).putString(Tencent.OPEN_ID, openId).commit();
    }

    /** Opens the login that the share screen started and ends it with QQ's redirect. */
    private static Intent login(Activity share, String redirect) {
        // Pressing OK without a valid session must start TencentAuth first.
        Intent auth = shadowOf(share).getNextStartedActivity();
        assertEquals(TencentAuth.class.getName(), auth.getComponent().getClassName());
        TencentAuth login = Robolectric.buildActivity(TencentAuth.class, auth).setup().get();
        // find walks the decor view for the first shown WebView.
        WebView web = find(login.getWindow().getDecorView(), WebView.class);
        // The login page must be the QQ OAuth authorize address.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://graph.qq.com/oauth2.0/authorize?"));
        // Hands the redirect to the WebViewClient as a page navigation would; the client reads the
        // result from the URL fragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // The login screen finishes itself once it has read the redirect.
        assertTrue(login.isFinishing());
        // Passes the login's result to the share screen as the system would on return.
        shadowOf(share).receiveResult(auth, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Returned so a test can feed the same result to another callback.
        return shadowOf(login).getResultIntent();
    }

    @Test
    public void qqShareLogsInFetchesTheOpenIdAndShares() throws Exception {
        TencentShareActivity share = openQqShare();
        assertEquals("分享的内容", ((TextView) share.findViewById(R.id.summary)).getText().toString());
        ImageView logo = (ImageView) share.findViewById(R.id.iconView);
        // The share screen's logo is replaced by the 32-pixel-wide bitmap loaded from the server.
        waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 32);

        share.findViewById(R.id.okButton).performClick();
        // Token T1 with expires_in of 7776000 seconds, that is 90 days.
        login(share, "tencentauth://auth.qq.com#access_token=T1&expires_in=7776000");
        // After the login the screen fetches the open id and shares in the background, then
        // finishes.
        waitFor(share::isFinishing);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        Tencent tencent = new Tencent(share);
        assertTrue(tencent.isSessionValide());
        // As this test expects, the server's open id is the upper-case MD5 hex of the token.
        assertEquals(Util.md5("T1").toUpperCase(), tencent.getOpenId());
    }

    @Test
    public void aLoginWhoseOpenIdFetchFailedIsAskedForAgain() throws Exception {
        TencentShareActivity share = openQqShare();
        share.findViewById(R.id.okButton).performClick();
        // Rerouted after the login starts but before the redirect, so the open-id fetch that
        // follows is refused.
        QuizServer.routeTo(QuizServer.closedPort());
        login(share, "tencentauth://auth.qq.com#access_token=T4&expires_in=7776000");
        // The progress dialog closes once the failed fetch ends.
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        // A token whose open id was not fetched is not kept as a valid session.
        assertFalse(new Tencent(share).isSessionValide());
        // Pressing OK again must start the login once more.
        share.findViewById(R.id.okButton).performClick();
        assertEquals(TencentAuth.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qqShareRefusedByTheServerToastsFailure() throws Exception {
        // The session stays valid for a minute, so no login starts, but its open id is not the MD5
        // of T2, and the server refuses the share.
        qqSession("T2", System.currentTimeMillis() + 60000, "NOT-T2");
        TencentShareActivity share = openQqShare();
        share.findViewById(R.id.okButton).performClick();
        // Failure also finishes the screen, with the failure toast.
        waitFor(share::isFinishing);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredQqSessionLogsInAgainAndACancelledLoginSendsNothing() throws Exception {
        // Expired by 1 ms, so OK must start a new login despite the stored open id.
        qqSession("T3", System.currentTimeMillis() - 1, Util.md5("T3").toUpperCase());
        TencentShareActivity share = openQqShare();
        share.findViewById(R.id.okButton).performClick();
        Intent auth = shadowOf(share).getNextStartedActivity();
        assertEquals(TencentAuth.class.getName(), auth.getComponent().getClassName());
        // A cancelled login returns RESULT_CANCELED with no data.
        shadowOf(share).receiveResult(auth, Activity.RESULT_CANCELED, null);
        // The screen stays open with no toast, so the user can retry or cancel.
        assertFalse(share.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        // The cancel button is the way out of the screen.
        share.findViewById(R.id.cancelButton).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void aRefusedLoginReachesOnError() {
        TencentShareActivity share = openQqShare();
        Tencent tencent = new Tencent(share);
        String[] error = new String[2];
        // The listener records the code and message passed to onError.
        tencent.auth(new Tencent.AuthListener() {
            @Override
            public void onError(String code, String msg) {
                error[0] = code;
                error[1] = msg;
            }

            @Override
            public void onComplate() {
            }

            @Override
            public void onCancel() {
            }
        });
        // The redirect carries code and msg instead of a token; login() also passes this result to
        // the share screen.
        Intent result = login(share, "tencentauth://auth.qq.com#code=100&msg=denied");
        // The same result is fed to this Tencent's callback under REQUEST_CODE_AUTH, which must
        // end in onError.
        tencent.authCallback(Tencent.REQUEST_CODE_AUTH, Activity.RESULT_OK, result);
        assertEquals("100", error[0]);
        assertEquals("denied", error[1]);
        // An error leaves no valid session behind.
        assertFalse(tencent.isSessionValide());
    }

    @Test
    public void aSharedResultLinkOpensTheResultWithoutShareButtons() throws Exception {
        // A result link carries a score, unlike a quiz link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_URL + "?quiz_id=first_date&score=6&type=3&cat=1"));
        // The manifest's VIEW filter sends share URLs to HomeActivity.
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, view).setup().get();
        // HomeActivity sees the score and starts AnswerActivity with from_url set.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_url", false));
        Intent quizLink = new Intent(Intent.ACTION_VIEW, Uri.parse(SHARE_URL + "?quiz_id=first_date&cat=1"));
        HomeActivity quizHome = Robolectric.buildActivity(HomeActivity.class, quizLink).setup().get();
        // The quiz link without a score only opens the home screen.
        assertNull(shadowOf(quizHome).getNextStartedActivity());

        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, opened).setup().get();
        // The result title is loaded in the background, so the test polls until it is filled.
        waitFor(() -> ((TextView) answer.findViewById(R.id.titleView)).length() > 0);
        // Expected title of score 6 for result type 3 of first_date.
        assertEquals("::: 有点紧张 :::", ((TextView) answer.findViewById(R.id.titleView)).getText().toString());
        // A result opened from a link shows the retry button's text for visitors.
        assertEquals("我也来测一测", ((TextView) answer.findViewById(R.id.retryButton)).getText().toString());
        // Neither share button shows for a result opened from a link.
        assertEquals(View.GONE, answer.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.shareButtonLeft).getVisibility());
    }
}
