/*
 * Tabbed dialog for choosing how the device reaches a host: plain TCP, MQTT or Modbus. onCreate
 * builds the layout, pre-fills every field from static text views of WifiConfigActivity, and adds
 * the tabs, the MQTT and Modbus ones only when the module version allows them. Each tab's OK
 * button dismisses the dialog and, if a handler was given, posts a Message whose Bundle carries a
 * mode of tcp, mqtt or modbus plus host, port, pubroot and subroot; MQTT also adds username and
 * password. All three cancel buttons share one listener that only closes the dialog.
 */
package calsalix.wificonnectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TabHost;

public class DialogHost extends Dialog {
    /**
     * Receives the result Message; when null the OK buttons only close the dialog.
     */
    private Handler mHandler = null;
    TabHost tabHost;
    /**
     * Bound in onCreate, so they are null until the dialog has been created.
     */
    EditText tcpHost, tcpPort, mqttHost, mqttPort, mqttPubroot, mqttSubroot, mqttUsername, mqttPassword, modbusHost, modbusPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_host);

        findViewById(R.id.btn_tcpok).setOnClickListener(mTcpClickOkListener);
        findViewById(R.id.btn_tcpcancel).setOnClickListener(mClickCancelListener);
        findViewById(R.id.btn_mqttok).setOnClickListener(mMqttClickOkListener);
        findViewById(R.id.btn_mqttcancel).setOnClickListener(mClickCancelListener);
        findViewById(R.id.btn_modbusok).setOnClickListener(mModbusClickOkListener);
        findViewById(R.id.btn_modbuscancel).setOnClickListener(mClickCancelListener);

        tcpHost = (EditText) findViewById(R.id.et_tcphost);
        tcpPort = (EditText) findViewById(R.id.et_tcpport);
        mqttHost = (EditText) findViewById(R.id.et_mqtthost);
        mqttPort = (EditText) findViewById(R.id.et_mqttport);
        mqttPubroot = (EditText) findViewById(R.id.et_mqttpubroot);
        mqttSubroot = (EditText) findViewById(R.id.et_mqttsubroot);
        mqttUsername = (EditText) findViewById(R.id.et_mqttusername);
        mqttPassword = (EditText) findViewById(R.id.et_mqttpassword);
        modbusHost = (EditText) findViewById(R.id.et_modbushost);
        modbusPort = (EditText) findViewById(R.id.et_modbusport);

        // The same host and port go into all three tabs, so each protocol starts from the address
        // currently shown in WifiConfigActivity.
        tcpHost.setText(WifiConfigActivity.HOST.getText());
        tcpPort.setText(WifiConfigActivity.PORT.getText());

        mqttHost.setText(WifiConfigActivity.HOST.getText());
        mqttPort.setText(WifiConfigActivity.PORT.getText());

        modbusHost.setText(WifiConfigActivity.HOST.getText());
        modbusPort.setText(WifiConfigActivity.PORT.getText());

        mqttPubroot.setText(WifiConfigActivity.MQTT_PUBROOT.getText());
        mqttSubroot.setText(WifiConfigActivity.MQTT_SUBROOT.getText());
        mqttUsername.setText(WifiConfigActivity.MQTT_USERNAME.getText());
        mqttPassword.setText(WifiConfigActivity.MQTT_PASSWORD.getText());

        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must run before addTab when the TabHost comes from findViewById rather than a
        // TabActivity, or addTab fails.
        tabHost.setup();
        TabHost.TabSpec ts1 = tabHost.newTabSpec("ts1");
        ts1.setContent(R.id.tcptab);
        ts1.setIndicator("TCP");
        TabHost.TabSpec ts2 = tabHost.newTabSpec("ts2");
        ts2.setContent(R.id.mqtttab);
        ts2.setIndicator("MQTT");
        TabHost.TabSpec ts3 = tabHost.newTabSpec("ts3");
        ts3.setContent(R.id.modbustab);
        ts3.setIndicator("Modbus");
        // The TCP tab is added unconditionally, so the dialog keeps at least one tab even when
        // version parsing fails.
        tabHost.addTab(ts1);
        try {
            // Limit -1 keeps trailing empty parts: "1." gives ["1", ""], and parsing the empty
            // minor throws. A version with no dot, such as "1", leaves splitted[1] out of range.
            String[] splitted = WifiConfigActivity.MODULE_VERSION.getText().toString().split("\\.", -1);   // parse module version
            int major_version = Integer.parseInt(splitted[0]);
            int minor_version = Integer.parseInt(splitted[1]);
            // Example: "1.2" adds both tabs, while "1.0" and "2.0" do not, because the minor
            // number must also exceed zero.
            if (major_version >= 1 && minor_version > 0) {   // MQTT and Modbus tabs only for major >= 1 with a non-zero minor version
                tabHost.addTab(ts2);
                tabHost.addTab(ts3);
            }
        } catch (Exception e) {
            // Any parse or index failure is only logged; the dialog then shows the TCP tab alone.
            e.printStackTrace();
        }
    }

    public DialogHost(Context context, Handler handler) {
        super(context, R.style.AppThemeDialog);
        mHandler = handler;
    }

    private View.OnClickListener mClickCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener mTcpClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismiss comes first, so the dialog closes even when no handler was given.
            dismiss();
            if (mHandler != null) {
                Bundle data = new Bundle();
                data.putString("mode", "tcp");
                data.putString("host", tcpHost.getText().toString());
                data.putString("port", tcpPort.getText().toString());
                // Empty pubroot and subroot give TCP messages the same keys as MQTT ones; only
                // username and password are MQTT-only.
                data.putString("pubroot", "");
                data.putString("subroot", "");
                Message msg = new Message();
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mModbusClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            if (mHandler != null) {
                Bundle data = new Bundle();
                data.putString("mode", "modbus");
                data.putString("host", modbusHost.getText().toString());
                data.putString("port", modbusPort.getText().toString());
                data.putString("pubroot", "");
                data.putString("subroot", "");
                Message msg = new Message();
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mMqttClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            if (mHandler != null) {
                Bundle data = new Bundle();
                data.putString("mode", "mqtt");
                data.putString("host", mqttHost.getText().toString());
                data.putString("port", mqttPort.getText().toString());
                data.putString("pubroot", mqttPubroot.getText().toString());
                data.putString("subroot", mqttSubroot.getText().toString());
                // Only the MQTT message carries credentials; reading them from a tcp or modbus
                // Bundle yields null.
                data.putString("username", mqttUsername.getText().toString());
                data.putString("password", mqttPassword.getText().toString());
                Message msg = new Message();
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };
}
