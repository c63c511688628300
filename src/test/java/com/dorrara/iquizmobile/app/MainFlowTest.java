/*
 * Drives the main screens against the local QuizServer: category list, quiz list, questions, then
 * result. The open helpers build each activity with the extras it reads, then use waitFor until
 * the background load has shown its list or closed its progress dialog, so assertions see loaded
 * data. Failures are forced by pointing the app at a closed port or by marking every network
 * disconnected. Both scoring types, row caching and the exit handshake between result and quiz are
 * also checked.
 */
package com.dorrara.iquizmobile.app;

import static com.dorrara.iquizmobile.QuizServer.find;
import static com.dorrara.iquizmobile.QuizServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrara.iquizmobile.Iquiz;
import com.dorrara.iquizmobile.QuizServer;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.fragment.QuestionListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    @BeforeClass
    public static void server() throws Exception {
        QuizServer.start();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    static QuizListActivity openList(String category) throws Exception {
        QuizListActivity list = Robolectric.buildActivity(QuizListActivity.class,
                intent(QuizListActivity.class).putExtra("category", category).putExtra("title", "测验")).setup().get();
        QuestionListFragment fragment = fragment(list);
        // getView is checked first so that getListView is only called once the fragment has a
        // view. The wait ends when the fetched or stored rows are on screen.
        waitFor(() -> fragment.getView() != null && fragment.getListView().isShown());
        return list;
    }

    static QuestionListFragment fragment(QuizListActivity list) {
        // The list fragment is hosted in R.id.content of QuizListActivity.
        return (QuestionListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static QuizActivity openQuiz(String canvas) throws Exception {
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class,
                intent(QuizActivity.class).putExtra("title", "测验").putExtra("canvas", canvas)).setup().get();
        // Waits until the latest progress dialog is hidden, which happens once loading ends,
        // whether it succeeded or failed.
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        return quiz;
    }

    public static AnswerActivity openResult(String canvas, int type, int score) throws Exception {
        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, intent(AnswerActivity.class)
                .putExtra("canvas", canvas).putExtra("type", type).putExtra("score", score)).setup().get();
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        return answer;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses the answer at this position; answers and dividers alternate in the list. */
    private static void choose(QuizActivity quiz, int position) {
        ((LinearLayout) quiz.findViewById(R.id.answersList)).getChildAt(position * 2).performClick();
    }

    /**
     * Sends both the down and the up event, because Activity acts on back at key up after a
     * tracked down.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * After the final answer the quiz starts the result screen. The intent returned is that
     * request, or null if no screen was started.
     */
    private static Intent answerAll(QuizActivity quiz, int... positions) {
        for (int position : positions) {
            choose(quiz, position);
        }
        return shadowOf(quiz).getNextStartedActivity();
    }

    @Test
    public void categoryTapOpensItsQuizList() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // Row 3 of the home list is the love category: category "1", titled 爱情测验.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(QuizListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("category"));
        assertEquals("爱情测验", started.getStringExtra("title"));
    }

    @Test
    public void quizListFetchesShowsImagesAndOpensAQuiz() throws Exception {
        QuizListActivity list = openList("1");
        ListView listView = fragment(list).getListView();
        assertEquals(2, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("你的爱情是什么颜色", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        ImageView image = (ImageView) row.findViewById(R.id.imageView);
        // Images load in the background, so this polls instead of asserting once. The served image
        // is 32 px wide.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);

        // Row 1 is first_date, and the list passes on its own title extra.
        shadowOf(listView).performItemClick(1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("first_date", started.getStringExtra("canvas"));
        assertEquals("测验", started.getStringExtra("title"));
    }

    @Test
    public void storedRowsShowWithinTheHourAndAreFetchedAgainAfter() throws Exception {
        QuizListActivity list = openList("latest");
        assertEquals(2, fragment(list).getListView().getAdapter().getCount());
        // Deletes one stored row behind the list's back. Reopening within the cache period shows 1
        // row, which proves the screen read storage and did not fetch again.
        list.getContentResolver().delete(Iquiz.Quizs.CONTENT_URL, "category=? AND canvas=?",
                new String[] {"latest", "animal_self"});
        assertEquals(1, fragment(openList("latest")).getListView().getAdapter().getCount());

        // The value kept under the category key acts as a deadline. Setting it 1 ms in the past
        // makes the next open fetch again, which brings back the deleted row (2 rows).
        list.getPreferences(Context.MODE_PRIVATE).edit().putLong("latest", System.currentTimeMillis() - 1).commit();
        assertEquals(2, fragment(openList("latest")).getListView().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w400dp")
    public void refreshShowsTheSpinnerWhileItLoads() throws Exception {
        QuizListActivity list = openList("2");
        // Menu.FIRST is the id of the refresh item.
        shadowOf(list).clickMenuItem(com.actionbarsherlock.view.Menu.FIRST);
        // The spinner appears right after the click, then disappears once the fetch ends with one
        // row for category 2.
        assertNotNull(find(list.getWindow().getDecorView(), ProgressBar.class));
        waitFor(() -> find(list.getWindow().getDecorView(), ProgressBar.class) == null);
        assertEquals(1, fragment(list).getListView().getAdapter().getCount());
    }

    @Test
    public void aCategoryWithoutQuizzesShowsAnEmptyList() throws Exception {
        assertEquals(0, fragment(openList("3")).getListView().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w400dp")
    public void aFailedListFetchStopsTheSpinnerAndSaysSo() throws Exception {
        // Nothing listens on this port, so the list fetch fails.
        QuizServer.routeTo(QuizServer.closedPort());
        QuizListActivity list = openList("pop");
        // openList has already waited for the list to show, and by then the spinner must be gone.
        assertNull(find(list.getWindow().getDecorView(), ProgressBar.class));
        assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quizStepsThroughQuestionsAndBack() throws Exception {
        QuizActivity quiz = openQuiz("love_color");
        assertEquals("你的爱情是什么颜色", text(quiz, R.id.titleView));
        assertEquals("1/3", text(quiz, R.id.progressView));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizView).getVisibility());
        // Child 2 is the second answer, because answers and dividers alternate, as choose assumes.
        assertEquals("B. 安静的书店", ((TextView) ((LinearLayout) quiz.findViewById(R.id.answersList)).getChildAt(2)).getText().toString());

        choose(quiz, 0);
        assertEquals("2/3", text(quiz, R.id.progressView));
        // quizView is visible only on the first question.
        assertEquals(View.GONE, quiz.findViewById(R.id.quizView).getVisibility());
        // Back moves to the previous question. Only at the first question does it finish the
        // activity.
        pressBack(quiz);
        assertEquals("1/3", text(quiz, R.id.progressView));
        assertFalse(quiz.isFinishing());
        pressBack(quiz);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void typeTwoScoresByTheMostChosenAnswer() throws Exception {
        // Positions 1, 0, 1 make position 1 the most chosen (twice), and the result is score 2
        // with type 2.
        Intent result = answerAll(openQuiz("love_color"), 1, 0, 1);
        assertEquals(AnswerActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(2, result.getIntExtra("score", 0));
        assertEquals(2, result.getIntExtra("type", 0));
        assertEquals("love_color", result.getStringExtra("canvas"));
    }

    @Test
    public void typeThreeScoresByTheSumOfMarks() throws Exception {
        Intent result = answerAll(openQuiz("first_date"), 1, 1);
        // Choosing position 1 on both questions adds their marks, 3 and 5, for a score of 8.
        assertEquals(3 + 5, result.getIntExtra("score", 0));
        assertEquals(3, result.getIntExtra("type", 0));
    }

    @Test
    public void resultShowsAndItsButtonsWork() throws Exception {
        // Uses the same canvas, type and score that the love_color run above produced.
        AnswerActivity answer = openResult("love_color", 2, 2);
        assertEquals("你的爱情是什么颜色", text(answer, R.id.quesTitleView));
        assertEquals("::: 温柔的蓝色 :::", text(answer, R.id.titleView));
        assertEquals("你的爱情安静而长久。", text(answer, R.id.descView));

        answer.findViewById(R.id.homePagerButton).performClick();
        Intent home = shadowOf(answer).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        answer.findViewById(R.id.retryButton).performClick();
        assertTrue(answer.isFinishing());
    }

    @Test
    public void resultLoadsByMarksForTypeThree() throws Exception {
        // For type 3 the score is a sum of marks, and 6 selects 有点紧张.
        assertEquals("::: 有点紧张 :::", text(openResult("first_date", 3, 6), R.id.titleView));
    }

    @Test
    public void leavingTheResultClosesTheQuizToo() throws Exception {
        QuizActivity quiz = openQuiz("animal_self");
        Intent request = answerAll(quiz, 0, 0);
        // The result screen is built from the quiz's own request, so its reply can be fed back to
        // the quiz below.
        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, request).setup().get();
        pressBack(answer);
        assertTrue(answer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        // Back on the result screen returns RESULT_OK with exit=true.
        assertTrue(shadowOf(answer).getResultIntent().getBooleanExtra("exit", false));

        // Passing that reply back to the quiz makes the quiz finish too, so the user does not land
        // back on the questions.
        shadowOf(quiz).receiveResult(request, Activity.RESULT_OK, shadowOf(answer).getResultIntent());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void withoutNetworkTheLoaderToastsAndTheProgressCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected, so the loader fails before it makes any request.
        for (NetworkInfo network : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // openQuiz still returns because the progress dialog closes on failure, and the failure is
        // reported as a toast.
        openQuiz("love_color");
        assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }
}
