/*
 * Robolectric tests of the shipment detail screen, NewDetailActivity, run after a real login
 * against the portal that PortalServer.start() runs: opening from a recent row and keeping the
 * reply offline after recreation, quick container search, the communication e-mail form with its
 * checks and contact picker, a document link leading to the PDF preview and its send action, and
 * recovery from an expired session. Activities are opened through open() so closeAndLogOut can
 * close them, and background replies are awaited with Phone.waitUntil, which runs the main looper
 * until a condition holds.
 */
package com.dalviria.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.dalviria.apex.mainframe.NewDetailActivity;
import com.dalviria.apex.pdf.PDFPreviewActivity;
import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** The shipment detail, quick search, communication e-mail and document preview, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Starting the portal again gives each test its fresh state, and the FileProvider roots are
     * cleared so files resolve under this test's folders.
     */
    @Before
    public void startPortal() throws Exception {
        PortalServer.start();
        Phone.forgetFileProviderRoots();
    }

    /** The activities a test started; closing them lets the maps' tile providers go. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeAndLogOut() {
        // The list holds controllers from open() and logIn(); activities built straight with
        // Robolectric.buildActivity, such as the PDF preview, are not closed here.
        for (ActivityController<?> controller : opened)
            controller.close();
        // the login lives on in statics
        ApexTrackingApplication.logout();
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity is
     * already laid out; recording the controller ties its lifetime to the test.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The extras a result row of an Ocean B/L search sends (ApexResultActivity): three actions. */
    private static Intent resultRowIntent() {
        // These extras give the detail screen three tabs, one per actionN extra, each fragment
        // tagged with its action name as tab() expects.
        return new Intent(RuntimeEnvironment.getApplication(), NewDetailActivity.class)
                .putExtra("function_name", "Ocean B/L info.").putExtra("cargo_criterion", "HB24101")
                .putExtra("criterion_type", 0).putExtra("_id", "S101").putExtra("actions_count", 3)
                .putExtra("action0", "Tracking").putExtra("action1", "Detail").putExtra("action2", "Document");
    }

    /** The texts of the TextViews with this id under the view. */
    private static List<String> texts(View view, int id) {
        // Walks the tree depth-first, parent before children, so texts come out in layout order;
        // any view carrying the id must be a TextView.
        List<String> out = new ArrayList<>();
        if (view.getId() == id)
            out.add(((TextView) view).getText().toString());
        // The loop condition also guards the cast, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        return out;
    }

    private static DetailFragment tab(NewDetailActivity detail, String action) {
        // A wrong action name gives null, not another tab's fragment.
        return (DetailFragment) detail.getSupportFragmentManager().findFragmentByTag(action);
    }

    /** Starts the detail screen and waits until each of its tabs shows its reply. */
    private NewDetailActivity openDetail(Intent intent) {
        NewDetailActivity detail = open(NewDetailActivity.class, intent).get();
        // Tabs are looked up through the same actionN extras the activity read; a tab counts as
        // loaded once a tv_group heading appears, since replies arrive off the main thread.
        for (int i = 0; i < detail.getTabCount(); i++) {
            DetailFragment fragment = tab(detail, intent.getStringExtra("action" + i));
            Phone.waitUntil(() -> !texts(fragment.getView(), R.id.tv_group).isEmpty());
        }
        return detail;
    }

    /** Starts the app and logs in demo through the login page. */
    private Activity logIn() throws Exception {
        // Phone.start launches with the manifest's permissions granted; adding the controller to
        // opened lets closeAndLogOut close it.
        ActivityController<? extends Activity> app = Phone.start();
        opened.add(app);
        Activity root = app.get();
        // login returns the toast text on failure, so a refused login shows its message in the
        // failed assertion.
        assertNull(Phone.login(root, "demo", "demo123"));
        return root;
    }

    /** The phone's contacts: contact 7 with a home and a work e-mail address. */
    public static class Contacts extends ContentProvider {
        /**
         * Any URI outside /data/emails gets one row with _id 7; e-mail queries get two rows where
         * data1 is the address and data2 the ContactsContract type, 1 for home and 2 for work.
         * Selection and arguments are ignored, so every lookup sees contact 7.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            if (!uri.getPath().startsWith("/data/emails")) {
                MatrixCursor contact = new MatrixCursor(new String[] {"_id"});
                contact.addRow(new Object[] {"7"});
                return contact;
            }
            MatrixCursor emails = new MatrixCursor(new String[] {"data1", "data2"});
            emails.addRow(new Object[] {"lee@home.test", "1"});
            emails.addRow(new Object[] {"lee@oakshore.test", "2"});
            return emails;
        }

        /**
         * Only query is used by these tests; the other operations return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void recentRowShowsTheShipmentAndItsTrackingOnTheMapAndARecreatedScreenKeepsIt() throws Exception {
        Activity root = logIn();
        // The recent list is a child fragment tagged "recent" under the root's first fragment;
        // more than one item means the header and at least one row have arrived.
        ListFragment recent = (ListFragment) ((FragmentActivity) root).getSupportFragmentManager().getFragments()
                .get(0).getChildFragmentManager().findFragmentByTag("recent");
        Phone.waitUntil(() -> recent.getListView().getCount() > 1);
        recent.getListView().performItemClick(null, 1, 1); // the first row, below the header
        // Under Robolectric the click only records the intent, so the test opens the detail itself
        // from it.
        Intent intent = shadowOf(root).getNextStartedActivity();
        // The criterion the row passes on is checked later among the shown values.
        String hbol = intent.getStringExtra("cargo_criterion");

        ActivityController<NewDetailActivity> controller = open(NewDetailActivity.class, intent);
        // The screen loads its reply in the background, so the test waits for the first group
        // heading under ll_root.
        Phone.waitUntil(() -> !texts(controller.get().findViewById(R.id.ll_root), R.id.tv_group).isEmpty());
        View view = controller.get().findViewById(R.id.ll_root);
        // Exactly two groups in this order, the row's criterion among the values, a title shown
        // and a map view present.
        assertEquals(List.of("Shipment", "Tracking"), texts(view, R.id.tv_group));
        assertTrue(texts(view, R.id.tv_value).contains(hbol));
        assertFalse(texts(view, R.id.tv_title).isEmpty());
        assertNotNull(controller.get().findViewById(R.id.tracking_map));

        // with no network a new request would fail, so the recreated screen shows the kept reply
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // recreate() destroys and rebuilds the activity through its saved state; with the network
        // gone the headings can only come from the reply kept there.
        controller.recreate();
        // A plain idle, not a wait: the groups must be present as soon as the looper runs.
        Phone.idle();
        assertEquals(List.of("Shipment", "Tracking"),
                texts(controller.get().findViewById(R.id.ll_root), R.id.tv_group));
    }

    @Test
    public void quickSearchOfAContainerOpensThatContainersDetail() throws Exception {
        Activity root = logIn();
        // The menu item only records an intent, from which the search activity is then built.
        shadowOf(root).clickMenuItem(R.id.quick_search);
        ContainerSearchActivity search = open(ContainerSearchActivity.class,
                shadowOf(root).getNextStartedActivity()).get();
        // Child 1 of the segment control in the action bar's custom view picks container search,
        // which uses the second criterion field and button and sends criterion_type 1.
        ViewGroup segments = search.getSupportActionBar().getCustomView().findViewById(R.id.segmentview);
        segments.getChildAt(1).performClick();
        ((TextView) search.findViewById(R.id.atv_criterion2)).setText("BWLU1010022");
        search.findViewById(R.id.button2).performClick();

        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("criterion_type", -1));
        // The search must be stored in search_history with h_field 'ctnr' and the typed value; the
        // assertion treats a non-negative record id as found.
        SQLiteDatabase db = dbUtil.OpenDB(search, null, false);
        assertTrue(dbUtil.get_recordid(db, "search_history", "h_field = 'ctnr' and h_val = 'BWLU1010022'") >= 0);
        dbUtil.CloseDB(db);
        // The container's detail lists both the container number and the shipment HB24101 it
        // belongs to.
        View view = openDetail(next).findViewById(R.id.ll_root);
        List<String> values = texts(view, R.id.tv_value);
        assertTrue(values.contains("BWLU1010022"));
        assertTrue(values.contains("HB24101"));
    }

    @Test
    public void anEmailWithoutBodyOrWithABadCcIsRefusedAndAGoodOneWithAPickedContactReachesThePortal() throws Exception {
        logIn();
        NewDetailActivity detail = openDetail(resultRowIntent());
        TextView cc = detail.findViewById(R.id.comm_cc_tv);
        TextView body = detail.findViewById(R.id.comm_edit_tv);
        View send = detail.findViewById(R.id.comm_send_email_btn);

        // The first send has an empty body; the refusal alert's text is matched exactly.
        send.performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The communication message that will be sent is blank",
                shadowOf(refused).getMessage().toString());

        body.setText("Please confirm the ETA.");
        // Addresses in cc are separated by semicolons; one malformed entry fails the whole check
        // though the first one is valid.
        cc.setText("ops@brightleaf.test;not an address");
        send.performClick();
        refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The communication cc is not right", shadowOf(refused).getMessage().toString());

        // the contact picker adds the picked contact's work address to cc
        refused.dismiss();
        // cc is reset to one valid address, so the expected text shows what the picker appends.
        cc.setText("ops@brightleaf.test");
        // Registering Contacts under the contacts authority makes the app's lookups after the
        // picker reach it.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        detail.findViewById(R.id.comm_contact_btn).performClick();
        // receiveResult hands back the picker's intent with a contact URI ending in 7, the _id
        // that Contacts reports.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // Only the type 2 address is added, and each address ends with a semicolon.
        assertEquals("ops@brightleaf.test;lee@oakshore.test;", cc.getText().toString());
        send.performClick();
        // The progress dialog is taken while the request runs; if an error alert came after it,
        // the latest dialog would no longer be this one.
        Dialog progress = ShadowDialog.getLatestDialog();
        Phone.waitUntil(() -> !progress.isShowing());
        // no error dialog follows, and the portal's thread holds the message
        assertSame(progress, ShadowDialog.getLatestDialog());
        // A fresh detail screen loads the Detail tab from the portal again, so the message in
        // comm_msg_tv proves the portal stored it.
        View again = tab(openDetail(resultRowIntent()), "Detail").getView();
        assertTrue(texts(again, R.id.comm_msg_tv).contains("Please confirm the ETA."));
    }

    @Test
    public void aDocumentLinkOpensThePreviewOfTheDownloadedFile() throws Exception {
        logIn();
        NewDetailActivity detail = openDetail(resultRowIntent());
        // one tab an action; the selected one shows its fragment
        ActionBar bar = detail.getSupportActionBar();
        // Selecting tab 2 shows Document while the others stay attached but hidden.
        assertEquals(3, bar.getTabCount());
        bar.selectTab(bar.getTabAt(2));
        Phone.idle();
        DetailFragment fragment = tab(detail, "Document");
        assertFalse(fragment.isHidden());
        assertTrue(tab(detail, "Tracking").isHidden());

        // The Document group's content is HTML; the first href in it is the download link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fragment.mContent.getJSONObject("group0").getString("content"));
        assertTrue(link.find());
        // Child 3 of the fragment's ll_root is the WebView showing that HTML.
        WebView table = (WebView) ((ViewGroup) fragment.getView().findViewById(R.id.ll_root)).getChildAt(3);
        // Calling the WebView client's shouldInterceptRequest with the link starts the download as
        // loading that link would.
        shadowOf(table).getWebViewClient().shouldInterceptRequest(table, link.group(1));

        // The download runs in the background, so the test waits until the preview intent is
        // recorded.
        Phone.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(PDFPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The intent carries the saved file's path and an email JSON holding the address and
        // subject the send action uses.
        File file = new File(preview.getStringExtra("file"));
        assertEquals("INV-HB24101.pdf", file.getName());
        assertTrue(file.exists());
        JSONObject email = new JSONObject(preview.getStringExtra("email"));
        assertEquals("demo@brightleaf.test", email.getString("email"));

        // Pages load asynchronously after setup, hence the wait on getPageCount before checking
        // the two pages.
        PDFPreviewActivity pdf = Robolectric.buildActivity(PDFPreviewActivity.class, preview).setup().get();
        PDFView view = pdf.findViewById(R.id.pdfView);
        Phone.waitUntil(() -> view.getPageCount() > 0);
        assertEquals(2, view.getPageCount());
        shadowOf(pdf).clickMenuItem(R.id.pdf_preview_action_send);
        // The send action starts an intent that wraps the mail intent under EXTRA_INTENT,
        // addressed and titled from the email extra.
        Intent mail = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("demo@brightleaf.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(email.getString("subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aSessionThePortalReportsExpiredLogsInAgainAndShowsTheDetail() throws Exception {
        logIn();
        // the stand-in starts again and forgets the session: the portal answers 4
        PortalServer.start();
        // The first detail request meets the expired session; the app logs in again and repeats
        // it, so the Tracking tab still shows both groups.
        View view = tab(openDetail(resultRowIntent()), "Tracking").getView();
        assertEquals(List.of("Shipment", "Tracking"), texts(view, R.id.tv_group));

        // the network goes after the 4: the second request gets no reply
        String records = Network.URL_REQUEST_RECORDS;
        try {
            // Phone.replying queues one reply with result 4 and then takes no connections; the
            // endpoint path is appended because the field holds the full URL.
            Network.URL_REQUEST_RECORDS = Phone.replying("{\"result\":4}") + "/main_new_29.php";
            // With actions_count 1 only one tab loads, so a single request meets the one-reply
            // server.
            open(NewDetailActivity.class, resultRowIntent().putExtra("actions_count", 1));
            Phone.waitUntil(() -> ShadowToast.getLatestToast() != null);
            // The failure must surface as the msg_net_error toast, not some other message.
            assertEquals(view.getContext().getString(R.string.msg_net_error), ShadowToast.getTextOfLatestToast().toString());
        } finally {
            Network.URL_REQUEST_RECORDS = records;
        }
    }
}
