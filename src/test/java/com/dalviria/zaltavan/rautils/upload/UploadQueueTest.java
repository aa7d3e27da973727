/*
 * Tests the upload queue that RAUploadManager keeps for UploadService and for a caller's RAService
 * subclass. Tasks arrive by broadcast as Bundles, and the manager records status (a TaskStatus
 * ordinal), retry, retry_waiting, tid, msg and progress in each entry, which the tests poll
 * through Phone.waitUntil. The retry limit is read from the "retry_count" key of the
 * "UploadManager" preferences, written before the service is created. The portal accepts the
 * password demo123 and refuses "wrong", giving one success and one refusal. The manager is a
 * static singleton, so @Before clears it, and a restart test clears it again to read the saved
 * queue back.
 */
package com.dalviria.zaltavan.rautils.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalviria.apex.Phone;
import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.service.RAService;
import com.dalviria.zaltavan.rautils.upload.RAUploadManager.TaskStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    private Context app;
    private String url;

    @Before
    public void startPortalWithANewManager() throws Exception {
        // PortalServer.start() returns the portal's base URL, and uploads go to its upload.php
        // page.
        url = PortalServer.start() + "/upload.php";
        app = RuntimeEnvironment.getApplication();
        forgetManager();
    }

    /**
     * Nulling the static "instance" makes the next sharedManager call build a new manager, which
     * loads whatever queue was saved.
     */
    static void forgetManager() throws Exception {
        Field instance = RAUploadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A task as a sender builds it: the file, the URL and the form fields. */
    static Bundle task(Context app, String name, String url, String pwd) throws Exception {
        // Each file holds the same short text; only pwd decides whether the portal accepts the
        // upload.
        File file = new File(app.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("signed delivery note");
        }
        Bundle params = new Bundle();
        params.putString("user", "demo");
        params.putString("pwd", pwd);
        Bundle task = new Bundle();
        task.putString("path", file.getPath());
        task.putString("url", url);
        task.putBundle("params", params);
        return task;
    }

    /**
     * Until the queue reaches index, the check sees an empty Bundle whose status reads -1, so a
     * named status cannot match early.
     */
    static Bundle waitFor(RAUploadManager manager, int index, TaskStatus status, int retry) {
        Phone.waitUntil(() -> {
            Bundle task = manager.get_arr_queue().size() > index ? manager.get_arr_queue().get(index) : new Bundle();
            return (status == null || task.getInt("status", -1) == status.ordinal()) && task.getInt("retry") == retry;
        });
        return manager.get_arr_queue().get(index);
    }

    /** Waits until the task sleeps before its retry: its second pass has set the next wait, 600 s, on the thread its tid names. */
    static Bundle waitForRetryWait(RAUploadManager manager, int index) {
        Phone.waitUntil(() -> manager.get_arr_queue().size() > index
                && manager.get_arr_queue().get(index).getInt("retry_waiting") == 600);
        return manager.get_arr_queue().get(index);
    }

    @Test
    public void aQueuedFileReachesThePortalAndARefusedOneIsRetriedThenFailsWithThePortalsMessage() throws Exception {
        // Written before the service is created, so the manager it makes allows one retry.
        app.getSharedPreferences("UploadManager", 0).edit().putInt("retry_count", 1).commit();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        ArrayList<Bundle> tasks = new ArrayList<>();
        tasks.add(task(app, "note.txt", url, "demo123"));
        tasks.add(task(app, "refused.txt", url, "wrong"));
        // The ADD_TASK broadcast carries the tasks as a parcelable list; the service's manager
        // queues them in that order.
        app.sendBroadcast(new Intent("ZALTAVAN.RAImage.ADD_TASK").putParcelableArrayListExtra("tasks", tasks));

        RAUploadManager manager = service.get().uploadManager;
        Bundle done = waitFor(manager, 0, TaskStatus.TaskStatusFinish, 0);
        assertEquals("upload successful", done.getString("msg"));

        // the first refusal is retried after a wait that grows by 300 s; the test cuts the wait short
        Bundle refused = waitForRetryWait(manager, 1);
        // The task records its worker's thread id in tid; interrupting that thread ends its sleep
        // so the retry runs at once.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getId() == refused.getLong("tid"))
                worker.interrupt();
        // With retry_count 1, the second refusal is final: status Error, retry 1 and the portal's
        // message in msg.
        refused = waitFor(manager, 1, TaskStatus.TaskStatusError, 1);
        assertEquals("User name or password is not right.", refused.getString("msg"));
        assertEquals(600, refused.getInt("retry_waiting"));
        // A file is deleted once its upload succeeds.
        assertFalse(new File(done.getString("path")).exists());

        // the service saves the queue when it ends; a restart reads it back with its types, and
        // ended tasks stay listed without being sent again
        service.destroy();
        forgetManager();
        RAUploadManager restarted = RAUploadManager.sharedManager(app);
        Bundle again = restarted.get_arr_queue().get(1);
        assertEquals(TaskStatus.TaskStatusError.ordinal(), again.getInt("status"));
        // The nested params Bundle comes back with its strings, and the finished task comes back
        // with progress as the double 1.0.
        assertEquals("wrong", again.getBundle("params").getString("pwd"));
        assertEquals(1.0, restarted.get_arr_queue().get(0).getDouble("progress", -1), 0);
    }

    @Test
    public void theQueueReportsOnceWhenAllEndedWithAFailureFromAnyWorker() throws Exception {
        // With retry_count 0, a refusal ends its task at once.
        app.getSharedPreferences("UploadManager", 0).edit().putInt("retry_count", 0).commit();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        ArrayList<Bundle> tasks = new ArrayList<>();
        tasks.add(task(app, "scan.txt", url, "demo123"));
        try (FileWriter writer = new FileWriter(tasks.get(0).getString("path"))) {
            // 4 << 20 is 4,194,304 characters of 'x', about 4 MiB, so this upload ends after the
            // refusal.
            writer.write(new String(new char[4 << 20]).replace('\0', 'x'));
        }
        tasks.add(task(app, "refused.txt", url, "wrong"));
        app.sendBroadcast(new Intent("ZALTAVAN.RAImage.ADD_TASK").putParcelableArrayListExtra("tasks", tasks));

        // the refused task fails at once on one worker; another ends last with the large upload
        RAUploadManager manager = service.get().uploadManager;
        waitFor(manager, 1, TaskStatus.TaskStatusError, 0);
        waitFor(manager, 0, TaskStatus.TaskStatusFinish, 0);
        // One UPLOAD_COMPLETE broadcast must come, and its result is "error" even though the last
        // task to end succeeded.
        Phone.waitUntil(() -> !completions().isEmpty());
        assertEquals(1, completions().size());
        assertEquals("error", completions().get(0).getStringExtra("result"));
    }

    /**
     * Copies the broadcasts sent so far and keeps only those with the UPLOAD_COMPLETE action.
     */
    static List<Intent> completions() {
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        sent.removeIf(intent -> !"ZALTAVAN.RAImage.UPLOAD_COMPLETE".equals(intent.getAction()));
        return sent;
    }

    @Test
    public void aTaskStoppedInItsRetryWaitStaysStopped() throws Exception {
        // Two retries are allowed, so the task would still try again if the stop were not kept.
        app.getSharedPreferences("UploadManager", 0).edit().putInt("retry_count", 2).commit();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        ArrayList<Bundle> tasks = new ArrayList<>();
        tasks.add(task(app, "refused.txt", url, "wrong"));
        app.sendBroadcast(new Intent("ZALTAVAN.RAImage.ADD_TASK").putParcelableArrayListExtra("tasks", tasks));
        RAUploadManager manager = service.get().uploadManager;
        Bundle refused = waitForRetryWait(manager, 0);

        // the app stops the uploads while the task waits to retry; the wait is cut short
        app.sendBroadcast(new Intent("ZALTAVAN.RAImage.SAVE_TASK"));
        Phone.idle();
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getId() == refused.getLong("tid"))
                worker.interrupt();
        // After the interrupt the task stays Stop with retry 2 and an empty msg instead of sending
        // again.
        refused = waitFor(manager, 0, TaskStatus.TaskStatusStop, 2);
        assertEquals("", refused.getString("msg"));
        service.destroy();
    }

    /** A caller's service: the library leaves RAService to its callers, who set the upload flag. */
    public static class CallerService extends RAService {
        @Override
        protected void Setup() {
            service_flag = 8;
        }
    }

    @Test
    public void theListShowsEachTaskWithItsProgressAndClearsTheEndedOnes() throws Exception {
        app.getSharedPreferences("UploadManager", 0).edit().putInt("retry_count", 0).commit();
        CallerService service = Robolectric.buildService(CallerService.class).create().get();
        ArrayList<Bundle> tasks = new ArrayList<>();
        tasks.add(task(app, "note.txt", url, "demo123"));
        tasks.add(task(app, "refused.txt", url, "wrong"));
        // The caller's service listens for this action name, not the one UploadService uses.
        app.sendBroadcast(new Intent("ZALTAVAN.BROADCAST.ACTION_UPLOAD_ADD_TASK").putParcelableArrayListExtra("tasks", tasks));
        RAUploadManager manager = service.getUploadManager();
        waitFor(manager, 0, TaskStatus.TaskStatusFinish, 0);
        waitFor(manager, 1, TaskStatus.TaskStatusError, 0);

        // Robolectric hands this service's binder to any bindService call for CallerService, so
        // the list activity binds to the running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallerService.class), service.onBind(null));
        // The "service" extra names the service class the list activity binds to.
        UploadListActivity activity = Robolectric.buildActivity(UploadListActivity.class,
                new Intent(app, UploadListActivity.class).putExtra("service", CallerService.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.task_list);
        // The list is newest first, so row 0 is refused.txt, the second task added.
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("refused.txt", ((TextView) newest.findViewById(R.id.ra_upload_cell_name)).getText().toString());
        assertEquals("User name or password is not right.",
                ((TextView) newest.findViewById(R.id.ra_upload_cell_msg)).getText().toString());
        View first = list.getChildAt(1);
        assertEquals("note.txt", ((TextView) first.findViewById(R.id.ra_upload_cell_name)).getText().toString());
        // A finished task shows a full progress bar, 100.
        assertEquals(100, ((ProgressBar) first.findViewById(R.id.ra_upload_cell_progress)).getProgress());

        // The clear menu item asks for confirmation; after the positive button, the ended tasks
        // leave both the queue and the list.
        shadowOf(activity).clickMenuItem(R.id.clear_upload_list_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.get_arr_queue().isEmpty());
        assertEquals(0, list.getChildCount());

        // tasks queued while the list is open show newest first too
        tasks.clear();
        tasks.add(task(app, "first.txt", url, "demo123"));
        tasks.add(task(app, "second.txt", url, "demo123"));
        app.sendBroadcast(new Intent("ZALTAVAN.BROADCAST.ACTION_UPLOAD_ADD_TASK").putParcelableArrayListExtra("tasks", tasks));
        // Idling the main looper lets the open list pick up the new tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second.txt", ((TextView) list.getChildAt(0).findViewById(R.id.ra_upload_cell_name)).getText().toString());
        assertEquals("first.txt", ((TextView) list.getChildAt(1).findViewById(R.id.ra_upload_cell_name)).getText().toString());
        // Both uploads are awaited so that no worker is still sending when the test ends.
        waitFor(manager, 0, TaskStatus.TaskStatusFinish, 0);
        waitFor(manager, 1, TaskStatus.TaskStatusFinish, 0);
    }
}
