/*
 * Modal dialog that asks for the password of one Wi-Fi access point and returns it through a
 * Handler. The constructor stores the SSID, BSSID and handler. onCreate dims the screen behind,
 * shows the SSID, and wires the two buttons. OK posts the ssid, bssid and typed password in a
 * Message Bundle; cancel only closes.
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
import android.widget.TextView;

public class DialogAP extends Dialog {
    private String mSSID = null;
    private String mBSSID = null;
    /**
     * May be null; then OK only closes the dialog and nothing is sent.
     */
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_ap);
        // %S upper-cases the BSSID, so aa:bb:cc:dd:ee:ff shows as AA:BB:CC:DD:EE:FF; a null SSID
        // or BSSID prints as the text null.
        setTitle(String.format("%s (%S)", mSSID, mBSSID));
        ((TextView)findViewById(R.id.tvSSID)).setText(mSSID);
        findViewById(R.id.btn_ok).setOnClickListener(mClickOkListener);
        findViewById(R.id.btn_cancel).setOnClickListener(mClickCancelListener);
    }

    public DialogAP(Context context, String ssid, String bssid, Handler handler) {
        super(context, R.style.AppThemeDialog);
        mSSID = ssid;
        mBSSID = bssid;
        mHandler = handler;
    }

    private View.OnClickListener mClickCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener mClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            if(mHandler != null) {
                Bundle data = new Bundle();
                data.putString("ssid", mSSID);
                data.putString("bssid", mBSSID);
                data.putString("pass", ((EditText)findViewById(R.id.et_password)).getText().toString());
                Message msg = new Message();
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    };
}
