/*
 * Robolectric tests for the URL helpers in Util. They cover turning a Bundle into a query string,
 * reading a query string back into a Bundle, merging a URL's query and fragment, and fetching a
 * URL over HTTP. The fetch test serves one fixed reply from a socket on a free local port, so no
 * outside network is used.
 */
package com.dorrara.iquizmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void encodeUrlEncodesValuesAndEmptiesMissingOnes() {
        Bundle params = new Bundle();
        params.putString("q", "爱 a&b");
        params.putString("r", null);
        String encoded = Util.encodeUrl(params);
        // Bundle keys have no fixed order, so both pair orders pass. The null value becomes an
        // empty "r=". The space becomes "+", "&" is percent-encoded, and the Chinese character is
        // sent as its UTF-8 bytes.
        assertTrue(encoded, encoded.equals("q=%E7%88%B1+a%26b&r=") || encoded.equals("r=&q=%E7%88%B1+a%26b"));
    }

    @Test
    public void decodeUrlKeepsOnlyWholePairs() {
        // Only "d" survives, as the size of 1 shows: "a" has no "=", "b=" has no value, and
        // "c=1=2" has too many parts.
        Bundle params = Util.decodeUrl("a&b=&c=1=2&d=%E7%88%B1+x");
        assertEquals(1, params.size());
        assertEquals("爱 x", params.getString("d"));
        // A null query gives an empty Bundle, not null.
        assertEquals(0, Util.decodeUrl(null).size());
    }

    @Test
    public void parseUrlLetsTheFragmentWinAndDropsMalformedUrls() {
        // Both parts are read and the fragment is applied last, so its a=3 replaces the query's
        // a=1.
        Bundle params = Util.parseUrl("http://localhost/share?a=1&b=2#a=3");
        assertEquals("3", params.getString("a"));
        assertEquals("2", params.getString("b"));
        // A URL with this custom scheme gives an empty Bundle, and its fragment is ignored as
        // well.
        assertEquals(0, Util.parseUrl("tencentauth://auth.qq.com#a=1").size());
    }

    @Test
    public void openUrlGivesNullForAnAnswerWithoutBody() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket request = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    // Reads header lines up to the blank line that ends the request, then replies.
                    // A closed stream makes readLine return null, and the resulting exception is
                    // swallowed by the catch.
                    while (!reader.readLine().isEmpty()) {
                    }
                    request.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                } catch (Exception e) {
                }
            }).start();
            assertNull(Util.openUrl(RuntimeEnvironment.getApplication(), "http://localhost:" + server.getLocalPort() + "/data",
                    Util.Method.get, new Bundle()));
        }
    }
}
