package com.dalviria.apex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Runs the app as the phone would, for tests and the start command: the portal stand-in, the
 * manifest's launcher activity with the permissions the manifest asks for granted, and a login
 * through the login page.
 */
public final class Phone {

    /**
     * Static helpers only.
     */
    private Phone() {
    }

    /** Starts the stand-in (which sets apex.base_url) and launches the launcher activity. */
    public static ActivityController<? extends Activity> start() throws Exception {
        PortalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Every permission the manifest asks for is granted, so no runtime permission prompt
        // interrupts the launch.
        shadowOf(app).grantPermissions(
                pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The manifest's launcher activity. Without one this is null and the next line throws.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // Runs what onCreate and the first layout posted to the main looper.
        idle();
        return controller;
    }

    /**
     * Logs in through the login page and waits until the logged-in tabs or a message show.
     * Returns the message, or null when logged in.
     */
    public static CharSequence login(Activity root, String user, String password) {
        ((EditText) root.findViewById(R.id.et_user)).setText(user);
        ((EditText) root.findViewById(R.id.et_password)).setText(password);
        root.findViewById(R.id.btn_login).performClick();
        BottomNavigationView tabs = root.findViewById(R.id.bottom_navigation);
        // Five menu items mean the logged-in tabs are shown. Any toast, including one already
        // shown, also ends the wait.
        waitUntil(() -> tabs.getMenu().size() == 5 || ShadowToast.getLatestToast() != null);
        // Null when no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 20-second deadline. The condition is checked before each idle, so a condition that
        // already holds costs one idle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // The sleep gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the task that made the condition true posted after it.
        idle();
    }

    /**
     * A portal on 127.0.0.1 that answers its next requests with these replies, one each, and then
     * takes no more connections, as when the network goes. Returns its base URL.
     */
    public static String replying(String... replies) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // The socket closes after the last reply, so later connections are refused.
            try (ServerSocket s = server) {
                for (String reply : replies) {
                    try (Socket c = s.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
                        long length = 0;
                        // Reads the headers up to the blank line. The header name is compared in
                        // lower case, and 15 is the length of "content-length:".
                        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                            if (h.toLowerCase().startsWith("content-length:"))
                                length = Long.parseLong(h.substring(15).trim());
                        }
                        // The body is read before replying so the client has finished sending.
                        // skip counts chars while Content-Length counts bytes; they agree only
                        // because the form is ASCII.
                        in.skip(length); // the form is URL-encoded: one char a byte
                        byte[] body = reply.getBytes(UTF_8);
                        // The length is in UTF-8 bytes, and Connection: close stops the client
                        // from reusing a socket that closes after this reply.
                        c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                        c.getOutputStream().write(body);
                    }
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Daemon, so an accept that never gets a connection does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** FileProvider caches its roots statically, and each Robolectric test has new folders. */
    public static void forgetFileProviderRoots() throws Exception {
        // Reads a private androidx field by name. If it is renamed, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void idle() {
        // Runs the tasks due now. Delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves what the activity's window shows (needs @GraphicsMode(NATIVE)) as target/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The window must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory, and target must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
