package com.norlara.BlueDV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsNotConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner type = activity.findViewById(R.id.spinner0);
        assertNotNull(type);
        assertEquals("DMR", type.getSelectedItem().toString());
        TextView status = activity.findViewById(R.id.connectedTo);
        assertEquals(activity.getString(R.string.notconnected), status.getText().toString());
    }
}
