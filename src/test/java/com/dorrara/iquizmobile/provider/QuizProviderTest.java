/*
 * Checks, under Robolectric and through the application's ContentResolver, the content provider
 * behind Iquiz.AUTHORITY: a path it does not serve must throw IllegalArgumentException on both
 * query and insert, and an insert to the quiz URL gives null for a row without an icon but a URI
 * once an icon is added.
 */
package com.dorrara.iquizmobile.provider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.dorrara.iquizmobile.Iquiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizProviderTest {

    /**
     * Builds a row with canvas, name and category but no icon, so the test can show that adding
     * the icon alone turns a refused insert into an accepted one.
     */
    private static ContentValues row(String canvas) {
        ContentValues values = new ContentValues();
        values.put("canvas", canvas);
        values.put("name", "quiz");
        values.put("category", "1");
        return values;
    }

    @Test
    public void refusesAnUnknownUriAndAnIncompleteRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri unknown = Uri.parse("content://" + Iquiz.AUTHORITY + "/answers");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, row("a")));

        assertNull(resolver.insert(Iquiz.Quizs.CONTENT_URL, row("a")));
        ContentValues complete = row("a");
        complete.put("icon", "//localhost/a.png");
        assertNotNull(resolver.insert(Iquiz.Quizs.CONTENT_URL, complete));
    }
}
