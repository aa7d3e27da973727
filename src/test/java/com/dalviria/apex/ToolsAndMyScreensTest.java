/*
 * Drives the rows of the Tools and My tabs in a session logged in as demo under Robolectric, and
 * checks each screen they open against stubs/portal/portal.json. Each test starts from the root
 * activity that logIn signs in, and close ends that activity and logs out afterwards. A row is
 * tapped through tapRow, and opened then reads the Intent the tap fired and builds the target
 * activity from it, so the screen starts as if the platform had launched it. Tests that point a
 * Network URL at a reply built in the test restore the URL in a finally block.
 */
package com.dalviria.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zaltavan.usai.com.apexmap.mapkit.ApexMapView;

/** The screens of the Tools and My tabs' rows, opened from the tabs of a logged-in user, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolsAndMyScreensTest {

    /**
     * Controller of the root activity from Phone.start, kept so close can end its lifecycle.
     */
    private ActivityController<? extends Activity> app;
    private Activity root;

    @Before
    public void logIn() throws Exception {
        app = Phone.start();
        root = app.get();
        // Phone.login returns null when the login succeeds and otherwise returns the message that
        // refused it. The password demo123 is also the old password the change-password test
        // types.
        assertNull(Phone.login(root, "demo", "demo123"));
    }

    @After
    public void close() {
        app.close();
        // Ends the login through ApexTrackingApplication so the next test's logIn signs in again.
        ApexTrackingApplication.logout();
    }

    /** The stand-in's data, to compare what the screens show with what the portal holds. */
    private static JSONObject portalData() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory. The bytes are decoded as UTF-8 before they are parsed.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), "UTF-8"));
    }

    /** Taps the row with this title on the Tools or My tab, as the user does. */
    private void tapRow(int tab, String title) {
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        // Lets the tab switch finish so the pager's current item belongs to the newly selected
        // tab.
        Phone.idle();
        ViewPager pager = root.findViewById(R.id.viewpager);
        // The current pager page is a ListFragment taken from the ViewPagerAdapter. Its adapter
        // items are Maps whose title entry is matched below.
        ListView rows = ((ListFragment) ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getListView();
        // The loop keeps going after a match, so every row that has the title is clicked.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) { // row 0 is the list's header
            if (title.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("title"))) {
                // With a null view, the click passes position i and id i to the list's item
                // listener.
                rows.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Returns the root so the call can be passed straight to opened.
     */
    private Activity tapped(int tab, String title) {
        tapRow(tab, title);
        return root;
    }

    /** Starts the screen the last tapped row asked for. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the recorded Intent off Robolectric's queue, so a started
        // screen can be checked only once. It returns null when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the row started a different screen, compared by class name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the screen has built its
        // views before the test reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        // ProgressDialog is a subclass of AlertDialog, so it is ruled out to wait for a plain
        // alert rather than a progress dialog.
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void announcementsPageOnMoreShowSentImagesAndOpenThePage() throws Exception {
        AnnouncementActivity screen = opened(tapped(R.id.item_tool, "Announcements"), AnnouncementActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        TextView more = screen.findViewById(R.id.text_page);
        // More... appears once the first page is in. Its 10 records plus the footer give 11
        // adapter rows.
        Phone.waitUntil(() -> "More...".contentEquals(more.getText()));
        assertEquals(10 + 1, list.getAdapter().getCount()); // the footer is a row too

        // Loads the next page. The 12 records come to 13 rows with the footer, and the footer
        // switches to No more items.
        more.performClick();
        Phone.waitUntil(() -> "No more items".contentEquals(more.getText()));
        assertEquals(12 + 1, list.getAdapter().getCount());

        // the second record carries an image, the first one falls back to the default icon
        View withImage = list.getAdapter().getView(1, null, list);
        View without = list.getAdapter().getView(0, null, list);
        assertTrue(((ImageView) withImage.findViewById(R.id.iv_thumb)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.mode_announcement,
                shadowOf(((ImageView) without.findViewById(R.id.iv_thumb)).getDrawable()).getCreatedFromResId());

        // Position 12 is the footer, because the 12 records take positions 0 to 11.
        shadowOf(list).performItemClick(12); // the footer row opens nothing
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Position 11 is the last record and matches index 11 of the Announcements array.
        shadowOf(list).performItemClick(11);
        Intent page = opened(screen, WebActivity.class).getIntent();
        JSONObject last = portalData().getJSONObject("news").getJSONArray("Announcements").getJSONObject(11);
        assertEquals(last.getString("title"), page.getStringExtra("title"));
        // The page URL ends with the record's id as its id parameter.
        assertTrue(page.getStringExtra("url").endsWith("id=" + last.getString("id")));
    }

    /** The phone's contacts: one, whose name begins with the first service location's. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // With no projection, the cursor still gets an _id column to hold the one-value filter
            // row.
            MatrixCursor c = new MatrixCursor(columns != null ? columns : new String[] {"_id"});
            // A name lookup under contacts/filter finds one contact with id 7. A query on
            // structured-name data returns one row with five values. MatrixCursor.addRow throws
            // unless the projection has exactly as many columns as the row has values.
            if (uri.getPath().startsWith("/contacts/filter/")) {
                c.addRow(new Object[] {7});
            } else if (selection.contains(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                c.addRow(new Object[] {"Portal Logistics Shanghai Pudong", null, null, "Portal Logistics Shanghai Pudong", 70});
            }
            return c;
        }

        /**
         * onCreate returns true so the provider counts as started. Writes and type lookups do
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The map's markers, once there are any. */
    private static List<Marker> markers(ApexMapView map) {
        List<Marker> markers = new ArrayList<>();
        // The list is cleared and refilled on each poll, so it holds the markers from the check
        // that first found at least one.
        Phone.waitUntil(() -> {
            markers.clear();
            // Other overlays, such as the legal overlay, share the list and are skipped.
            for (Overlay o : map.getOverlays()) {
                if (o instanceof Marker) markers.add((Marker) o);
            }
            return !markers.isEmpty();
        });
        return markers;
    }

    @Test
    public void serviceLocationsAreMarkersAndABubbleTapStartsTheContactInsert() throws Exception {
        InnerMapActivity screen = opened(tapped(R.id.item_tool, "Service Location"), InnerMapActivity.class);
        ApexMapView map = screen.findViewById(R.id.service_location_map_view);
        List<Marker> markers = markers(map);
        // Each location in the data is expected to become exactly one marker.
        assertEquals(portalData().getJSONArray("locations").length(), markers.size());
        JSONObject first = portalData().getJSONArray("locations").getJSONObject(0);
        // Markers keep the order of the locations, so the first marker carries the first company's
        // title.
        assertEquals(first.getString("company"), markers.get(0).getTitle());

        // a contact of a longer name is another one: a new contact is offered, none replaced
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        // The info window is shown, and the main looper is idled so its view is laid out and has
        // bounds to aim the touch at.
        markers.get(0).showInfoWindow();
        ShadowLooper.idleMainLooper();
        View bubble = markers.get(0).getInfoWindow().getView();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the bubble's centre, sent through the map, is all this touch
        // consists of. No ACTION_UP follows before the insert is checked.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                (bubble.getLeft() + bubble.getRight()) / 2f, (bubble.getTop() + bubble.getBottom()) / 2f, 0));

        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(first.getString("company"), insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The data extra is compared as text, so each value only has to appear in its string form.
        String data = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).toString();
        for (String key : new String[]{"telephone", "fax", "email", "address"}) {
            assertTrue(key, data.contains(first.getString(key)));
        }
    }

    @Test
    public void aServiceLocationWithoutCoordinatesIsLeftOffTheMap() throws Exception {
        JSONArray all = portalData().getJSONArray("locations");
        // The first record gets an empty latitude and the second is left as it is. They are
        // wrapped under records with the keys record0 and record1.
        JSONObject records = new JSONObject().put("record0", all.getJSONObject(0).put("latitude", ""))
                .put("record1", all.getJSONObject(1));
        String locations = Network.URL_LOCATIONS;
        try {
            // Phone.replying gives a base URL that answers with this body, and the endpoint path
            // is appended to it.
            Network.URL_LOCATIONS = Phone.replying(new JSONObject().put("result", 2).put("total", 2)
                    .put("records", records).toString()) + "/mobile_news26.php";
            InnerMapActivity screen = opened(tapped(R.id.item_tool, "Service Location"), InnerMapActivity.class);
            List<Marker> markers = markers(screen.findViewById(R.id.service_location_map_view));
            // Only the second location becomes a marker.
            assertEquals(1, markers.size());
            assertEquals(all.getJSONObject(1).getString("company"), markers.get(0).getTitle());
        } finally {
            // Restores the URL so later tests reach the usual locations reply.
            Network.URL_LOCATIONS = locations;
        }
    }

    @Test
    public void checkUpdateOffersANewerVersionForDownloadAndElseSaysUpToDate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the installed version name to 2.80, below the 2.90 the check then offers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.80";
        tapRow(R.id.item_tool, "Check Update");
        AlertDialog offer = waitForDialog();
        assertEquals("New version 2.90 is available", shadowOf(offer).getTitle().toString());
        // Accepting the offer queues one DownloadManager request, whose URI ends in the 2.90 apk.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/apex-2.90.apk"));

        // With the installed version at 2.90, the check finds nothing newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.90";
        // Clears the first offer so waitForDialog cannot return it again.
        ShadowDialog.reset();
        tapRow(R.id.item_tool, "Check Update");
        assertEquals("you are up to date.", shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    public void messagesOfTheUserOpenAsReadAndAreMarkedOrDeletedTogether() throws Exception {
        SQLiteDatabase db = dbUtil.OpenDB(RuntimeEnvironment.getApplication(), null, true);
        // Two rows belong to demo and one to clerk, so the screen should list only demo's two.
        String[][] rows = {{"demo", "SH1"}, {"demo", "SH2"}, {"clerk", "SH3"}};
        for (String[] row : rows) { // as the push feature would store them
            ContentValues v = new ContentValues();
            v.put("user", row[0]);
            v.put("s_id", row[1]);
            v.put("e_id", "E" + row[1]);
            v.put("msgcount", 1);
            v.put("message", row[1] + " has arrived");
            v.put("create_time", System.currentTimeMillis());
            v.put("read", 0);
            db.insert("push_message", null, v);
        }
        dbUtil.CloseDB(db);

        MessageActivity screen = opened(tapped(R.id.item_my, "Messages"), MessageActivity.class);
        assertEquals("Messages", screen.getActionBar().getTitle().toString());
        assertEquals(2, screen.getListView().getAdapter().getCount());
        shadowOf(screen.getListView()).performItemClick(0); // newest first
        // Position 0 is SH2, inserted after SH1. Reading the flags newest first gives SH3, SH2 and
        // SH1, so only the middle flag is set.
        assertEquals("[0, 1, 0]", readFlags()); // clerk's row, then demo's two
        MessageDetailActivity shown = opened(screen, MessageDetailActivity.class);
        assertEquals("SH2 has arrived", ((TextView) shown.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Message", shown.getActionBar().getTitle().toString());

        // Marks demo's remaining row, SH1, as read and leaves clerk's row unread.
        shadowOf(screen).clickMenuItem(R.id.action_markallread);
        assertEquals("[0, 1, 1]", readFlags());
        shadowOf(screen).clickMenuItem(R.id.action_deleteall);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[0]", readFlags()); // clerk's row stays
        assertEquals(0, screen.getListView().getAdapter().getCount());
    }

    /** The read flags of push_message, newest row first. */
    private static String readFlags() {
        SQLiteDatabase db = dbUtil.OpenDB(RuntimeEnvironment.getApplication(), null, false);
        // Descending _id puts the rows newest first, since _id grows with each insert.
        Cursor c = db.rawQuery("select read from push_message order by _id desc", null);
        List<Integer> flags = new ArrayList<>();
        while (c.moveToNext()) flags.add(c.getInt(0));
        // The cursor is closed before the database it reads from.
        dbUtil.CloseCursor(c);
        dbUtil.CloseDB(db);
        return flags.toString();
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndTheNewOneIsUsedAfterwards() throws Exception {
        ChangePasswordActivity screen = opened(tapped(R.id.item_my, "Change Password"), ChangePasswordActivity.class);
        // The tries are, in order: new passwords that differ, a wrong old password, and a correct
        // change.
        String[][] tries = {{"demo123", "newpass1", "newpass2"}, {"wrong", "newpass1", "newpass1"}, {"demo123", "newpass1", "newpass1"}};
        String[] outcomes = new String[tries.length];
        for (int i = 0; i < tries.length; i++) {
            // Clears the dialogs so each try reads its own outcome.
            ShadowDialog.reset();
            ((TextView) screen.findViewById(R.id.old_password)).setText(tries[i][0]);
            ((TextView) screen.findViewById(R.id.new_password)).setText(tries[i][1]);
            ((TextView) screen.findViewById(R.id.new_password_confirm)).setText(tries[i][2]);
            screen.findViewById(R.id.btn_ok).performClick();
            // A mismatch is shown as an error on the confirm field. Only when that field has no
            // error is a reply dialog awaited.
            CharSequence error = ((TextView) screen.findViewById(R.id.new_password_confirm)).getError();
            outcomes[i] = error != null ? error.toString() : shadowOf(waitForDialog()).getTitle().toString();
        }
        assertEquals("New passwords not same", outcomes[0]);
        assertEquals(screen.getString(R.string.str_failed_to_changepassword), outcomes[1]);
        assertEquals(screen.getString(R.string.str_change_success), outcomes[2]);

        // the next request is sent with the new password, and the next start logs in with it
        assertEquals(2, Network.request_home().getInt("result"));
        assertEquals("newpass1", ApexTrackingApplication.get_pass());
    }

    @Test
    public void aboutShowsTheVersionAndTheLicenseAndHistoryShowsItsPage() throws Exception {
        AboutActivity about = opened(tapped(R.id.item_tool, "About"), AboutActivity.class);
        // The version shown matches the 2.90 that the update check treats as current.
        assertEquals("2.90", ((TextView) about.findViewById(R.id.about_ver_value_tv)).getText().toString());
        // This row opens LicenseActivity, whose text includes the Apache License.
        about.findViewById(R.id.tv_androidpdfviewer).performClick();
        LicenseActivity license = opened(about, LicenseActivity.class);
        assertTrue(((TextView) license.findViewById(R.id.tv_license)).getText().toString().contains("Apache License"));

        ApexHistoryActivity history = opened(tapped(R.id.item_tool, "Apex History"), ApexHistoryActivity.class);
        // The page is loaded as data, and Robolectric records it. Decoding with flag 0,
        // Base64.DEFAULT, gives back the HTML.
        String page = shadowOf((android.webkit.WebView) history.findViewById(R.id.webView1)).getLastLoadData().data;
        assertTrue(new String(android.util.Base64.decode(page, 0), "UTF-8").contains("<h2>Apex History</h2>"));
    }

    @Test
    public void documentsSearchOnlineAndListTheDownloadedPdfsToOpenOrShare() throws Exception {
        DocumentsActivity documents = opened(tapped(R.id.item_my, "Documents"), DocumentsActivity.class);
        assertEquals("Documents", documents.getActionBar().getTitle().toString());
        ListView rows = documents.findViewById(android.R.id.list);
        // Row 0 opens the online search with the function_name Download Document.
        shadowOf(rows).performItemClick(0);
        SearchListActivity search = opened(documents, SearchListActivity.class);
        assertEquals("Download Document", search.getIntent().getStringExtra("function_name"));
        search.findViewById(R.id.btnok).performClick();
        // btnok runs the search, and SearchTest opens the result screen, whose list must not be
        // empty.
        assertTrue(SearchTest.list(SearchTest.open(shadowOf(search).getNextStartedActivity())).getCount() > 0);

        File folder = new File(ApexTrackingApplication.get_instance().getDocumentDir());
        // Two empty files are created in the document folder. Only BL100.pdf is listed, so the
        // count is 1.
        new FileOutputStream(new File(folder, "BL100.pdf")).close();
        new FileOutputStream(new File(folder, "notes.txt")).close();
        shadowOf(rows).performItemClick(1);
        LocalDocumentActivity screen = opened(documents, LocalDocumentActivity.class);
        assertEquals("View downloaded document", screen.getActionBar().getTitle().toString());
        ListView list = screen.getListView();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // The started Intent carries the viewing Intent in EXTRA_INTENT.
        Intent open = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().getPath().endsWith("/BL100.pdf"));

        // The first child exists only because setup laid out the list's rows.
        list.getChildAt(0).findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/BL100.pdf"));
    }
}
