package com.dorrara.iquizmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: starts stubs/quiz_server.py once per test run, routes the app's client to a port,
 * waits on background work, finds views.
 */
public final class QuizServer {
    public static final int PORT = 8765;

    public static synchronized void start() throws Exception {
        if (answers()) {
            return;
        }
        Process server = new ProcessBuilder("python3", "stubs/quiz_server.py", String.valueOf(PORT))
                .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 10000;
        while (!answers()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("quiz server did not start");
            }
            Thread.sleep(50);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends every request of the app's own client to this port of this machine, whatever its host. */
    public static void routeTo(int port) {
        DefaultHttpClient client = (DefaultHttpClient) ((IquizBaseApplication) RuntimeEnvironment.getApplication()).getHttpClient();
        client.setRoutePlanner((target, request, context) -> new HttpRoute(new HttpHost("localhost", port)));
    }

    /** A port of this machine where nothing listens, so a connection to it is refused. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, as background threads finish their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first shown view of this kind in the tree. */
    public static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view) && view.isShown()) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
