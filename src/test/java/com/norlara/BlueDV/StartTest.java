/*
 * Starts MainActivity under Robolectric, checks that the start screen shows DMR and the
 * not-connected status, then recreates the activity. It then checks that both sender threads of
 * the first start end while a sender thread is running again.
 */
package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsNotConnected() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Running the tasks queued on the main looper lets work posted during startup finish
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner type = activity.findViewById(R.id.spinner0);
        assertNotNull(type);
        assertEquals("DMR", type.getSelectedItem().toString());
        TextView status = activity.findViewById(R.id.connectedTo);
        assertEquals(activity.getString(R.string.notconnected), status.getText().toString());

        // turned (the activity is made again): the modem senders of the first start end
        Thread sender = MainActivity.toBluetoothHandler, prio = MainActivity.toBluetoothHandlerPrio;
        controller.recreate();
        // Each join waits at most two seconds, so a thread that never ends fails the assertion
        // instead of hanging the test.
        sender.join(2000);
        prio.join(2000);
        assertFalse(sender.isAlive() || prio.isAlive());
        assertTrue(MainActivity.toBluetoothHandler.isAlive());
    }
}
