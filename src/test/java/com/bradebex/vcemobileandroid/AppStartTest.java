/*
 * Starts the app from its launcher on storage that holds one exam file and one empty folder, and
 * checks that the exam files list shows both. The folder comes first even though "Colours" sorts
 * before "Networking", which shows that folders are listed ahead of files.
 */
package com.bradebex.vcemobileandroid;

import android.view.View;
import android.widget.ListView;

import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLandsOnExamFilesListWithCategoryFirst() throws Exception {
        File root = AppTestSupport.mountStorage();
        AppTestSupport.write(new File(root, "Colours.vce"), AppTestSupport.exam("standard", false));
        // An empty folder still gets its own row.
        new File(root, "Networking").mkdir();

        ExamFilesActivity activity = AppTestSupport.startApp();

        assertFalse(activity.isFinishing());
        ListView list = (ListView) activity.findViewById(R.id.examFiles);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two rows: the folder and the single valid exam file.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Networking", AppTestSupport.rowText(list, 0, R.id.examDisplayName));
        assertEquals("Colours", AppTestSupport.rowText(list, 1, R.id.examDisplayName));
    }
}
