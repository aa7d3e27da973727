/*
 * Checks the file browser activity: it lists the folder named by the "File_Key" extra, starts
 * itself again for a subfolder and hands a file to the share chooser. A file with no viewer app is
 * first copied to the "Apex Mobile" folder under FileManager.SDCardRoot(), and the chooser
 * receives a content URI from the app's file provider authority. Before each test the provider's
 * remembered roots are dropped, so directories from earlier tests do not affect this one.
 */
package com.dalviria.zaltavan.rautils.fileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;


import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.utils.FileManager;

import com.dalviria.apex.Phone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileViewerActivityTest {

    @Before
    public void forgetTheFoldersOfEarlierTests() throws Exception {
        // Robolectric gives each test new app directories, so file-provider roots kept from an
        // earlier test would not match the files made here.
        Phone.forgetFileProviderRoots();
    }

    @Test
    public void listsTheFolderOpensASubfolderAndOpensAFileThroughTheProvider() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inbox");
        new File(dir, "archive").mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "invoice.pdf"))) {
            writer.write("%PDF-1.4");
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FileViewerActivity.class)
                .putExtra("File_Key", dir.getPath());
        FileViewerActivity activity = Robolectric.buildActivity(FileViewerActivity.class, start).setup().get();

        ListView list = activity.findViewById(R.id.file_list_view);
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out; with two entries both are on screen, so
        // list position i is child i.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_cell_name_tv)).getText().toString());
        assertEquals(2, names.size());
        assertTrue(names.contains("archive") && names.contains("invoice.pdf"));

        // The index in names is also the list position, because the rows were read in child order.
        shadowOf(list).performItemClick(names.indexOf("archive"));
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), folder.getComponent().getClassName());
        // The subfolder is passed as an absolute path under the same extra key.
        assertEquals(new File(dir, "archive").getAbsolutePath(), folder.getStringExtra("File_Key"));

        // no viewer app is installed, so the copy in the app folder is offered through the share chooser
        shadowOf(list).performItemClick(names.indexOf("invoice.pdf"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and the file's URI is inside that
        // intent as EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalviria.apex.fileprovider", uri.getAuthority());
        // The path is joined with no separator, so SDCardRoot() has to end with one.
        assertTrue(new File(FileManager.SDCardRoot() + "Apex Mobile/invoice.pdf").exists());
    }
}
