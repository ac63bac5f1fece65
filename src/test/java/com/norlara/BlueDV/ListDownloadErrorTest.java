package com.norlara.BlueDV;

import static com.norlara.BlueDV.ListsTest.numbersFor;
import static com.norlara.BlueDV.ListsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ListServer;

/** Job 1: a host list that cannot be fetched shows the error and the list stored by an earlier run stays; a later download fills it. */
@RunWith(RobolectricTestRunner.class)
public class ListDownloadErrorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failedDownloadShowsTheErrorAndKeepsTheStoredList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("DCSHosts", new HashSet<>(Arrays.asList("DCS007 dcs007.old", "DCS009 dcs009.old")))
                .putStringSet("XRFHosts", new HashSet<>(Arrays.asList("XRF007 xrf007.old", "XRF009 xrf009.old")))
                .apply();

        // Server down.
        FragmentActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 3); // XRF, REF, DCS
        assertTrue(ShadowToast.showedToast("Download error: java.net.ConnectException: Connection refused"));
        assertEquals(Arrays.asList("007", "009"), numbersFor(a, 0));
        assertTrue(downloadHostsREF.ref_to_string().isEmpty()); // the REF choice: no list stored

        // Server up, list missing (404).
        ListServer server = new ListServer(tmp.newFolder(), new File("stubs/data/users.csv"));
        server.start();
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowToast.showedToast("Download error: java.io.FileNotFoundException: http://www.arrg.us/HF/DExtra_Hosts.txt"));
            assertEquals(Arrays.asList("007", "009"), numbersFor(a, 2));
        } finally {
            server.stop();
        }

        // Server up with the lists: the REF list shown empty before is filled now.
        server = new ListServer(new File("stubs/data"), new File("stubs/data/users.csv"));
        server.start();
        try {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> downloadHostsREF.search_REF("REF002").length() > 0);
            assertEquals(Arrays.asList("001", "002"), numbersFor(a, 1));
        } finally {
            server.stop();
        }
    }
}
