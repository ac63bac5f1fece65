/*
 * Uses the main screen through its buttons under Robolectric: Setup with stored values, validation
 * and cancel, the info popup, last heard on phone and tablet, the debug dialog, dimming and full
 * screen, the double back exit, RX/TX colouring and DTMF linking. Each test writes preferences
 * first, then start builds MainActivity and idles the main looper, and click and idle flush the UI
 * work each step posts. Modem input goes byte by byte into MainActivity.fromAMBEhandler. Many
 * checks read statics on information, MainActivity and QsoStatus, which stay set within the JVM,
 * so some tests reset them by hand.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Modem;

/** The screens and dialogs of the main screen, used through their buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Set by start; helpers that use it need start to have run first.
     */
    private MainActivity activity;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preferences have to be committed before this, because the stored values are read while the
     * activity is set up.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view, runs whatever the click posted, and returns the view.
     */
    private View click(int id) {
        View b = activity.findViewById(id);
        b.performClick();
        idle();
        return b;
    }

    /**
     * The dialog's root view, found through its submit button, so that every Setup field can be
     * looked up from it.
     */
    private View openSetup() {
        click(R.id.setup);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        return d.getDialog().findViewById(R.id.submit).getRootView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    @Test
    public void setupShowsStoredValuesAndSubmitStoresThem() {
        prefs().edit().putString("mycall", "AB1CD ").putString("myDMRid", "2041234")
                .putString("DVMEGAfreqDSTAR", "438000000").putString("hotspotModule", "C")
                .putInt("DMRQRG", 25).putString("radioType", "MMDVM_HS")
                .putBoolean("enableRXTXColors", true).commit();
        start();
        View s = openSetup();
        assertEquals("AB1CD ", text(s, R.id.setup_my_call));
        assertEquals("2041234", text(s, R.id.DMRid));
        assertEquals("438000000", text(s, R.id.DVMEGAfreqDSTAR));
        assertEquals("C", ((Spinner) s.findViewById(R.id.hotspotSpinner)).getSelectedItem());
        // The stored int 25 shows as the text "25" in the QRG spinner.
        assertEquals("25", ((Spinner) s.findViewById(R.id.DVMEGADMRQRG)).getSelectedItem());
        assertEquals("MMDVM_HS", ((Spinner) s.findViewById(R.id.RadioTypeSelectionSpinner)).getSelectedItem());
        assertTrue(((Switch) s.findViewById(R.id.rxtxcolorsSwitch)).isChecked());

        type(s, R.id.setup_my_call, "ZZ9AB");
        type(s, R.id.setup_my_text, "hello");
        type(s, R.id.DVMEGAfreqDSTAR, "439000000");
        type(s, R.id.DVMEGAfreqDMR, "439100000");
        type(s, R.id.DVMEGAfreqFUSION, "439200000");
        type(s, R.id.DMRid, "2047654");
        type(s, R.id.setup_my_defaultReflector, "4401");
        type(s, R.id.QTHLocator, "JO33AB");
        type(s, R.id.EditTextDMRMasterPassword, "secret");
        type(s, R.id.ser2netIP, "127.0.0.1");
        ((Spinner) s.findViewById(R.id.hotspotSpinner)).setSelection(1);
        ((Spinner) s.findViewById(R.id.DVMEGADMRQRG)).setSelection(1);
        ((Spinner) s.findViewById(R.id.RadioTypeSelectionSpinner)).setSelection(2);
        // Each click flips its switch, so APRS and RX/TX colours end off and the other four end
        // on, as asserted below.
        for (int id : new int[]{R.id.aprsSwitch, R.id.RPT1Switch, R.id.rxtxcolorsSwitch,
                R.id.enableSer2net, R.id.NoInbandData, R.id.manualIPSC2}) {
            s.findViewById(id).performClick();
        }
        // The IPSC2 fields are filled after manualIPSC2 has been switched on.
        type(s, R.id.EditTextIPSC2Host, "ipsc.example");
        type(s, R.id.EditTextIPSC2Port, "55556");
        type(s, R.id.EditTextIPSC2Password, "pw2");
        idle();
        s.findViewById(R.id.submit).performClick();
        idle();

        SharedPreferences p = prefs();
        // The call is stored padded to six characters, ZZ9AB plus one space, and the text is
        // padded on the right with spaces.
        assertEquals("ZZ9AB ", p.getString("mycall", null));
        assertEquals("hello               ", p.getString("mytext", null));
        assertEquals("B", p.getString("hotspotModule", null));
        assertEquals("439000000", p.getString("DVMEGAfreqDSTAR", null));
        assertEquals("439100000", p.getString("DVMEGAfreqDMR", null));
        assertEquals("439200000", p.getString("DVMEGAfreqFUSION", null));
        assertEquals("2047654", p.getString("myDMRid", null));
        // defaultReflector is stored as an int, not as text.
        assertEquals(4401, p.getInt("defaultReflector", 0));
        assertEquals("JO33AB", p.getString("QTHLocator", null));
        assertEquals("secret", p.getString("DMRMasterPassword", null));
        assertEquals("127.0.0.1", p.getString("ser2netIP", null));
        // The spinner positions are stored as derived values: QRG index 1 becomes -75, and radio
        // type index 2 becomes ZUMSPOT, which also sets information.m_bluetoothDevice.
        assertEquals(-75, p.getInt("DMRQRG", 0));
        assertEquals("ZUMSPOT", p.getString("radioType", null));
        assertEquals(information.bluetoothDevice.ZUMSPOT, information.m_bluetoothDevice);
        assertFalse(p.getBoolean("enableAPRS", true));
        assertTrue(p.getBoolean("enableRPT1", false));
        assertFalse(p.getBoolean("enableRXTXColors", true));
        assertTrue(p.getBoolean("enableSer2net", false));
        assertTrue(p.getBoolean("NoInbandData", false));
        assertTrue(p.getBoolean("enableManualIPSC2", false));
        assertEquals("ipsc.example", p.getString("IPSC2Host", null));
        assertEquals("55556", p.getString("IPSC2Port", null));
        assertEquals("pw2", p.getString("IPSC2Password", null));
        // With enableSer2net on, submit switches the link type to SER2NET.
        assertEquals(information.comm.SER2NET, information.m_comm);
        // Submit also updates the call shown on the main fragment.
        assertEquals("ZZ9AB ", MainActivityFragment.myCall.getText().toString());
    }

    @Test
    public void setupRulesCancelAndLinked() {
        prefs().edit().putString("mycall", "AB1CD ").putString("myDMRid", "2041234")
                .putString("DVMEGAfreqDSTAR", "438000000").commit();
        start();
        View s = openSetup();
        type(s, R.id.setup_my_call, "ZZ9AB");
        // Cancel discards typed values, so the stored call is unchanged.
        s.findViewById(R.id.cancel).performClick();
        idle();
        assertEquals("AB1CD ", prefs().getString("mycall", null));

        s = openSetup();
        EditText id = s.findViewById(R.id.DMRid);
        // The check runs when the field loses focus: six digits give "Use 7 digits", and submit
        // then keeps the stored id; the four-digit frequency is rejected the same way, in storage
        // and in DCSinfo.
        id.requestFocus();
        id.setText("204123");
        s.findViewById(R.id.setup_my_call).requestFocus();
        assertEquals("Use 7 digits", String.valueOf(id.getError()));
        type(s, R.id.DVMEGAfreqDSTAR, "4380");
        s.findViewById(R.id.submit).performClick();
        idle();
        assertEquals("2041234", prefs().getString("myDMRid", null));
        assertEquals("438000000", prefs().getString("DVMEGAfreqDSTAR", null));
        assertEquals("438000000", MainActivity.DCSinfo.getDVMEGAfreqDSTAR());

        // While connected, Setup is refused with a toast and no dialog is added; the flag is reset
        // because it is static.
        MainActivity.connected = true; // what a link in progress sets
        click(R.id.setup);
        assertEquals(activity.getString(R.string.pleasedisconnectrefl), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
        MainActivity.connected = false;
    }

    /** Bytes from the modem, as ser2net and Bluetooth hand them on. */
    private static void fromModem(byte[] frame) {
        // One byte per add, so the handler must rebuild frames from single bytes.
        for (byte b : frame) {
            MainActivity.fromAMBEhandler.add(b);
        }
    }

    /**
     * Same loop as ListsTest.waitFor, with what as the failure message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void infoPopupShowsModemAndAppVersion() {
        start();
        // The version frame is fed before the click so the popup shows it.
        fromModem(Modem.version("Modem 31"));
        click(R.id.info);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Modem 31", ((TextView) popup.findViewById(R.id.dynamicAMBEversion)).getText().toString());
        assertEquals("1.0.126", ((TextView) popup.findViewById(R.id.dynamicSoftwareVersion)).getText().toString());
    }

    @Test
    public void lastHeardListsCallsWithTimeAtMost200() {
        start();
        click(R.id.lastheardbutton);
        // With nothing heard yet, the button opens no dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LastHeard"));
        // Calls PA0 to PA204 are added, 205 in all, and only the last 200 are kept, so row 0 is
        // PA5; a further call lands at index 199 once the oldest drops.
        for (int i = 0; i < 205; i++) {
            LastHeardDialog.add("PA" + i);
        }
        click(R.id.lastheardbutton);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LastHeard");
        ListView list = d.getDialog().findViewById(R.id.lastheard_listView);
        assertEquals(200, list.getAdapter().getCount());
        // Each row reads time, one word such as AM, then the call.
        assertTrue(list.getAdapter().getItem(0).toString().matches("\\d\\d:\\d\\d:\\d\\d \\S+ PA5"));
        LastHeardDialog.add("PA0NEW");
        idle();
        // The open dialog's list picks up the new call after an idle.
        assertTrue(list.getAdapter().getItem(199).toString().endsWith(" PA0NEW"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void lastHeardOnTabletIsOnTheMainScreen() {
        start();
        // With the sw600dp qualifier the button is gone and the list sits on the main screen
        // itself.
        assertEquals(View.GONE, activity.findViewById(R.id.lastheardbutton).getVisibility());
        LastHeardDialog.add("PA0TAB");
        idle();
        ListView list = activity.findViewById(R.id.lastheard_listView);
        assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString().endsWith(" PA0TAB"));
    }

    @Test
    public void debugDialogRecordsStopsPlaysAndListsDmrLines() throws InterruptedException {
        // a DMR id and frequency set in Setup; a master that never answers (this machine)
        prefs().edit().putString("myDMRid", "2041234").putString("DVMEGAfreqDMR", "434300000")
                .putInt("DMRQRG", -50).putString("DMRMasterServer", "127.0.0.1").commit();
        // Uncaught exceptions from app threads are collected instead of ending the run; the old
        // handler is restored before the list is checked to be empty.
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // a thread's crash ends the app
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        start();
        // A long click on info opens the debug dialog tagged "fragment_edit_names".
        activity.findViewById(R.id.info).performLongClick();
        idle();
        View d = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_names"))
                .getDialog().findViewById(R.id.recordbutton).getRootView();
        TextView status = d.findViewById(R.id.recordstatustextview);
        ListView lines = d.findViewById(R.id.debug_listView);
        d.findViewById(R.id.recordbutton).performClick();
        assertEquals("Recording DMR", status.getText().toString());
        ((Spinner) activity.findViewById(R.id.spinner0)).setSelection(3);
        click(R.id.connect);
        // Type 3 on spinner0 leads to a DMR login; the master never answers, so the link stays at
        // the login line.
        waitFor("login line", () -> lines.getAdapter().getCount() > 0
                && lines.getAdapter().getItem(0).toString().endsWith(" Logging in to DMR"));
        // Two frames are recorded and one more comes after stop; playback logs exactly the two
        // recorded ones under tag createdpackets, and the second ends with its payload 04 05 06.
        fromModem(Modem.frame(Modem.DMR, new byte[]{1, 2, 3}));
        fromModem(Modem.frame(Modem.DMR, new byte[]{4, 5, 6}));
        d.findViewById(R.id.stoprecordbutton).performClick();
        assertEquals("Stopped recording", status.getText().toString());
        fromModem(Modem.frame(Modem.DMR, new byte[]{7, 8, 9}));
        d.findViewById(R.id.playbutton).performClick();
        List<ShadowLog.LogItem> played = ShadowLog.getLogsForTag("createdpackets");
        assertEquals(2, played.size());
        assertEquals("E0 06 1A 04 05 06 ", played.get(1).msg);
        click(R.id.disconnect);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void dimTogglesBrightnessAndLongPressFullScreen() {
        start();
        ToggleButton dim = activity.findViewById(R.id.dim);
        dim.performClick();
        // The first click dims the window to 0.1; the second sets -1, which hands brightness back
        // to the system.
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        dim.performClick();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // The first long click leaves neither full-screen flag set on the fragment view, the
        // second sets both.
        int full = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        dim.performLongClick();
        assertEquals(0, fragmentView().getSystemUiVisibility() & full);
        dim.performLongClick();
        assertEquals(full, fragmentView().getSystemUiVisibility() & full);
    }

    private View fragmentView() {
        // Takes the first fragment in the manager as the main screen's fragment.
        return activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        start();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit BlueDV", ShadowToast.getTextOfLatestToast());
        // Moving the looper clock 2.1 s passes the 2 s window, so the second press counts as a
        // first press again; the third, straight after, finishes the activity and sets
        // QsoStatus.running false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(QsoStatus.running);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(QsoStatus.running);
    }

    @Test
    public void rxTxColoursAndVuMeterFollowTheQsoState() throws InterruptedException {
        prefs().edit().putBoolean("enableRXTXColors", true).commit();
        QsoStatus.running = false; // ends the status threads of earlier starts in this JVM
        // Gives those threads time to see the flag before this start sets it true again.
        Thread.sleep(100);
        start();
        View info = activity.findViewById(R.id.myInfo);
        VUMeter vu = activity.findViewById(R.id.uvMeter);
        // 120 zero bytes as Fusion data: the info field turns green and the VU meter reads 100,
        // then both fall back to listening.
        fromModem(Modem.ysf(0, new byte[120])); // Fusion data from the radio
        waitFor("RX", () -> background(info) == R.drawable.infofield_green && vu.VUValue == 100);
        waitFor("listening", () -> background(info) == R.drawable.infofield && vu.VUValue == 0);
        // Network voice gives red and a full meter, the same way back.
        MainActivity.qso.txUpdate(); // as the links do for voice from the network
        waitFor("TX", () -> background(info) == R.drawable.infofield_red && vu.VUValue == 100);
        waitFor("listening", () -> background(info) == R.drawable.infofield);
        // With colours off, only the status text turns green, and the field keeps its normal
        // background.
        information.setEnableRXTXColors(false); // the Setup switch off: only the status text is coloured
        TextView rxtx = activity.findViewById(R.id.dynamicRXTXStatus);
        fromModem(Modem.ysf(0, new byte[120]));
        waitFor("RX text", () -> rxtx.getCurrentTextColor() == Color.GREEN);
        assertEquals(R.drawable.infofield, background(info));
    }

    /**
     * The resource id the view's background was built from, read through its Robolectric shadow.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * One key press is the tone frame fed four times, then a silent 9-byte frame; s0 to s3 pick
     * the key, as labelled at each call.
     */
    private static void key(DTMF dtmf, int s0, int s1, int s2, int s3) {
        byte[] tone = {(byte) 0x82, 0x08, 0x20, (byte) 0x82, (byte) s0, (byte) s1, 0, (byte) s2, (byte) s3};
        for (int i = 0; i < 4; i++) {
            dtmf.testme(tone, false);
        }
        dtmf.testme(new byte[9], false);
    }

    @Test
    public void dtmfKeysLinkAndUnlink() {
        prefs().edit().putString("DVMEGAfreqDSTAR", "438000000").commit();
        start();
        DTMF dtmf = MainActivity.dtmf;
        key(dtmf, 0x10, 0x40, 0x08, 0x20); // D
        key(dtmf, 0, 0x40, 0x08, 0x20); // 0
        key(dtmf, 0, 0, 0, 0); // 1
        key(dtmf, 0x10, 0, 0x08, 0x20); // #: no module, nothing is linked
        // A frame passed with true makes DTMF act on the keys so far; D01# names no module, so no
        // mode is set.
        dtmf.testme(new byte[9], true);
        assertEquals(information.DSTARMODUS.NONE, information.m_dstarmodus);
        key(dtmf, 0x10, 0x40, 0x08, 0x20); // D
        key(dtmf, 0, 0, 0, 0); // 1
        key(dtmf, 0, 0x40, 0, 0); // 2
        key(dtmf, 0x10, 0x40, 0, 0x20); // B
        // D12B links DCS012 on module B and sets the D-Star mode to DCS.
        dtmf.testme(new byte[9], true);
        assertEquals("DCS012 B", MainActivity.DCSinfo.getRpt2());
        assertEquals(information.DSTARMODUS.DCS, information.m_dstarmodus);
        key(dtmf, 0x10, 0, 0x08, 0x20); // #
        // A lone # unlinks: the mode returns to NONE and connected goes false.
        dtmf.testme(new byte[9], true);
        assertEquals(information.DSTARMODUS.NONE, information.m_dstarmodus);
        assertFalse(MainActivity.connected);
        // Runs the UI work the unlink posted before the test ends.
        idle();
    }
}
