/*
 * Starts MainActivity against a local ListServer that serves files from stubs/data and a users
 * CSV, waits until the DCS, REF, XRF, YSF and both DMR master lists have loaded, then checks what
 * the screens offer from them and what the id lookup shows. Each test begins with startAndLoad,
 * which builds the activity and polls static lists held by downloadHostsDCS, downloadHostsREF,
 * downloadHostsXRF, MainActivityFragment and MainActivity.DCSinfo. The helpers run the main looper
 * by hand, because under Robolectric posted UI work runs only when the looper is idled.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ListServer;

/** Job 1, 5 and 20: the lists fetched at start, as the spinners and Setup offer them, and the id lookup. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, started
     * in up and stopped in down.
     */
    private final ListServer server = new ListServer(new File("stubs/data"), new File("stubs/data/users.csv"));

    @Before
    public void up() throws Exception {
        // The server must be running before any test builds the activity, since the lists are
        // fetched at start.
        server.start();
    }

    @After
    public void down() {
        server.stop();
    }

    /**
     * Checks done repeatedly and fails with "timed out" after 20 s; between checks it runs pending
     * main-looper tasks so results posted from background threads reach the views, then sleeps 20
     * ms so those threads can progress.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static List<String> items(Spinner s) {
        return items(s.getAdapter());
    }

    /**
     * Renders each adapter entry with toString, in adapter order; an empty adapter gives an empty
     * list.
     */
    static List<String> items(Adapter a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i).toString());
        return out;
    }

    /**
     * Selects reflector type index type on spinner0 and returns what spinner1 then shows; the idle
     * lets the selection listener refill spinner1 before it is read.
     */
    static List<String> numbersFor(FragmentActivity a, int type) {
        Spinner spinner0 = a.findViewById(R.id.spinner0);
        spinner0.setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        return items((Spinner) a.findViewById(R.id.spinner1));
    }

    static FragmentActivity startAndLoad() throws InterruptedException {
        FragmentActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ready only when every source has data: a lookup of one known entry returns text for DCS,
        // REF and XRF, the YSF list is non-empty, and both master lists exist and are non-empty;
        // each null check comes before isEmpty so a list not yet created doesn't throw.
        waitFor(() -> downloadHostsDCS.search_DCS("DCS002").length() > 0
                && downloadHostsREF.search_REF("REF002").length() > 0
                && downloadHostsXRF.search_XRF("XRF002").length() > 0
                && MainActivityFragment.YSFlist.size() > 0
                && MainActivity.DCSinfo.getBMMastersList() != null && !MainActivity.DCSinfo.getBMMastersList().isEmpty()
                && MainActivity.DCSinfo.getDMRplusMastersList() != null && !MainActivity.DCSinfo.getDMRplusMastersList().isEmpty());
        return a;
    }

    @Test
    public void startFillsTheReflectorSpinnersFromTheServedLists() throws Exception {
        FragmentActivity a = startAndLoad();
        // Reflector entries show as bare numbers, while the lookups above use the prefixed names.
        assertEquals(Arrays.asList("001", "002"), numbersFor(a, 0)); // DCS
        assertEquals(Arrays.asList("001", "002"), numbersFor(a, 1)); // REF
        assertEquals(Arrays.asList("001", "002"), numbersFor(a, 2)); // XRF
        assertEquals(Arrays.asList("STANDIN-1", "STANDIN-2"), numbersFor(a, 5)); // YSF
        // The YSF map holds a String array per name: element 0 is the host name, element 1 a
        // number kept as text.
        assertEquals("ysf2.standin", ((String[]) information.getYSFReflectors().get("STANDIN-2"))[0]);
        assertEquals("42002", ((String[]) information.getYSFReflectors().get("STANDIN-2"))[1]);
    }

    @Test
    public void setupOffersTheServedMastersAndStoresTheChosenOnes() throws Exception {
        FragmentActivity a = startAndLoad();
        // The setup button adds a dialog fragment tagged "fragment_edit_name"; idling lets that
        // transaction commit so findFragmentByTag finds it.
        a.findViewById(R.id.setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View setup = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
        Spinner bm = setup.findViewById(R.id.DVMEGADMRSelectMaster);
        Spinner plus = setup.findViewById(R.id.DVMEGADMRplusSelectMaster);
        List<String> bmItems = items(bm);
        // Sorted so that only the set of masters is checked, not the order the spinners list them
        // in.
        bmItems.sort(null);
        List<String> plusItems = items(plus);
        plusItems.sort(null);
        assertEquals(Arrays.asList("2041 XA", "2042 XB", "3102 XC"), bmItems);
        assertEquals(Arrays.asList("IPSC2-SECOND", "IPSC2-STANDIN"), plusItems);

        // indexOf runs on a fresh unsorted list, because the sorted copies above no longer match
        // the spinner positions.
        bm.setSelection(items(bm).indexOf("2042 XB"));
        plus.setSelection(items(plus).indexOf("IPSC2-STANDIN"));
        shadowOf(Looper.getMainLooper()).idle();
        // Submit stores each chosen master's server address, not its label, under DMRMasterServer
        // and DMRplusMasterServer.
        setup.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("10.213.0.3", p.getString("DMRMasterServer", null));
        assertEquals("10.213.0.2", p.getString("DMRplusMasterServer", null));
    }

    @Test
    public void heardIdShowsTheLookedUpCallAndNameAndFillsLastHeard() throws Exception {
        FragmentActivity a = startAndLoad();
        // What DMRconnection and DMRPlus do when a stream from a new DMR id arrives.
        new JsonParser().execute("2040002");
        TextView call = a.findViewById(R.id.DynamicHisCall);
        // The lookup finishes off the main thread, so waitFor idles until the call appears; the
        // info field then holds the name followed by the id in parentheses.
        waitFor(() -> call.getText().toString().equals("ZZ0BBB"));
        assertEquals("BERT (2040002)", ((TextView) a.findViewById(R.id.DynamicHisInfo)).getText().toString());

        // What FCSconnection and YSFconnection do for a Fusion call; this one the server does not know.
        information.setHisCall("ZZ9ZZZ");
        // The call is set before the lookup, as those connections do; a call the server doesn't
        // know leaves "NO INFO".
        new JsonParser().execute("ZZ9ZZZ");
        waitFor(() -> information.getHisInfo().equals("NO INFO"));

        a.findViewById(R.id.lastheardbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View heard = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LastHeard")).getView();
        List<String> rows = new ArrayList<>();
        for (String row : items(((ListView) heard.findViewById(R.id.lastheard_listView)).getAdapter())) {
            // Example: in "12:34:56 AM ZZ0BBB Bert" the space at index 8 is skipped by starting at
            // 9, the next space is at 11, and the substring from 12 gives "ZZ0BBB Bert".
            rows.add(row.substring(row.indexOf(' ', 9) + 1)); // after the "hh:mm:ss AM" time
        }
        // Rows follow the order heard; a known call carries its name after it, an unknown one
        // stands alone.
        assertEquals(Arrays.asList("ZZ0BBB Bert", "ZZ9ZZZ"), rows);
    }
}
