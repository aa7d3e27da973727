package com.dalviria.apex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README), not part of the test suite: runs the app against the
 * portal stand-in and saves its first screen as target/start.png. With -Dapex.user and
 * -Dapex.password it logs in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Not part of the suite, but a Robolectric test so that it can run the app with native
     * graphics and render a real screenshot.
     */
    @Test
    public void start() throws Exception {
        Activity root = Phone.start().get();
        String user = System.getProperty("apex.user");
        // Without -Dapex.user the login is skipped and the screenshot shows the screen as first
        // started.
        if (user != null) {
            // A missing password is sent as an empty one. A null result means the login went
            // through.
            CharSequence message = Phone.login(root, user, System.getProperty("apex.password", ""));
            System.out.println(message == null ? "Logged in as " + user : "Login: " + message);
        }
        System.out.println("Screenshot: " + Phone.screenshot(root, "start").getAbsolutePath());
    }
}
