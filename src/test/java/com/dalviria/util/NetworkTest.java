/*
 * Tests the rules Network adds on top of the portal's replies: the codes get_Auth returns, the
 * fields and actions it stores, re-login during a password change, rollback of a bad function list
 * and the version check. The codes seen here are 2 for an accepted login, 0 for a refused one, -3
 * for an empty or missing reply, -4 for no network and -9 for a function list that is rolled back.
 * The URL constants are static and shared with later tests, so each test that points one elsewhere
 * restores it in a finally block.
 */
package com.dalviria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** The rules util.Network adds on top of the portal's replies, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void startPortal() {
        // Runs before every test so each one has the portal server to reach.
        PortalServer.start();
    }

    @Test
    public void loginStoresFieldsAndActionsAndASecondLoginWithTheSameAuthVerKeepsThem() {
        // 2 means the portal accepted the login, and the function's fields and actions have been
        // stored in the local database.
        assertEquals(2, Network.get_Auth("demo", "demo123"));
        assertEquals("demo", ApexTrackingApplication.get_user());
        assertEquals("[\"Tracking\",\"Detail\",\"Document\"]",
                dbUtil.getActionsForFunction("Ocean B/L info.").toString());
        // the portal's default columns are dropped and three of the others are shown
        assertEquals("m_bol,carrier,vessel", Network.getDisplayFieldsForFunction("Ocean B/L info."));

        // the user shows every result field, as Customize Fields does
        android.database.sqlite.SQLiteDatabase db = dbUtil.OpenDB(RuntimeEnvironment.getApplication(), null, true);
        // Sets show = 1 on the demo user's rows with behavior = 1, which is what customizing the
        // fields does.
        db.execSQL("update fields_info set show = 1 where user = 'demo' and behavior = 1");
        dbUtil.CloseDB(db);

        // The second login brings the same auth version, so the user's choices survive and all six
        // fields now show.
        assertEquals(2, Network.get_Auth("demo", "demo123"));
        assertEquals("m_bol,carrier,vessel,voyage,pol,pod", Network.getDisplayFieldsForFunction("Ocean B/L info."));
    }

    @Test
    public void noNetworkGivesMinusFour() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, get_Auth returns -4 without sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-4, Network.get_Auth("demo", "demo123"));
    }

    @Test
    public void emptyReplyGivesMinusThree() throws Exception {
        // Saved so that the finally block can put both static URLs back for the other tests.
        String auth = Network.URL_UPDATE_AUTH;
        String home = Network.URL_HOME;
        try {
            // A page the portal does not have gives no usable reply: get_Auth returns -3, and
            // request_home builds a JSON object with result -3 and an err_msg that starts with
            // "Net Error".
            Network.URL_UPDATE_AUTH = Network.BASE_URL + "/no_such_page.php";
            Network.URL_HOME = Network.URL_UPDATE_AUTH;
            assertEquals(-3, Network.get_Auth("demo", "demo123"));
            JSONObject reply = Network.request_home();
            assertEquals(-3, reply.getInt("result"));
            assertTrue(reply.getString("err_msg").startsWith("Net Error"));
        } finally {
            Network.URL_UPDATE_AUTH = auth;
            Network.URL_HOME = home;
        }
    }

    @Test
    public void changePasswordAnsweredWithFourLogsInAgainAndIsSentOnceMore() throws Exception {
        // logged in on an earlier run: the portal has no session for this user yet
        ApexTrackingApplication.login("demo", "demo123");
        // The portal answers the first attempt with 4; Network logs in again, sends the change
        // once more and returns 2.
        assertEquals(2, Network.change_pass("demo123", "newpass1", "demo"));
        // Afterwards the old password is refused with 0 and the new one is accepted with 2.
        assertEquals(0, Network.get_Auth("demo", "demo123"));
        assertEquals(2, Network.get_Auth("demo", "newpass1"));

        // the network goes after the 4: no reply to the second request
        String pass = Network.URL_RETRIEVE_PASS;
        try {
            // Phone.replying gives a base URL whose server answers every request with the given
            // body, so the retry after the 4 gets no usable reply and change_pass returns -3.
            Network.URL_RETRIEVE_PASS = Phone.replying("{\"result\":4}") + "/main_new_29.php";
            assertEquals(-3, Network.change_pass("newpass1", "newpass2", "demo"));
        } finally {
            Network.URL_RETRIEVE_PASS = pass;
        }
    }

    @Test
    public void aFunctionListMissingAKeyIsRolledBackAndTheNextLoginStoresItsFields() throws Exception {
        String auth = Network.URL_UPDATE_AUTH;
        try {
            // The reply passes the version check but its function entry is incomplete, so get_Auth
            // returns -9 and the partial data is rolled back.
            Network.URL_UPDATE_AUTH = Phone.replying("{\"result\":1,\"header\":{\"client_ver\":\"2.80\",\"update\":true,"
                    + "\"ver\":9},\"functions\":{\"Ocean Booking\":{\"search\":{},\"result\":{}}}}") + "/main_new_29.php";
            assertEquals(-9, Network.get_Auth("demo", "demo123"));
        } finally {
            Network.URL_UPDATE_AUTH = auth;
        }
        // A normal login after the rollback stores the fields again; get_fields returns them as
        // one comma-separated string.
        assertEquals(2, Network.get_Auth("demo", "demo123"));
        assertEquals("carrier,vessel,voyage", dbUtil.get_fields("demo", "Ocean Booking"));
    }

    @Test
    public void aNewerVersionWithATwoDigitPartLogsIn() {
        Context app = RuntimeEnvironment.getApplication();
        // Read part by part as numbers, "10.0" is above 2.80, though as text it would sort before
        // "2.80"; the login must still return 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "10.0";
        assertEquals(2, Network.get_Auth("demo", "demo123")); // the portal asks for 2.80 at least
    }
}
