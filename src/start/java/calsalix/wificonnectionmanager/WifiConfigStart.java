/*
 * Opens the app through its launcher entry under Robolectric while a StandInModule holds preset
 * settings and three networks. It then prints each value the screen shows and one line per network
 * row. Launch builds and resumes the activity. WaitFor then runs the main looper until both the
 * scan adapter and the MAC text are present, because these arrive from separate replies and only
 * land on the screen as the looper runs. Launch and WaitFor are static so that the test classes
 * can reuse them.
 */
package calsalix.wificonnectionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import calsalix.module.StandInModule;

/**
 * Starts the app as its launcher does, under Robolectric, against the stand-in module, and prints
 * what the screen shows once the reads and the first scan have come back.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigStart
{
    /** Launches the activity that the manifest names for the launcher, through its resume. */
    public static ActivityController<? extends Activity> Launch() throws ClassNotFoundException
    {
        // The package manager picks whichever activity the manifest marks for the launcher.
        // getLaunchIntentForPackage gives null when there is none, and the next line then fails
        // with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher's class is not an Activity.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric's setup runs create, start, postCreate, resume and visible in order, so the
        // activity's resume work has already been started when this returns.
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** Runs the main looper, its clock included, until the condition holds or 10 s have passed. */
    public static void WaitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before each round, so one that already holds returns with no
        // idling at all. The deadline is measured on the wall clock, not on the looper's clock.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < deadline;)
        {
            // Sleeping gives threads outside the looper real time to deliver their replies.
            Thread.sleep(20);
            // The main looper is paused under Robolectric, so nothing posted to it runs until it
            // is idled. Advancing its clock by 20 ms also fires delayed posts; for example, one
            // due 300 ms ahead fires after about 15 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String Text(Activity screen, int id)
    {
        // Newlines become spaces so each value prints on one line; for example, an SSID shown as
        // "Home\n(b0)" prints as "Home (b0)".
        return ((TextView)screen.findViewById(id)).getText().toString().replace("\n", " ");
    }

    @Test
    public void Start() throws Exception
    {
        // try-with-resources closes the module after the run. Each array holds an SSID, "*" for a
        // secured network or "" for an open one, a signal level, and a BSSID.
        try (StandInModule module = new StandInModule(
                new String[] { "Cafe Free", "", "-58", "00:1A:2B:3C:4D:01" },
                new String[] { "HomeNet", "*", "-67", "00:1A:2B:3C:4D:02" },
                new String[] { "우리집 와이파이", "*", "-81", "00:1A:2B:3C:4D:03" }))
        {
            // Every setting is filled in before Launch, because the activity asks for them while
            // it opens.
            module.version = "1.2";
            module.mac = "5C:CF:7F:00:12:34";
            module.ssid = "HomeNet";
            module.pass = "secret";
            module.bssid = "00:1A:2B:3C:4D:02";
            module.host = "broker.local";
            module.port = "1883";
            module.mode = "MQTT";
            module.pubroot = "site/pub";
            module.subroot = "site/sub";
            module.username = "device";
            module.password = "pw";

            ActivityController<? extends Activity> controller = Launch();
            Activity screen = controller.get();
            ListView list = screen.findViewById(R.id.lvItems);
            // The adapter and the MAC text come from different requests, so waiting for only one
            // of them could print before the other arrives.
            WaitFor(() -> list.getAdapter() != null && Text(screen, R.id.tv_mac_addr).length() > 0);

            System.out.println("Version:  " + Text(screen, R.id.tv_module_version));
            System.out.println("MAC:      " + Text(screen, R.id.tv_mac_addr));
            System.out.println("AP:       " + Text(screen, R.id.tv_conn_ap_ssid) + " / " + Text(screen, R.id.tv_conn_ap_pass));
            System.out.println("Mode:     " + Text(screen, R.id.tv_conn_ap_mode));
            System.out.println("Host:     " + Text(screen, R.id.tv_conn_ap_host));
            System.out.println("Port:     " + Text(screen, R.id.tv_conn_ap_port));
            // The MQTT values are printed only while their layout is visible; the activity tests
            // show it is hidden outside MQTT mode.
            if (screen.findViewById(R.id.layout_mqtt).getVisibility() == View.VISIBLE)
            {
                System.out.println("Pub root: " + Text(screen, R.id.tv_conn_mqtt_pubroot));
                System.out.println("Sub root: " + Text(screen, R.id.tv_conn_mqtt_subroot));
                System.out.println("Username: " + Text(screen, R.id.tv_conn_mqtt_username));
                System.out.println("Password: " + Text(screen, R.id.tv_conn_mqtt_password));
            }
            // The adapter null check is repeated each round, so a list with no adapter prints no
            // rows instead of throwing.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); ++i)
            {
                // Passing null as the convert view makes the adapter inflate a fresh row to read
                // from.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("Network:  " + ((TextView)row.findViewById(R.id.tvSSID)).getText()
                        + "  " + ((TextView)row.findViewById(R.id.tvMACAddress)).getText());
            }
            // Pausing happens inside the try block, so the activity is paused while the module is
            // still open.
            controller.pause();
        }
    }
}
