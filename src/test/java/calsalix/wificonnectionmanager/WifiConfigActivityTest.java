/*
 * Runs the launcher activity against a StandInModule and checks what the screen shows and what
 * each action writes back into the module's fields. Launch waits for the first scan. Each action
 * is followed by a WaitFor on a screen value, because replies arrive on other threads and are
 * applied on the main looper. Alerts reads every alert shown so far, and SetServer drives the
 * server dialog. The last test skips the module altogether: it feeds texts straight into the
 * activity's private host handler to check how host replies are parsed.
 */
package calsalix.wificonnectionmanager;

import static calsalix.wificonnectionmanager.WifiConfigStart.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calsalix.module.StandInModule;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigActivityTest
{
    private StandInModule module;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private ListView list;

    @Before
    public void StartModule() throws Exception
    {
        // Each network is SSID, "*" when secured, signal level and BSSID. The second BSSID is
        // lowercase, which the title check in the network test depends on.
        module = new StandInModule(new String[] { "Open", "", "-60", "00:00:00:00:00:01" },
                new String[] { "잠긴 방", "*", "-70", "aa:bb:cc:00:00:02" });
        module.version = "1.2";
        module.mac = "5C:CF:7F:00:00:01";
        module.ssid = "Home";
        module.pass = "homepw";
        // This BSSID shows under the SSID in parentheses, as "Home\n(b0)".
        module.bssid = "b0";
        module.host = "broker";
        module.port = "1883";
        module.mode = "MQTT";
        module.pubroot = "pub";
        module.subroot = "sub";
        module.username = "user";
        module.password = "pw";
    }

    @After
    public void StopModule() throws Exception
    {
        // controller stays null in tests that never assign it, such as the last two.
        if (controller != null)
            controller.pause();
        // Closing frees the port for the next test's bind. The no-module test has already closed
        // it, and closing a closed ServerSocket again has no effect.
        module.close();
    }

    private void Launch() throws Exception
    {
        controller = WifiConfigStart.Launch();
        screen = controller.get();
        list = screen.findViewById(R.id.lvItems);
        // Only the scan adapter is awaited; the tests that need other values wait for those
        // themselves.
        WaitFor(() -> list.getAdapter() != null);
    }

    private String Text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private String SSID(int row)
    {
        return ((WifiListItem)list.getAdapter().getItem(row)).GetSSID();
    }

    /** The messages of the alerts shown so far, oldest first. */
    private static List<String> Alerts()
    {
        List<String> messages = new ArrayList<String>();
        // getShownDialogs keeps every dialog shown so far, closed ones included, in the order
        // shown. Only support-library AlertDialogs are kept, so each message is one of the app's
        // alerts.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog)
                messages.add(((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        return messages;
    }

    private void SetServer(int ok, Object... fieldsAndTexts)
    {
        screen.findViewById(R.id.btnSetServer).performClick();
        // The button shows its dialog at once, so the latest dialog is the one it just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fieldsAndTexts.length; i += 2)
            ((EditText)dialog.findViewById((Integer)fieldsAndTexts[i])).setText((String)fieldsAndTexts[i + 1]);
        dialog.findViewById(ok).performClick();
    }

    @Test
    public void OpeningShowsWhatTheModuleHoldsAndItsScan() throws Exception
    {
        Launch();
        assertEquals("1.2", Text(R.id.tv_module_version));
        assertEquals("5C:CF:7F:00:00:01", Text(R.id.tv_mac_addr));
        // The SSID view holds the SSID, a newline, then the BSSID in parentheses.
        assertEquals("Home\n(b0)", Text(R.id.tv_conn_ap_ssid));
        assertEquals("homepw", Text(R.id.tv_conn_ap_pass));
        assertEquals("MQTT", Text(R.id.tv_conn_ap_mode));
        assertEquals("broker", Text(R.id.tv_conn_ap_host));
        assertEquals("1883", Text(R.id.tv_conn_ap_port));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_mqtt).getVisibility());
        assertEquals(Arrays.asList("pub", "sub", "user", "pw"), Arrays.asList(Text(R.id.tv_conn_mqtt_pubroot),
                Text(R.id.tv_conn_mqtt_subroot), Text(R.id.tv_conn_mqtt_username), Text(R.id.tv_conn_mqtt_password)));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Open", SSID(0));
        assertEquals("잠긴 방", SSID(1));
        // The first dialog shown on launch has closed by the time the scan has arrived.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void ScanListsTheNetworksAgain() throws Exception
    {
        Launch();
        // Changing the networks after launch shows up on screen only through a new scan.
        module.networks = new String[][] { { "Other", "", "-50", "00:00:00:00:00:09" } };
        screen.findViewById(R.id.btnGetAPList).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is up as soon as the click returns, before any reply has been
        // handled.
        assertTrue(progress.isShowing());
        WaitFor(() -> !progress.isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Other", SSID(0));
    }

    @Test
    public void ChoosingANetworkSetsItOnTheModule() throws Exception
    {
        Launch();
        // The first row is an open network, so clicking it sets it straight away with an empty
        // password and opens no password dialog.
        list.getAdapter().getView(0, null, list).performClick();
        WaitFor(() -> Text(R.id.tv_conn_ap_ssid).startsWith("Open"));
        assertEquals(Arrays.asList("Open", "", "00:00:00:00:00:01"), Arrays.asList(module.ssid, module.pass, module.bssid));
        assertEquals("Open\n(00:00:00:00:00:01)", Text(R.id.tv_conn_ap_ssid));

        list.getAdapter().getView(1, null, list).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The title shows the BSSID in uppercase, while the module still receives the lowercase
        // form it sent.
        assertEquals("잠긴 방 (AA:BB:CC:00:00:02)", shadowOf(ask).getTitle());
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(ask.isShowing());

        list.getAdapter().getView(1, null, list).performClick();
        ask = ShadowDialog.getLatestDialog();
        ((EditText)ask.findViewById(R.id.et_password)).setText("secret");
        ask.findViewById(R.id.btn_ok).performClick();
        WaitFor(() -> Text(R.id.tv_conn_ap_ssid).startsWith("잠긴 방"));
        assertEquals(Arrays.asList("잠긴 방", "secret", "aa:bb:cc:00:00:02"), Arrays.asList(module.ssid, module.pass, module.bssid));
        assertEquals("secret", Text(R.id.tv_conn_ap_pass));
        // One alert for each set; Cancel sent nothing.
        assertEquals(Arrays.asList("Successfully set target AP parameters.", "Successfully set target AP parameters."), Alerts());
    }

    @Test
    public void SetServerSetsEachModeOnTheModule() throws Exception
    {
        Launch();
        screen.findViewById(R.id.btnSetServer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is prefilled from the module's settings; the port read back also appears in
        // the Modbus tab's port field.
        assertEquals("broker", ((EditText)dialog.findViewById(R.id.et_tcphost)).getText().toString());
        assertEquals("1883", ((EditText)dialog.findViewById(R.id.et_modbusport)).getText().toString());
        assertEquals("user", ((EditText)dialog.findViewById(R.id.et_mqttusername)).getText().toString());
        // A module of version 1.2 gets the third tab.
        assertNotNull(shadowOf((TabHost)dialog.findViewById(R.id.tabhost)).getSpecByTag("ts3"));
        dialog.findViewById(R.id.btn_tcpcancel).performClick();

        SetServer(R.id.btn_tcpok, R.id.et_tcphost, "10.0.0.5", R.id.et_tcpport, "5020");
        WaitFor(() -> Text(R.id.tv_conn_ap_mode).equals("TCP"));
        assertEquals(Arrays.asList("TCP", "10.0.0.5", "5020"), Arrays.asList(module.mode, module.host, module.port));
        assertEquals("10.0.0.5", Text(R.id.tv_conn_ap_host));
        // The MQTT rows are hidden once the mode is TCP.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_mqtt).getVisibility());

        // A '%' inside a field, as in "a%b", has to survive the escaping both on the way to the
        // module and back.
        SetServer(R.id.btn_mqttok, R.id.et_mqtthost, "mq", R.id.et_mqttport, "1884", R.id.et_mqttpubroot, "a%b",
                R.id.et_mqttsubroot, "s", R.id.et_mqttusername, "u", R.id.et_mqttpassword, "p");
        WaitFor(() -> Text(R.id.tv_conn_ap_mode).equals("MQTT"));
        assertEquals(Arrays.asList("MQTT", "mq", "1884", "a%b", "s", "u", "p"), Arrays.asList(module.mode, module.host,
                module.port, module.pubroot, module.subroot, module.username, module.password));
        assertEquals("a%b", Text(R.id.tv_conn_mqtt_pubroot));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_mqtt).getVisibility());

        SetServer(R.id.btn_modbusok, R.id.et_modbushost, "plc", R.id.et_modbusport, "502");
        WaitFor(() -> Text(R.id.tv_conn_ap_mode).equals("MODBUS"));
        assertEquals(Arrays.asList("MODBUS", "plc", "502"), Arrays.asList(module.mode, module.host, module.port));
        assertEquals("plc", Text(R.id.tv_conn_ap_host));
        assertEquals(Arrays.asList("Successfully set target TCP server parameters.",
                "Successfully set target MQTT parameters.", "Successfully set target Modbus parameters."), Alerts());

        // Open reads the version again on resume; a module of version 1.0 gets the TCP tab alone.
        module.version = "1.0";
        // Pausing and resuming brings the app through its resume path again.
        controller.pause().resume();
        WaitFor(() -> Text(R.id.tv_module_version).equals("1.0"));
        screen.findViewById(R.id.btnSetServer).performClick();
        TabHost tabs = ShadowDialog.getLatestDialog().findViewById(R.id.tabhost);
        // With only the TCP tab present, it is the current one and no "ts2" spec exists.
        assertEquals("ts1", tabs.getCurrentTabTag());
        assertNull(shadowOf(tabs).getSpecByTag("ts2"));
    }

    @Test
    public void ResizeButtonCollapsesAndExpandsTheSettings() throws Exception
    {
        Launch();
        View button = screen.findViewById(R.id.bt_resizing);
        button.performClick();
        // The collapsed height is a fixed 100 in layout units, and expanding restores
        // WRAP_CONTENT.
        assertEquals(100, screen.findViewById(R.id.layout_config).getLayoutParams().height);
        button.performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, screen.findViewById(R.id.layout_config).getLayoutParams().height);
    }

    @Test
    public void WithNoModuleTheDisconnectedAlertClosesTheScreen() throws Exception
    {
        // The module is closed before launch, so nothing is listening and the app's connection
        // fails.
        module.close();
        controller = WifiConfigStart.Launch();
        WaitFor(() -> !Alerts().isEmpty());
        // The alert starts with "Disconnected." followed by a newline and further text.
        assertTrue(Alerts().get(0).startsWith("Disconnected.\n"));
        AlertDialog alert = (AlertDialog)ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, which is what finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void LeavingWithinHalfASecondOfOpeningDoesNotCrash() throws Exception
    {
        // Pausing straight after setup and then advancing the clock by a full second runs
        // everything posted for that time; the test passes as long as none of it throws.
        WifiConfigStart.Launch().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void Reply(Handler handler, String text)
    {
        Bundle data = new Bundle();
        // getBytes uses the platform's default charset.
        data.putByteArray("data", text.getBytes());
        Message msg = new Message();
        msg.setData(data);
        // handleMessage is called directly on the test thread, bypassing the queue, so the views
        // change before the assertions read them.
        handler.handleMessage(msg);
    }

    @Test
    public void HostRepliesOfTwoFieldsOrAnUnknownMode() throws Exception
    {
        // Only create runs here, so none of the resume work is started; the handler gets exactly
        // the replies given below.
        screen = Robolectric.buildActivity(WifiConfigActivity.class).create().get();
        // mHandlerGetHost is private, so it is read through reflection.
        Field field = WifiConfigActivity.class.getDeclaredField("mHandlerGetHost");
        field.setAccessible(true);
        Handler getHost = (Handler)field.get(screen);

        // "a%%b%F80" splits into two fields, "a%b" and "80", and a two-field reply shows the mode
        // as TCP.
        Reply(getHost, "a%%b%F80");
        assertEquals(Arrays.asList("TCP", "a%b", "80"), Arrays.asList(Text(R.id.tv_conn_ap_mode), Text(R.id.tv_conn_ap_host), Text(R.id.tv_conn_ap_port)));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_mqtt).getVisibility());

        // Here the third of seven fields is "LORA", and mode, host and port all show "Unknown".
        Reply(getHost, "h%F80%FLORA%Fp%Fs%Fu%Fpw");
        assertEquals(Arrays.asList("Unknown", "Unknown", "Unknown"), Arrays.asList(Text(R.id.tv_conn_ap_mode), Text(R.id.tv_conn_ap_host), Text(R.id.tv_conn_ap_port)));
    }
}
