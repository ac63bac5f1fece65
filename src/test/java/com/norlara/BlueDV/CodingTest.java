/*
 * Two Robolectric tests. One builds a 12-byte block from nine link control bytes and the three
 * parity bytes Encode_RS129 returns, and checks that RS129.check accepts it but rejects every
 * one-bit change and a reordered parity. The other sets the shadowed ConnectivityManager's active
 * network and checks what Connectivity reports.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CodingTest {

    /** A voice LC header built as DVMEGAAMBE builds it passes the check that berCounter runs; one changed byte fails. */
    @Test
    public void rs129ParityChecksAndCatchesAChangedByte() {
        byte[] lc = {0x00, 0x00, 0x00, 0x00, 0x10, 0x5E, 0x1F, 0x24, (byte) 0xB6};
        byte[] rs = RS129.Encode_RS129(lc);
        // The parity goes in reversed: rs[2] at index 9, rs[1] at 10, rs[0] at 11; the check
        // depends on that order, as the swapped case below shows.
        byte[] block = new byte[12];
        System.arraycopy(lc, 0, block, 0, 9);
        block[9] = rs[2];
        block[10] = rs[1];
        block[11] = rs[0];
        assertTrue(RS129.check(block));
        // Flipping the low bit of each of the 12 positions, parity bytes included, must make the
        // check fail.
        for (int i = 0; i < 12; i++) {
            byte[] bad = block.clone();
            bad[i] ^= 0x01;
            assertFalse("byte " + i, RS129.check(bad));
        }
        byte[] swapped = block.clone();
        swapped[9] = rs[0];
        swapped[11] = rs[2];
        assertFalse(RS129.check(swapped));
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Connectivity.isConnected(context));
        assertTrue(Connectivity.isConnectedMobile(context));
        assertFalse(Connectivity.isConnectedWifi(context));
        // With no active network, both the general and the mobile check report false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isConnected(context));
        assertFalse(Connectivity.isConnectedMobile(context));
    }
}
