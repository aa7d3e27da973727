/*
 * Robolectric tests of searching: the search form SearchListActivity, the result list
 * ApexResultActivity it opens with paging, empty message and row detail, saved searches with
 * swipe-to-delete, the KPI drill-down, and the field customizer that picks which extra columns
 * rows show, a choice dbUtil.get_fields stores per user and module. logIn authenticates demo
 * through Network.get_Auth before each test, and root() starts the launcher, which logs in by
 * itself with that saved login. The static helpers search and open drive a form and wait until the
 * result's refresh spinner stops, and rows reduces each row to its title and column labels for
 * comparison.
 */
package com.dalviria.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalviria.apex.apexresult.ApexResultActivity;
import com.dalviria.apex.apexresult.ApexResultPresenter;
import com.dalviria.apex.kpi.KPIItemButton;
import com.dalviria.apex.mainframe.NewDetailActivity;
import com.dalviria.apex.saved.SavedSearchActivity;
import com.dalviria.apex.saved.SavedSearchFragment;
import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portal.PortalServer;

/** The search form, the result list it opens, saved searches and the result columns, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void logIn() {
        PortalServer.start();
        // Logging in through the network call skips the login page; get_Auth must return 2 for
        // demo, and the saved login is what result screens and root() act under.
        assertEquals(2, Network.get_Auth("demo", "demo123"));
    }

    /**
     * Set only by root(), so logOut closes it only when a test started the launcher.
     */
    private ActivityController<? extends Activity> app;

    @After
    public void logOut() {
        if (app != null) {
            app.close();
        }
        // The login lives in statics, so it is cleared here before the next test's logIn.
        ApexTrackingApplication.logout();
    }

    static ApexResultActivity search(String module, String field, String value) {
        // The module name serves as both function_name and title.
        return search(new Intent().putExtra("function_name", module).putExtra("title", module), field, value);
    }

    /** Fills one field of the form (if any), taps OK and opens the result screen it starts. */
    static ApexResultActivity search(Intent formIntent, String field, String value) {
        SearchListActivity form = Robolectric.buildActivity(SearchListActivity.class, formIntent).setup().get();
        // Expanding the table shows the field rows, whose aname view's tag holds the field key.
        form.findViewById(R.id.search_table_expand_btn).performClick();
        ViewGroup rows = form.findViewById(R.id.ll_list);
        // Only the row whose key equals field gets the value; a key absent from the form leaves
        // every row empty, so the search runs unfiltered.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.aname).getTag().equals(field)) {
                ((EditText) rows.getChildAt(i).findViewById(R.id.edit_val)).setText(value);
            }
        }
        form.findViewById(R.id.btnok).performClick();
        // The OK tap only records the result intent; open() builds the result activity from it.
        return open(shadowOf(form).getNextStartedActivity());
    }

    static ApexResultActivity open(Intent intent) {
        final ApexResultActivity result = Robolectric.buildActivity(ApexResultActivity.class, intent).setup().get();
        // Loading shows the SwipeRefreshLayout spinner, so its stopping marks the reply as
        // handled.
        Phone.waitUntil(() -> !((SwipeRefreshLayout) result.findViewById(R.id.result_refresh)).isRefreshing());
        return result;
    }

    /** The launcher activity, logged in by itself with the login saved by logIn(). */
    Activity root() throws Exception {
        app = Phone.start();
        Activity root = app.get();
        // The five bottom-navigation items appear only once logged in, the same sign Phone.login
        // waits for.
        Phone.waitUntil(() -> ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).getMenu().size() == 5);
        return root;
    }

    /**
     * Depth-first search that returns the view itself first, then the first descendant of the
     * given type, or null.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // The loop condition guards the cast, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static ListView list(Activity result) {
        return result.findViewById(R.id.result_list);
    }

    /** Each row's title, then the names of its extra columns. */
    static List<String> rows(ApexResultActivity result) {
        ListView list = list(result);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView is called with no view to reuse, so every row is built fresh from the
            // adapter, including rows off screen.
            View cell = list.getAdapter().getView(i, null, list);
            // The title is followed by a space and then the column labels back to back, e.g.
            // "BK24101 Carrier: Vessel: Voyage: ".
            StringBuilder row = new StringBuilder(((TextView) cell.findViewById(R.id.tv_title)).getText() + " ");
            ViewGroup additions = cell.findViewById(R.id.apex_result_ship_addition_view);
            for (int j = 0; j < additions.getChildCount(); j++) {
                row.append(((TextView) additions.getChildAt(j).findViewById(R.id.apex_result_addition_title_tv)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void fieldSearchListsTheMatchingBookingsWithTheStoredColumnsAndARowOpensItsDetail() throws Exception {
        // Demo's stored columns for Ocean Booking are carrier, vessel and voyage, which is why
        // every row below lists those three labels.
        assertEquals("carrier,vessel,voyage", dbUtil.get_fields("demo", "Ocean Booking"));
        Activity root = root();
        ((BottomNavigationView) root.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.item_search);
        Phone.idle();
        ViewPager pages = root.findViewById(R.id.viewpager);
        ((ListFragment) ((ViewPagerAdapter) pages.getAdapter()).getItem(2)).getListView().performItemClick(null, 1, 1);
        ApexResultActivity result = search(shadowOf(root).getNextStartedActivity(), "shipper", "jadeport");

        assertEquals("Ocean Booking", result.getTitle());
        List<String> rows = rows(result);
        // Sorted because the order of the reply is not what is checked.
        rows.sort(null);
        assertEquals(Arrays.asList("BK24101 Carrier: Vessel: Voyage: ", "BK24104 Carrier: Vessel: Voyage: ",
                "BK24107 Carrier: Vessel: Voyage: "), rows);

        list(result).performItemClick(null, 0, 0);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(NewDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A booking row opens NewDetailActivity with two actions, Detail first.
        assertEquals(2, detail.getIntExtra("actions_count", 0));
        assertEquals("Detail", detail.getStringExtra("action0"));
        assertEquals("Ocean Booking", detail.getStringExtra("function_name"));
        assertTrue(detail.getStringExtra("cargo_criterion").startsWith("HB2410"));
    }

    @Test
    public void theFormsHelpShowsTheSearchHelp() {
        SearchListActivity form = Robolectric.buildActivity(SearchListActivity.class,
                new Intent().putExtra("function_name", "Ocean Booking")).setup().get();
        // The help menu item only records an intent; the HelpActivity built from it must show
        // help_search.
        shadowOf(form).clickMenuItem(R.id.action_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals(help.getString(R.string.help_search), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageUntilAPageIsShort() {
        // Logging in as solo replaces demo's login; solo's container search yields 25 rows, of
        // which the first page shows 20.
        assertEquals(2, Network.get_Auth("solo", "solo123"));
        ApexResultActivity result = search("Container detail", "ctnr", "");
        ListView list = list(result);
        SwipeRefreshLayout loading = result.findViewById(R.id.result_refresh);
        assertEquals(20, list.getCount());

        // Selecting the last row, index 19, reaches the end of the list and loads the next page.
        list.setSelection(19);
        // The second page brings 5 rows, fewer than 20, which marks the end of the results.
        Phone.waitUntil(() -> list.getCount() == 25 && !loading.isRefreshing());
        // Reaching the end again starts no load, so the spinner stays off and the count stays 25.
        list.setSelection(24);
        Phone.idle();
        assertFalse(loading.isRefreshing());
        assertEquals(25, list.getCount());
    }

    @Test
    public void aSearchWithNoMatchShowsTheRepliesMessage() {
        ApexResultActivity result = search("Ocean Booking", "shipper", "nobody");
        // An empty reply leaves the list empty and shows the reply's message in result_empty.
        assertEquals(0, list(result).getCount());
        assertEquals("No Ocean Booking matches the search.",
                ((TextView) result.findViewById(R.id.result_empty)).getText().toString());
    }

    @Test
    public void aYesNoFieldSetBackToNoFilterStaysOffAfterTheResultScreen() {
        ActivityController<SearchListActivity> controller = Robolectric.buildActivity(SearchListActivity.class,
                new Intent().putExtra("function_name", "Container detail").putExtra("title", "Container detail")).setup();
        SearchListActivity form = controller.get();
        form.findViewById(R.id.search_table_expand_btn).performClick();
        Phone.idle();
        Spinner reefer = form.findViewById(R.id.sp_bool);
        // Choose index 1 on the yes/no spinner and then index 0 again; index 0 must mean no
        // filter, so no reefer extra may be sent.
        reefer.setSelection(1);
        Phone.idle();
        reefer.setSelection(0);
        Phone.idle();
        form.findViewById(R.id.btnok).performClick();
        assertFalse(shadowOf(form).getNextStartedActivity().hasExtra("reefer"));

        controller.pause().resume(); // back from the result screen
        Phone.idle();
        // After resume the form is read again, and the reset field must still be left out.
        form.findViewById(R.id.btnok).performClick();
        assertFalse(shadowOf(form).getNextStartedActivity().hasExtra("reefer"));
    }

    @Test
    public void aSavedSearchReopensTheSameResultAndSwipingItAwayDeletesIt() {
        ApexResultActivity result = search("Ocean Booking", "shipper", "harborlight");
        // Menu item 0 on the result screen asks to save the search; the dialog's positive button
        // confirms it.
        shadowOf(result).clickMenuItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();

        // SavedSearchActivity lists the saved searches; its first fragment is the list.
        FragmentActivity host = Robolectric.buildActivity(SavedSearchActivity.class).setup().get();
        Phone.idle();
        SavedSearchFragment saved = (SavedSearchFragment) host.getSupportFragmentManager().getFragments().get(0);
        // the view is built again when the page comes back
        host.getSupportFragmentManager().beginTransaction().detach(saved).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(saved).commitNow();
        Phone.idle();
        ListView list = saved.getListView();
        // One saved entry, titled with its module.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Ocean Booking", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        // Tapping it starts the same search again; the rows must match the first result exactly,
        // labels included.
        list.performItemClick(row, 0, 0);
        assertEquals(rows(result), rows(open(shadowOf(host).getNextStartedActivity())));

        int y = row.getHeight() / 2;
        // A drag from x 300 to 0 in steps of 20 at mid-row height swipes the row to the left.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int x = 280; x >= 0; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, y, 0));
        // idleFor runs a second of looper time so the swipe animation can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the Delete button has slid in from the right edge
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        // Child 1 of the row is the swipe menu; its left edge within the row width means it is
        // showing.
        assertTrue(menu.getLeft() < row.getWidth());
        // Its first child is Delete; the tap must empty both the list and the history table.
        menu.getChildAt(0).performClick();

        assertEquals(0, list.getCount());
        android.database.Cursor c = dbUtil.OpenDB(host, null, false).rawQuery("select count(*) from history", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
    }

    @Test
    public void aHiddenFieldDroppedOnTheHiddenHeadingIsRefusedWhenTheShownAreFull() {
        // behavior 1, forNewResult and maxDisplayCount 3 open the customizer with room for three
        // shown fields, and demo already shows three.
        Intent intent = new Intent().putExtra("function_name", "Ocean Booking").putExtra("behavior", 1)
                .putExtra("forNewResult", true).putExtra("maxDisplayCount", 3);
        CustomizeFieldsActivity fields = Robolectric.buildActivity(CustomizeFieldsActivity.class, intent).setup().get();
        ListView list = fields.findViewById(R.id.drag_list);
        // rows: heading, Carrier, Vessel, Voyage, hidden heading, Port of Loading, ...
        dragByHandle(list, list.getChildAt(5), list.getChildAt(4).getTop() + 5);
        fields.findViewById(R.id.btnok).performClick();
        // After OK the stored columns are unchanged.
        assertEquals("carrier,vessel,voyage", dbUtil.get_fields("demo", "Ocean Booking"));
    }

    /** Picks the row up by its drag handle and drops it at y in the list. */
    private static void dragByHandle(ListView list, View row, float y) {
        // x is 5 px into the handle image so the list takes the touch as a drag; the three events
        // carry times 0, 10 and 20 ms.
        float x = row.findViewById(R.id.drag_list_item_image).getLeft() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aFieldDroppedOnTheTopRowOfAScrolledListLandsThere() {
        Intent intent = new Intent().putExtra("function_name", "Air AWB Info.").putExtra("behavior", 1)
                .putExtra("forNewResult", true).putExtra("maxDisplayCount", 9);
        CustomizeFieldsActivity fields = Robolectric.buildActivity(CustomizeFieldsActivity.class, intent).setup().get();
        ListView list = fields.findViewById(R.id.drag_list);
        // rows: heading, HAWB No., MAWB No., Shipper, ..., Weight, hidden heading; MAWB No. on top
        list.setSelectionFromTop(2, 0);
        Phone.idle();
        // Child 7 is list row 9, Weight; dropped on the top visible row it takes MAWB No.'s place,
        // which shifts down, giving the order checked below.
        dragByHandle(list, list.getChildAt(7), list.getChildAt(0).getTop() + 5);
        fields.findViewById(R.id.btnok).performClick();
        assertEquals("h_bol,weight,m_bol,shipper,consignee,vessel,pol,pod,pieces", dbUtil.get_fields("demo", "Air AWB Info."));
    }

    @Test
    public void aKpiDoubleTapListsThatSectorsShipments() throws Exception {
        Activity root = root();
        ((ViewGroup) root.findViewById(R.id.segmentview)).getChildAt(1).performClick();
        Phone.waitUntil(() -> root.findViewById(R.id.kpi_pager) != null
                && ((ViewPager) root.findViewById(R.id.kpi_pager)).getAdapter().getCount() > 0);
        ViewPager pager = root.findViewById(R.id.kpi_pager);
        View page = null;
        // ViewPager keeps neighbouring pages as children too; the current one is the child whose
        // left edge equals the scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        View legend = find(page, KPIItemButton.class);
        long t = SystemClock.uptimeMillis();
        // Four events make two taps: i / 2 picks the tap, 150 ms apart, and i % 2 picks down or
        // up, with up 50 ms after down; e.g. i = 3 is the second tap's up at t + 150 + 50.
        for (int i = 0; i < 4; i++) {
            legend.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 150, t + i / 2 * 150 + i % 2 * 50,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // The double tap opens the result list for the tapped legend's sector.
        Intent kpi = shadowOf(root).getNextStartedActivity();
        assertEquals("Ocean Shipment Status", kpi.getStringExtra("name"));
        assertEquals("Departed", kpi.getStringExtra("sector"));
        // the ocean B/Ls at stage 1, with the columns stored for the module
        assertEquals(Arrays.asList("HB24101 M B/L No.: Carrier: Vessel: ", "HB24105 M B/L No.: Carrier: Vessel: "),
                rows(open(kpi)));
    }

    @Test
    public void restoredRowsWithoutATypeAreSkipped() {
        // A presenter made with null and an empty bundle is enough to test restoring state on its
        // own.
        ApexResultPresenter presenter = new ApexResultPresenter(null, new Bundle());
        Bundle state = new Bundle();
        // Data_Array_Key holds the rows as a JSON array string; the first row has no type.
        state.putString("Data_Array_Key", "[{\"title\":\"no type\"},{\"type\":2,\"title\":\"C1\"}]");
        presenter.onRestoreInstanceState(state);
        // Only the typed row survives, now at index 0.
        assertEquals(1, presenter.dataCount());
        assertEquals(2, presenter.modelAtIndex(0).type);
    }

    @Test
    public void aFieldMovedToHiddenLeavesTheNextRequestsColumns() {
        ApexResultActivity result = search("Ocean Booking", "shipper", "eastwind");
        // Menu item 1 starts the customizer for a result, so the intent is taken from the
        // for-result record that receiveResult answers.
        shadowOf(result).clickMenuItem(1);
        Intent customize = shadowOf(result).getNextStartedActivityForResult().intent;
        CustomizeFieldsActivity fields = Robolectric.buildActivity(CustomizeFieldsActivity.class, customize).setup().get();
        ListView list = fields.findViewById(R.id.drag_list);
        // double-tap "Carrier", the first shown field
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        fields.findViewById(R.id.btnok).performClick();
        // OK stores the choice and finishes the customizer.
        assertTrue(fields.isFinishing());

        // Even a canceled result with no data makes the result screen reload and read the stored
        // columns again.
        shadowOf(result).receiveResult(customize, Activity.RESULT_CANCELED, null);
        Phone.waitUntil(() -> !((SwipeRefreshLayout) result.findViewById(R.id.result_refresh)).isRefreshing());
        // Carrier is gone from both the stored list and the first row's labels.
        assertEquals("vessel,voyage", dbUtil.get_fields("demo", "Ocean Booking"));
        assertEquals("BK24103 Vessel: Voyage: ", rows(result).get(0));
    }
}
