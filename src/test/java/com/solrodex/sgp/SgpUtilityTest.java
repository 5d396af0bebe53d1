/*
 * Tests SgpUtility's data files, which live in two areas: the app's private files directory and
 * the root of external storage. nativeTest supplies both file paths, and the tests read those
 * files directly to check the stored format: the term id on the first line, followed by lines of
 * the form package=code and two tabs. Several tests check that the common area's term id and auth
 * code win over the app's and are copied into the app file.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.ralvolin.boklib.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SgpUtilityTest {
    private MainActivity activity;
    private File appFile;
    private File cmnFile;

    @Before
    public void launch() {
        // Storage is marked mounted before launch. unmountedStorageIsRefused switches it off
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // nativeTest returns the app path and the common path separated by "\n", so the split
        // gives them at indexes 0 and 1.
        String[] paths = SgpUtility.nativeTest(activity).split("\n");
        appFile = new File(paths[0]);
        cmnFile = new File(paths[1]);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void selfTestGivesBothDataFilesAppAreaFirst() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), appFile.getParent());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), cmnFile.getParent());
        // Both areas use the same file name and differ only in directory.
        assertEquals(appFile.getName(), cmnFile.getName());
    }

    @Test
    public void dataIsSavedReadAndDeletedInEachArea() throws Exception {
        SgpUtility.SetServerNo(1);
        // A return of 0 means success. The boolean picks the area: false for the app's files
        // directory, true for external storage.
        assertEquals(0, SgpUtility.saveData(activity, null, false, "app\n"));
        assertEquals(0, SgpUtility.saveData(activity, null, true, "common\n"));
        assertEquals("app\n", SgpUtility.loadData(activity, null, false));
        assertEquals("common\n", read(cmnFile));
        SgpUtility.checkStorage(activity);
        assertEquals(0, SgpUtility.deleteDataFile(activity, null, false, 0));
        assertNull(SgpUtility.loadData(activity, null, false));
        // Deleting a file that is already gone still returns 0.
        assertEquals(0, SgpUtility.deleteDataFile(activity, null, false, 0));
        SgpUtility.deleteFile();
        assertFalse(cmnFile.exists());
    }

    @Test
    public void unmountedStorageIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            // loadData throws IOException when storage is unmounted, even though this call reads
            // the app area.
            SgpUtility.loadData(activity, null, false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void termIdIsWrittenToBothAreas() throws Exception {
        SgpUtility.setTermId("abc123");
        assertEquals("abc123", SgpUtility.getTermId());
        // The term id is stored with a trailing newline in both files.
        assertEquals("abc123\n", read(appFile));
        assertEquals("abc123\n", read(cmnFile));
    }

    @Test
    public void termIdOfTheCommonAreaIsCopiedToTheApp() throws Exception {
        // The term id exists only in the common file. getTermId drops the newline, returning
        // "cmn42" from "cmn42\n", and writes it into the app file.
        SgpUtility.saveData(activity, null, true, "cmn42\n");
        assertEquals("cmn42", SgpUtility.getTermId());
        assertEquals("cmn42\n", read(appFile));
    }

    @Test
    public void nonAlphanumericTermIdWritesNothing() throws Exception {
        try {
            // "abc-123" holds a hyphen and is rejected before anything is written, so neither file
            // exists and no term id is stored.
            SgpUtility.setTermId("abc-123");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(appFile.exists());
        assertFalse(cmnFile.exists());
        assertNull(SgpUtility.getTermId());
    }

    @Test
    public void authCodeIsKeptInBothAreasAndTheCommonOneWins() throws Exception {
        SgpUtility.setTermId("abc123");
        SgpUtility.setAuthCode("code1");
        // The expected line is the package name, "=", the code and two tabs: for a package p and
        // code1 it is "p=code1\t\t".
        String line = activity.getPackageName() + "=code1\t\t";
        assertEquals("abc123\n" + line + "\n", read(appFile));
        assertEquals("abc123\n" + line + "\n", read(cmnFile));
        assertArrayEquals(new String[]{"code1"}, SgpUtility.getAuthCode());

        // Rewriting only the common file with code2 must change what getAuthCode returns and copy
        // code2 into the app file.
        SgpUtility.saveData(activity, null, true, "abc123\n" + activity.getPackageName() + "=code2\t\t\n");
        assertArrayEquals(new String[]{"code2"}, SgpUtility.getAuthCode());
        assertTrue(read(appFile).contains("=code2\t\t"));
    }

    @Test
    public void authCodeOnFirstUseTakesTheCommonTermId() throws Exception {
        // Only the common file exists and it holds just a term id, so setAuthCode writes the app
        // file starting with that term id.
        SgpUtility.saveData(activity, null, true, "abc123\n");
        SgpUtility.setAuthCode("code1");
        assertEquals("abc123\n" + activity.getPackageName() + "=code1\t\t\n", read(appFile));
    }

    @Test
    public void noAuthCodeIsInventedWhenNoneIsStored() throws Exception {
        // The app file holds the invalid term id "bad-id". getAuthCode must return null on both
        // calls and write no package=code line.
        SgpUtility.saveData(activity, null, false, "bad-id\n");
        assertNull(SgpUtility.getAuthCode());
        assertNull(SgpUtility.getAuthCode());
        assertFalse(read(appFile).contains("="));
    }
}
