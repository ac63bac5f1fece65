// The start: launches MainActivity in its host, Robolectric, with the list server (stubs/data), the
// APRS-IS stand-in and the radio modem stand-in (ser2net side, TCP 2000; Setup's ser2net switch on
// with IP 127.0.0.1) up, keeps the main looper running for -Dstart.seconds and prints what the main
// screen shows each time it changes. Run: mvn -q test -Dtest=Start -Dstart.seconds=60
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norlara.BlueDV.MainActivity;
import com.norlara.BlueDV.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final int[] SHOWN = {R.id.connectedTo, R.id.progressBarTitle, R.id.DynamicHisCall,
            R.id.DynamicHisInfo, R.id.DynamicHisRepeater, R.id.dynamicRXTXStatus, R.id.ping};

    @Test
    public void run() throws Exception {
        ListServer lists = new ListServer(new File("stubs/data"), new File("stubs/data/users.csv"));
        lists.start();
        Modem modem = new Modem();
        modem.listen(2000);
        AprsServer aprs = new AprsServer(14580);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableSer2net", true).putString("ser2netIP", "127.0.0.1").commit();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
        String last = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder screen = new StringBuilder();
            for (int id : SHOWN) {
                TextView view = activity.findViewById(id);
                screen.append(activity.getResources().getResourceEntryName(id)).append(": ")
                        .append(view.getText()).append(" | ");
            }
            if (!screen.toString().equals(last)) {
                last = screen.toString();
                System.out.println(last);
            }
            Thread.sleep(100);
        }
        modem.close();
        aprs.close();
        lists.stop();
    }
}
