/*
 * Robolectric tests drive the launcher activity through a good and a refused login, an empty
 * field, an automatic login after a restart, clearing the login, the My page rows and a forgotten
 * password. Each test calls start(), which keeps the controller in app so that close() can end the
 * activity after the test. Login state sits in static fields of ApexTrackingApplication, so
 * close() also logs out to give the next test a logged-out start. The tabs and pages helpers read
 * the bottom navigation menu and the pager adapter, and the tests pair the tab at each index with
 * the page fragment at that index. Phone supplies the login, idle and wait helpers.
 */
package com.dalviria.apex.mainframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.ChangePasswordActivity;
import com.dalviria.apex.DocumentsActivity;
import com.dalviria.apex.MessageActivity;
import com.dalviria.apex.Phone;
import com.dalviria.apex.R;
import com.dalviria.apex.ViewPagerAdapter;
import com.dalviria.apex.saved.SavedSearchActivity;
import com.dalviria.apex.saved.SavedSearchFragment;
import com.dalviria.util.Network;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** Logging in and out through the launcher activity, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    /**
     * Set by start() and ended by close(); a test that closes it itself and then calls start()
     * again leaves the newer controller for close().
     */
    private ActivityController<? extends Activity> app;

    private Activity start() throws Exception {
        // The controller comes from Phone.start() and the activity is read from it, so a test can
        // hold both.
        app = Phone.start();
        return app.get();
    }

    @After
    public void close() {
        // ends the activity (and its Login receiver) and the login, which live on in statics
        app.close();
        ApexTrackingApplication.logout();
    }

    /**
     * The menu tells the two states apart: logged out it has two items with item_login first, and
     * logged in it has five.
     */
    private static Menu tabs(Activity root) {
        return ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).getMenu();
    }

    /**
     * The cast assumes the pager's adapter is a ViewPagerAdapter; getItem(i) gives the fragment
     * behind tab i.
     */
    private static ViewPagerAdapter pages(Activity root) {
        return (ViewPagerAdapter) ((ViewPager) root.findViewById(R.id.viewpager)).getAdapter();
    }

    @Test
    public void loginShowsTheFiveTabsAndKeepsTheUserInLowerCase() throws Exception {
        Activity root = start();
        // Before any login the first tab and the first page are the login ones.
        assertEquals(R.id.item_login, tabs(root).getItem(0).getItemId());
        assertTrue(pages(root).getItem(0) instanceof LoginFragment);

        // Phone.login returns null when the login succeeds and the error text when it is refused,
        // as the refused case below compares that text.
        assertNull(Phone.login(root, "Demo", "demo123"));

        int[] ids = {R.id.item_home, R.id.item_history, R.id.item_search, R.id.item_tool, R.id.item_my};
        Class<?>[] pages = {HomeFragment.class, HistoryFragment.class, SearchFragment.class,
                ToolsFragment.class, MyFragment.class};
        // Tab i and page i belong together, so one index checks both the menu id and the fragment
        // class.
        for (int i = 0; i < 5; i++) {
            assertEquals(ids[i], tabs(root).getItem(i).getItemId());
            assertEquals(pages[i], pages(root).getItem(i).getClass());
        }
        // the login page left by the logged-out pager is gone
        for (Object f : ((FragmentActivity) root).getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof LoginFragment);
        }
        // the fields stored at login are found under the name get_user() gives
        assertEquals("demo", ApexTrackingApplication.get_user());
        // The user typed "Demo", so this lookup finds stored fields only if they were saved under
        // the lower-case name.
        assertFalse(Network.getDisplayFieldsForFunction("Ocean B/L info.").isEmpty());
    }

    @Test
    public void wrongPasswordKeepsTheLoginPageWithItsMessage() throws Exception {
        Activity root = start();
        // A refusal returns the refused message, leaves the login tab first and keeps
        // m_bauthorized false.
        assertEquals(root.getString(R.string.error_login_refused), Phone.login(root, "demo", "wrong").toString());
        assertEquals(R.id.item_login, tabs(root).getItem(0).getItemId());
        assertFalse(ApexTrackingApplication.m_bauthorized);
    }

    @Test
    public void emptyFieldIsRefusedAndNothingIsSent() throws Exception {
        Activity root = start();
        ((EditText) root.findViewById(R.id.et_user)).setText("demo");
        // Only the user field is filled, so the click must set an error on the password field
        // instead of sending a request.
        root.findViewById(R.id.btn_login).performClick();
        assertEquals(root.getString(R.string.error_field_required),
                ((EditText) root.findViewById(R.id.et_password)).getError().toString());
        // the progress dialog shows only while a request runs
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedLoginLogsInByItselfAfterARestart() throws Exception {
        Activity root = start();
        assertNull(Phone.login(root, "demo", "demo123"));
        app.close();
        // The value saved under "password" in the "Apex" preferences must differ from the password
        // as it was typed.
        assertNotEquals("demo123", RuntimeEnvironment.getApplication().getSharedPreferences("Apex", 0).getString("password", null));

        // a new process: the statics start empty and the application restores the saved login
        for (String name : new String[]{"m_user", "m_password"}) {
            // The statics are private, so reflection sets m_user and m_password to empty strings
            // to copy a fresh process before onCreate restores them from the preferences.
            Field f = ApexTrackingApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "");
        }
        ApexTrackingApplication.m_bauthorized = false;
        ((ApexTrackingApplication) RuntimeEnvironment.getApplication()).onCreate();

        Activity again = start();
        // The restored login runs asynchronously, so the test waits until the five tabs appear
        // before checking the flag.
        Phone.waitUntil(() -> tabs(again).size() == 5);
        assertTrue(ApexTrackingApplication.m_bauthorized);
    }

    @Test
    public void clearLoginReturnsToTheLoginPageAndTheNextRequestCarriesNoUser() throws Exception {
        Activity root = start();
        assertNull(Phone.login(root, "demo", "demo123"));
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_tool);
        Phone.idle();

        // The tools page is the fourth tab, index 3.
        ListView list = ((ListFragment) pages(root).getItem(3)).getListView();
        int row = 0;
        // Rows whose item is null are skipped; the loop stops at the row whose map has type
        // "clear_login".
        while (list.getAdapter().getItem(row) == null
                || !"clear_login".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("type"))) {
            row++;
        }
        // The click opens a confirmation dialog, and its positive button clears the login.
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        // After clearing, the menu is back to two items with the login tab first.
        assertEquals(2, tabs(root).size());
        assertEquals(R.id.item_login, tabs(root).getItem(0).getItemId());
        // prepare_addtional_params fills "user" and "pwd" into a request Bundle; after clearing,
        // both read as empty strings.
        Bundle request = new Bundle();
        Network.prepare_addtional_params(request);
        assertEquals("", request.getString("user"));
        assertEquals("", request.getString("pwd"));
    }

    @Test
    public void myPageRowsOpenTheirScreens() throws Exception {
        Activity root = start();
        assertNull(Phone.login(root, "demo", "demo123"));
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_my);
        Phone.idle();

        // The My page is the fifth tab, index 4.
        ListView list = ((ListFragment) pages(root).getItem(4)).getListView();
        Class<?>[] screens = {SavedSearchActivity.class, MessageActivity.class, DocumentsActivity.class,
                ChangePasswordActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // data rows follow the header row
            list.performItemClick(null, i + 1, 0);
            // Each click starts one activity, and getNextStartedActivity takes them off in order,
            // so screens[i] must match the row at i + 1.
            assertEquals(screens[i].getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        }
        // ActivityController is AutoCloseable, so the saved-search activity is ended when the
        // block exits.
        try (ActivityController<SavedSearchActivity> saved = Robolectric.buildActivity(SavedSearchActivity.class).setup()) {
            assertTrue(saved.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                    instanceof SavedSearchFragment);
            // The title is read from the platform action bar, getActionBar(), not from the support
            // one.
            assertEquals("Saved Searches", saved.get().getActionBar().getTitle().toString());
        }
    }

    @Test
    public void forgottenPasswordIsSentForUserAndEmail() throws Exception {
        Activity root = start();
        ((EditText) root.findViewById(R.id.et_user)).setText("demo");
        // With the user filled in, the forgot button opens a dialog that asks for an email
        // address.
        root.findViewById(R.id.btn_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_email)).setText("demo@brightleaf.test");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request runs asynchronously, so the toast appears only once the reply has been
        // handled.
        Phone.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(root.getString(R.string.msg_password_sent), ShadowToast.getTextOfLatestToast().toString());
    }
}
