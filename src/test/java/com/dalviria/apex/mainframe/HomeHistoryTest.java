/*
 * Checks the Recent list with its map, the KPI pages and the History list inside the logged-in
 * root activity, running under Robolectric with native graphics so the map can draw. Each test
 * logs in as demo, reaches a screen by a tab or segment click, and finds its fragment by searching
 * the fragment tree recursively. Loaded counts are awaited with Phone.waitUntil before any
 * assertion. Tests that swap a Network URL for a reply built in the test restore it in finally.
 */
package com.dalviria.apex.mainframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalviria.apex.ApexTrackingApplication;
import com.dalviria.apex.Phone;
import com.dalviria.apex.R;
import com.dalviria.apex.SegmentView;
import com.dalviria.apex.kpi.KPICell;
import com.dalviria.util.Network;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zaltavan.usai.com.apexmap.mapkit.ApexMapLegalOverlay;
import zaltavan.usai.com.apexmap.mapkit.ApexMapView;

/** Home (Recent with its map, KPI) and History, through the tabs of the logged-in root screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeHistoryTest {
    private ActivityController<? extends Activity> phone;
    private RootActivity root;

    @Before
    public void logIn() throws Exception {
        // Puts osmdroid's tile cache under the app's files directory, where tiles fetched in the
        // map test are stored.
        Configuration.getInstance().setOsmdroidTileCache(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiles"));
        phone = Phone.start();
        root = (RootActivity) phone.get();
        assertNull(Phone.login(root, "demo", "demo123"));
    }

    /** Local broadcasts and the login outlive a test in statics, so both are ended. */
    @After
    public void close() {
        phone.close();
        ApexTrackingApplication.logout();
    }

    /**
     * Depth-first search. A fragment of the type is returned before its children are searched.
     * Only added fragments are descended into, because androidx throws when asked for the child
     * manager of an unattached fragment.
     */
    private <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Waits until the fragment exists, then searches once more to return it.
        Phone.waitUntil(() -> find(root.getSupportFragmentManager().getFragments(), type) != null);
        return find(root.getSupportFragmentManager().getFragments(), type);
    }

    private void tab(int item) {
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        Phone.idle();
    }

    private void tapLogo() {
        // Clicks every ImageButton in the toolbar. The logo is the one these tests expect to find
        // there.
        ViewGroup bar = root.findViewById(R.id.tool_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private String alert() {
        // Reads the message view of the latest dialog, whichever dialog class it is.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void recentListsTheShipmentsPutsTheFirstOnTheMapAndOpensADetail() throws Exception {
        RecentFragment recent = shown(RecentFragment.class);
        Phone.waitUntil(() -> recent.searchresult.get_count() > 0);
        assertEquals(9, recent.searchresult.get_count()); // the company's 12 less 3 delivered
        assertEquals("HB24107", recent.searchresult.datalist.get(0).get("hbol"));
        ApexMapView map = recent.getView().findViewById(R.id.service_location_map_view);
        List<String> pins = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                pins.add(((Marker) overlay).getTitle() + ": " + ((Marker) overlay).getSubDescription());
            }
        }
        assertTrue(pins.toString(), pins.contains("Shanghai: Port Of Load Yangshan Terminal, Shanghai, China"));
        assertTrue(pins.toString(), pins.contains("Oakland: Port Of Discharge Port of Oakland, CA, USA"));
        assertTrue(map.getOverlays().get(0) instanceof ApexMapLegalOverlay); // kept when pins change
        // drawing asks for the tiles, which the stand-in serves through apex.tile_url
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws up to 50 times, 200 ms apart, for about ten seconds in all, until a tile has been
        // cached. The sleep and idle between draws give the tile load time to finish.
        for (int i = 0; i < 50 && map.getTileProvider().getTileCache().getSize() == 0; i++) {
            map.draw(canvas);
            Thread.sleep(200);
            Phone.idle();
        }
        assertTrue(map.getTileProvider().getTileCache().getSize() > 0);

        ListView list = recent.getListView();
        // Position 2 of the list is shipment HB24103, which becomes the detail's cargo_criterion.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent detail = shadowOf(root).getNextStartedActivity();
        assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("HB24103", detail.getStringExtra("cargo_criterion"));
    }

    @Test
    public void kpiShowsAPagePerKpiAndALegendTapHidesItsShare() {
        ((SegmentView) root.findViewById(R.id.segmentview)).getChildAt(1).performClick();
        KPIFragment kpi = shown(KPIFragment.class);
        Phone.waitUntil(() -> kpi.mKPIArr.size() > 0);
        assertEquals(3 + 2, kpi.mKPIPager.getAdapter().getCount()); // one more at each end to wrap
        // The title counts pages among the 3 KPIs, starting on the first.
        assertEquals("1/3", root.getTitle().toString());
        assertEquals(8, kpi.mKPIArr.get(0).total); // the company's ocean shipments
        KPICell cell = null;
        for (int i = 0; i < kpi.mKPIPager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset.
            if (kpi.mKPIPager.getChildAt(i).getLeft() == kpi.mKPIPager.getScrollX()) {
                cell = (KPICell) kpi.mKPIPager.getChildAt(i);
            }
        }
        ViewGroup first = cell.findViewWithTag(0);
        TextView second = ((ViewGroup) cell.findViewWithTag(1)).findViewById(R.id.name_tv);
        assertEquals("Arrived(25.00%)", second.getText().toString()); // 4 stages, 2 shipments each

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5, 5) make a tap on the first legend row. Idling 500 ms
        // lets the tap and the redraw run.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(kpi.mKPIArr.get(0).items.get(0).display);
        assertEquals("Departed", ((TextView) first.findViewById(R.id.name_tv)).getText().toString());
        // With Departed hidden, Arrived's 2 of the remaining 6 shipments gives 33.33%.
        assertEquals("Arrived(33.33%)", second.getText().toString());
    }

    @Test
    public void kpiDataWithoutColorsShowsItsPage() throws Exception {
        String url = Network.URL_KPI;
        try {
            // The arr_val entry has no colour fields, yet the page is still built, with total 2
            // and the title 1/1.
            Network.URL_KPI = Phone.replying("{\"result\":2,\"month\":[{\"key\":\"Shipment\",\"val\":\"3\"}],"
                    + "\"KPI\":[{\"name\":\"Ocean Shipment Status\",\"total\":2,\"module_name\":\"Ocean B/L info.\","
                    + "\"arr_val\":[{\"A_val\":\"2\",\"full_title\":\"Departed\",\"title\":\"Departed\",\"display\":true}]}]}")
                    + "/main_new_29.php";
            ((SegmentView) root.findViewById(R.id.segmentview)).getChildAt(1).performClick();
            KPIFragment kpi = shown(KPIFragment.class);
            Phone.waitUntil(() -> kpi.mKPIArr.size() > 0);
            assertEquals(2, kpi.mKPIArr.get(0).total);
            assertEquals("1/1", root.getTitle().toString());
        } finally {
            Network.URL_KPI = url;
        }
    }

    @Test
    public void historyLoadsTenThenTheNextPageThenSaysThereIsNoMore() {
        tab(R.id.item_history);
        HistoryFragment history = shown(HistoryFragment.class);
        Phone.waitUntil(() -> history.searchresult.get_count() == 10);
        ListView list = history.getListView();
        list.setSelection(list.getCount() - 1); // the "load more" footer comes into view
        Phone.waitUntil(() -> history.searchresult.get_count() == 12);
        // After 12 rows, trying to load further shows this alert.
        assertEquals("No More Data", alert());
    }

    @Test
    public void theLogoSwitchesPersonModeAndTheListsReloadWithOwnShipments() {
        RecentFragment recent = shown(RecentFragment.class);
        Phone.waitUntil(() -> recent.searchresult.get_count() == 9);
        tab(R.id.item_history);
        HistoryFragment history = shown(HistoryFragment.class);
        Phone.waitUntil(() -> history.searchresult.get_count() == 10);

        tapLogo();
        // The logo click turns on person mode in the application instance.
        assertTrue(ApexTrackingApplication.get_instance().getPersonMode());
        Phone.waitUntil(() -> history.searchresult.get_count() == 9); // demo's own 9 of 12
        tab(R.id.item_home);
        Phone.waitUntil(() -> recent.searchresult.get_count() == 7); // less 2 delivered
    }

    @Test
    public void aReplyWithAnErrorShowsItsMessage() {
        RecentFragment recent = shown(RecentFragment.class);
        Phone.waitUntil(() -> recent.searchresult.get_count() == 9);
        // Storing a different password for demo makes the reload's request fail.
        ApexTrackingApplication.login("demo", "an old password"); // changed on another phone
        tapLogo();
        // The AlertDialog awaited is the androidx one imported here.
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("User name or password is not right.", alert());
        // The list keeps its earlier 9 rows when the reload fails.
        assertEquals(9, recent.searchresult.get_count());
    }
}
