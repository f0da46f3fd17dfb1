/*
 * Configures a Wi‑Fi module from the phone by queuing numbered Commands on a RequestHandler and
 * showing the replies. Open queues reads of the version, connected AP, server settings and MAC,
 * then asks for an AP scan after a delay. Each reply comes back as a Message on the Handler for
 * its command, which splits "%F"-separated fields (a literal '%' travels as "%%") and fills the
 * views. Picking a scanned AP or confirming the host dialog encodes fields the same way and sends
 * a set command; its handler shows an alert and reads the settings again. The request handler
 * exists only from onResume to onPause, and mProgressScanAP is shared by the scan button, Open,
 * and the list and error handlers.
 */
package calsalix.wificonnectionmanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.LinkedList;

import calsalix.commandinterface.Command;
import calsalix.commandinterface.RequestHandler;

public class WifiConfigActivity extends AppCompatActivity {

    /**
     * Each CMD_ value is passed as the first Command argument and equals the position of its reply
     * handler in mHandlerList. Position 5 has no constant here and holds mHandlerTest.
     */
    private static final int CMD_GET_AP = 0;
    private static final int CMD_GET_HOST = 1;
    private static final int CMD_SET_AP = 2;
    private static final int CMD_SET_HOST = 3;
    private static final int CMD_LIST_AP = 4;
    private static final int CMD_GET_MAC = 6;
    private static final int CMD_SET_MQTT = 7;
    private static final int CMD_SET_MODBUS = 8;
    private static final int CMD_GET_VERSION = 9;

	/**
	 * These are passed as the third Command argument. The scan allows 15000, against 300 for every
	 * other request, and the MQTT and Modbus sets also reuse TIMEOUT_SET_HOST.
	 */
	private static final int TIMEOUT_GET_AP = 300;
    private static final int TIMEOUT_GET_HOST = 300;
    private static final int TIMEOUT_SET_AP = 300;
    private static final int TIMEOUT_SET_HOST = 300;
	private static final int TIMEOUT_LIST_AP = 15000;
    private static final int TIMEOUT_GET_MAC = 300;
    private static final int TIMEOUT_GET_VERSION = 300;
    // The charset of the SSIDs that the module scans, reports and is sent.
    private static final Charset SSID_CHARSET = Charset.forName("euc-kr");

    /**
     * Switched between a 100‑pixel height and wrap_content by mBtnResizingListener.
     */
    LinearLayout layout_config;
    /**
     * Null means no scan dialog is showing. The scan button and Open set it only when it is null,
     * and the list and error handlers dismiss it and reset it to null.
     */
    private ProgressDialog mProgressScanAP;
    /**
     * Non-null only between Open and Close, so click listeners and the delayed scan check it
     * before queuing.
     */
    private RequestHandler mRequestHandler;

    /**
     * Assigned in onCreate, which runs before onResume queues the first request. mHandlerGetHost
     * writes through these fields, while the other handlers look their views up with findViewById.
     */
    public static TextView MODULE_VERSION;
    public static TextView HOST;
    public static TextView PORT;
    public static TextView MQTT_PUBROOT;
    public static TextView MQTT_SUBROOT;
    public static TextView MQTT_USERNAME;
    public static TextView MQTT_PASSWORD;

	// 에러메세지 핸들러
    private Handler mHandlerError = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// RequestHandler is built with this handler in Open, and its message carries the text
			// under "msg".
			String str = msg.getData().getString("msg");
			
			AlertDialog.Builder alert = new AlertDialog.Builder(WifiConfigActivity.this);
			alert.setPositiveButton("Accept", new AlertDialog.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
					// Accepting ends the activity; its onPause then closes the request handler.
					WifiConfigActivity.this.finish();
				}
			});
			
			alert.setMessage(String.format("%s\nPlease find and access to WIFI SSID that has the prefix \"Calsalix\"",str));
			alert.show();

            // Clearing the field lets a later scan click or resume show a new progress dialog.
            if (mProgressScanAP != null) {
                mProgressScanAP.dismiss();
                mProgressScanAP = null;
            }
		}
    };

    // 연결된 AP 정보 갱신 핸들러
    private Handler mHandlerGetAP = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// A null "data" entry marks a failed or timed-out request, and the reason is then read
    		// from "error".
    		byte[] data = msg.getData().getByteArray("data");
    		if(data != null)
    		{
    			// The module reports the SSID in EUC-KR, as in its scan.
    			String str = new String(data, SSID_CHARSET);

                // split without a limit drops trailing empty strings. So if the third field is
                // empty, the array has length 2 and the whole string goes to the fallback branch.
                // Each "%%" is set aside as '\0' before the split and turned into '%' after it, so
                // a "%%" inside a field, even before an 'F', cannot be taken for a separator.
                String[] splitted = str.replace("%%", "\0").split("%F");
                if( splitted.length == 3){
                    splitted[0] = splitted[0].replace('\0', '%');
                    // Example: "Home%Fpw%Fab" gives SSID "Home\n(ab)" and password "pw", with the
                    // third field shown in brackets under the SSID.
                    splitted[0] += "\n(" + splitted[2].replace('\0', '%') + ")";

                    splitted[1] = splitted[1].replace('\0', '%');

                    ((TextView) findViewById(R.id.tv_conn_ap_ssid)).setText(splitted[0]);
                    ((TextView) findViewById(R.id.tv_conn_ap_pass)).setText(splitted[1]);

                }else{
                    // Replies with one, two or more than three fields end up here. This works on
                    // the original string, so each "%%" is collapsed directly.
                    str = str.replace("%%", "%");

                    ((TextView) findViewById(R.id.tv_conn_ap_ssid)).setText(str);
                    ((TextView) findViewById(R.id.tv_conn_ap_pass)).setText("");
                }
    		}
    		else
    		{
    			Log.e("mHandlerGetAP", msg.getData().getString("error"));
    			((TextView)findViewById(R.id.tv_conn_ap_ssid)).setText("Unknown");
                ((TextView)findViewById(R.id.tv_conn_ap_pass)).setText("Unknown");

            }
    	}
    };

    // 연결된 서버 정보 갱신 핸들러
    private Handler mHandlerGetHost = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");
            if(data != null)
            {
                // Decoded with the platform default charset, unlike the EUC-KR AP replies.
                String str = new String(data);

                // A limit of -1 keeps trailing empty fields. An MQTT reply with an empty password
                // therefore still counts 7 fields. As for the AP, "%%" is set aside as '\0' until
                // after the split.
                String[] splitted = str.replace("%%", "\0").split("%F", -1);

                // Two fields are host and port only, which is shown as TCP mode.
                if( splitted.length == 2){
                    splitted[0] = splitted[0].replace('\0', '%');

                    splitted[1] = splitted[1].replace('\0', '%');

                    ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("TCP");

                    HOST.setText(splitted[0]);
                    PORT.setText(splitted[1]);

                    // Clearing the MQTT fields keeps values from an earlier MQTT reply from
                    // lingering behind the hidden layout.
                    MQTT_PUBROOT.setText("");
                    MQTT_SUBROOT.setText("");
                    MQTT_USERNAME.setText("");
                    MQTT_PASSWORD.setText("");

                    findViewById(R.id.layout_mqtt).setVisibility(View.GONE);

                }else if( splitted.length > 2){

                    // This branch reads seven fields: host, port, mode, pubroot, subroot, username
                    // and password. Example: "h%F1883%FMQTT%Fp%Fs%Fu%F" splits into seven fields
                    // with an empty password. The mode (index 2) is left escaped and compared as
                    // it stands.
                    splitted[0] = splitted[0].replace('\0', '%');

                    splitted[1] = splitted[1].replace('\0', '%');

                    splitted[3] = splitted[3].replace('\0', '%');
                    splitted[4] = splitted[4].replace('\0', '%');

                    splitted[5] = splitted[5].replace('\0', '%');
                    splitted[6] = splitted[6].replace('\0', '%');

                    HOST.setText(splitted[0]);
                    PORT.setText(splitted[1]);

                    MQTT_PUBROOT.setText(splitted[3]);
                    MQTT_SUBROOT.setText(splitted[4]);
                    MQTT_USERNAME.setText(splitted[5]);
                    MQTT_PASSWORD.setText(splitted[6]);

                    // Only MQTT shows the MQTT layout. TCP and MODBUS hide it but keep the host
                    // and port shown.
                    if( splitted[2].equalsIgnoreCase("TCP") ){
                        ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("TCP");
                        findViewById(R.id.layout_mqtt).setVisibility(View.GONE);

                    }else if( splitted[2].equalsIgnoreCase("MQTT") ){
                        ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("MQTT");
                        findViewById(R.id.layout_mqtt).setVisibility(View.VISIBLE);

                    }else if( splitted[2].equalsIgnoreCase("MODBUS") ){
                        ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("MODBUS");
                        findViewById(R.id.layout_mqtt).setVisibility(View.GONE);

                    }else{
                        ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("Unknown");

                        // An unrecognised mode replaces host and port with "Unknown", but the MQTT
                        // views keep the values set above, inside the hidden layout.
                        HOST.setText("Unknown");
                        PORT.setText("Unknown");

                        findViewById(R.id.layout_mqtt).setVisibility(View.GONE);
                    }

                }else{
                    ((TextView) findViewById(R.id.tv_conn_ap_mode)).setText("Unknown");

                    // A reply with a single field, or none, has neither host nor port.
                    HOST.setText("Unknown");
                    PORT.setText("Unknown");

                    findViewById(R.id.layout_mqtt).setVisibility(View.GONE);
                }
            }
            else
            {
                // On failure the MQTT views are left untouched and only hidden.
                Log.e("mHandlerGetHost", msg.getData().getString("error"));
                ((TextView)findViewById(R.id.tv_conn_ap_mode)).setText("Unknown");

                HOST.setText("Unknown");
                PORT.setText("Unknown");

                findViewById(R.id.layout_mqtt).setVisibility(View.GONE);
            }
        }
    };

    // 스캔한 AP 목록 갱신 핸들러
    private Handler mHandlerListAP = new Handler()
    {
    	// The scan result is decoded as EUC-KR, like the AP reply and not with the platform default
    	// like the other replies, so that Korean SSIDs in the list come out right.
    	@Override
    	public void handleMessage(Message msg)
    	{
    		byte[] data = msg.getData().getByteArray("data");
    		
    		if(data != null)
    		{
    			// The adapter gets mClickSetAPHandler, so choosing an item arrives there as a
    			// message whose data holds the "ssid", "bssid" and "pass" strings.
    			WifiListAdapter adapter = new WifiListAdapter( WifiConfigActivity.this, R.layout.lv_item_wifi, mClickSetAPHandler, WifiListItem.GetWifiList(new String(data, SSID_CHARSET)));
    			((ListView)findViewById(R.id.lvItems)).setAdapter(adapter);
    		}
    		else
    		{
    			Log.e("HandlerListAP", msg.getData().getString("error"));
    		}

            // Dismissed on success and on failure alike, so a failed scan does not leave the
            // dialog up.
            if (mProgressScanAP != null) {
                mProgressScanAP.dismiss();
                mProgressScanAP = null;
            }
    	}
    };

    // AP 설정 확인 핸들러
    private Handler mHandlerSetAP = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		byte[] data = msg.getData().getByteArray("data");
    		
    		AlertDialog.Builder alert = new AlertDialog.Builder(WifiConfigActivity.this);
			alert.setPositiveButton("Accept", new AlertDialog.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
				}
			});
    		
	    	if(data != null)
	    	{
                alert.setMessage("Successfully set target AP parameters.");
	    	}
	    	else
	    	{
	    		alert.setMessage("Timeout!");
	    	}
			alert.show();
			// The connected AP is read again whether or not the set succeeded, so the screen shows
			// what the module now reports.
			mRequestHandler.SetRequest(new Command(CMD_GET_AP, mHandlerList, TIMEOUT_GET_AP) );
    	}
    };

    // Host 설정 확인 핸들러
    private Handler mHandlerSetHost = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");

            AlertDialog.Builder alert = new AlertDialog.Builder(WifiConfigActivity.this);
            alert.setPositiveButton("Accept", new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });

            if(data != null)
            {
                alert.setMessage("Successfully set target TCP server parameters.");
            }
            else
            {
                alert.setMessage("Timeout!");
            }
            alert.show();
            // The read-back uses TIMEOUT_SET_HOST, which has the same 300 value as
            // TIMEOUT_GET_HOST.
            mRequestHandler.SetRequest(new Command(CMD_GET_HOST, mHandlerList, TIMEOUT_SET_HOST) );
        }
    };

    // Mac 주소 갱신 핸들러
    private Handler mHandlerGetMac = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");

            if(data != null)
            {
                // The MAC text is shown exactly as the module sends it, decoded with the platform
                // default charset.
                String str = new String(data);

                ((TextView)findViewById(R.id.tv_mac_addr)).setText(str);

            }
            else
            {
                ((TextView)findViewById(R.id.tv_mac_addr)).setText("Unknown");
            }
        }
    };

    // 테스트 응답 로그 핸들러
    private Handler mHandlerTest = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		byte[] data = msg.getData().getByteArray("data");
    		
	    	if(data != null)
	    	{
	    		// Builds a hex dump, for example bytes 0x01 and 0xAB give "01 AB ". For a Byte
	    		// argument, %02X prints negative values as their unsigned form.
	    		String tmp = "";
	    		for( int i = 0; i < data.length; i++){
	    			tmp += String.format("%02X ", data[i]);
	    		}
	    		Log.d("HandlerTest", tmp);
	    	}
	    	else
	    	{
	    		Log.e("HandlerTest", msg.getData().getString("error"));
	    	}
    	}
    };

    // MQTT 설정 확인 핸들러
    private Handler mHandlerSetMQTT = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");

            AlertDialog.Builder alert = new AlertDialog.Builder(WifiConfigActivity.this);
            alert.setPositiveButton("Accept", new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });

            if(data != null)
            {
                alert.setMessage("Successfully set target MQTT parameters.");
            }
            else
            {
                alert.setMessage("Timeout!");
            }
            alert.show();
            // After an MQTT set, the server settings are read again so the mode, host and MQTT
            // fields refresh.
            mRequestHandler.SetRequest(new Command(CMD_GET_HOST, mHandlerList, TIMEOUT_SET_HOST) );
        }
    };


    // Modbus 설정 확인 핸들러
    private Handler mHandlerSetModbus = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");

            AlertDialog.Builder alert = new AlertDialog.Builder(WifiConfigActivity.this);
            alert.setPositiveButton("Accept", new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });

            if(data != null)
            {
                alert.setMessage("Successfully set target Modbus parameters.");
            }
            else
            {
                alert.setMessage("Timeout!");
            }
            alert.show();
            // Modbus settings share the host reply, so the same GET_HOST read refreshes them.
            mRequestHandler.SetRequest(new Command(CMD_GET_HOST, mHandlerList, TIMEOUT_SET_HOST) );
        }
    };

    // 모듈 버전 갱신 핸들러
    private Handler mHandlerGetVersion = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] data = msg.getData().getByteArray("data");
            if(data != null)
            {
                String str = new String(data);
                // An empty reply is shown as "1.0", while a failed request shows "Unversioned".
                if( str.isEmpty() ){
                    ((TextView) findViewById(R.id.tv_module_version)).setText("1.0");
                }else{
                    ((TextView) findViewById(R.id.tv_module_version)).setText(str);
                }

            }
            else
            {
                ((TextView) findViewById(R.id.tv_module_version)).setText("Unversioned");
            }
        }
    };

    /**
     * Field initialisers run in textual order, so this array must stay below the handlers it
     * lists, or it would capture nulls. The order must match the CMD_ values.
     */
    private Handler[] mHandlerList = new Handler[]{
    		mHandlerGetAP,
            mHandlerGetHost,
    		mHandlerSetAP,
    		mHandlerSetHost,
    		mHandlerListAP,
            mHandlerTest,
            mHandlerGetMac,
            mHandlerSetMQTT,
            mHandlerSetModbus,
            mHandlerGetVersion
    };

	// AP 스캔 메뉴 클릭 이벤트 리스너
    private View.OnClickListener mBtnScanListener = new View.OnClickListener() 
    {   
        @Override
        public void onClick(View view) 
        {
            if(mRequestHandler != null)
            {
                // A second click while the dialog is up queues another scan but does not stack a
                // second dialog.
                if( mProgressScanAP == null )
                    mProgressScanAP = ProgressDialog.show(WifiConfigActivity.this, "In progress", "Scanning WIFI access points...");
                mRequestHandler.SetRequest(new Command(CMD_LIST_AP, mHandlerList, TIMEOUT_LIST_AP) );
            }
        }
    };

    // 설정 영역 확장/축소 버튼 클릭 이벤트 리스너
    private View.OnClickListener mBtnResizingListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ImageButton btn = (ImageButton)view;

            // The tag "expend" marks the expanded state: clicking collapses the section and clears
            // the tag, otherwise the section expands and the tag is set. getTag() is dereferenced,
            // so the button needs a non-null tag before the first click.
            if( btn.getTag().toString().equalsIgnoreCase("expend")){

                int resid = getResources().getIdentifier("@android:drawable/arrow_down_float", null, null);

                // LinearLayout.LayoutParams takes pixels, so the collapsed height is 100 px
                // whatever the screen density.
                layout_config.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100 ));

                btn.setImageResource(resid);
                btn.setTag("");

            }else{

                int resid = getResources().getIdentifier("@android:drawable/arrow_up_float", null, null);

                layout_config.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ));

                btn.setImageResource(resid);
                btn.setTag("expend");
            }
        }
    };

    // AP 목록 리스트뷰 아이템 클릭 이벤트 리스너
    private Handler mClickSetAPHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The SSID goes back in EUC-KR, the charset that the scan is decoded from, so that the
            // module gets the bytes that it scanned.
            byte[] ssid = msg.getData().getString("ssid").getBytes(SSID_CHARSET);
            // Password and BSSID are encoded with the platform default charset, unlike the SSID.
            byte[] bssid = msg.getData().getString("bssid").getBytes();
            byte[] pass = msg.getData().getString("pass").getBytes();

            LinkedList<Byte> dataToSend = new LinkedList<Byte>();

    		// Builds ssid%Fpass%Fbssid, doubling each '%' so it cannot be read as a separator.
    		// Example: SSID "A%B", password "pw", BSSID "x" give "A%%B%Fpw%Fx". mHandlerGetAP
    		// undoes the same escaping.
    		for(int i = 0; i < ssid.length; i++ )
    		{
    			if(ssid[i] == '%')
    				dataToSend.addLast((byte)'%'); // 특수문자 변환
    			dataToSend.addLast(ssid[i]);
    		}
    		dataToSend.addLast((byte)'%');
    		dataToSend.addLast((byte)'F'); // 구분문자 삽입
    		for(int i = 0; i < pass.length; i++ )
    		{
    			if(pass[i] == '%')
    				dataToSend.addLast((byte)'%'); // 특수문자 변환
    			dataToSend.addLast(pass[i]);   
    		}
    		dataToSend.addLast((byte)'%');
    		dataToSend.addLast((byte)'F'); // 구분문자 삽입
    		for(int i = 0; i < bssid.length; i++ )
    		{
    			if(bssid[i] == '%')
    				dataToSend.addLast((byte)'%'); // 특수문자 변환
    			dataToSend.addLast(bssid[i]);
    		}

    		// SetRequest takes a byte array, so the list is copied into one of exactly its size.
    		byte[] dataToSendArr = new byte[dataToSend.size()];
    		for(int i = 0; i < dataToSend.size(); i++)
    			dataToSendArr[i] = dataToSend.get(i);
    		Log.d("ClickSetAPHandler", "length=" + dataToSendArr.length);
    		// The reply goes to mHandlerSetAP, the mHandlerList entry at index CMD_SET_AP.
    		Command cmd = new Command(CMD_SET_AP, mHandlerList, TIMEOUT_SET_AP, dataToSendArr);
    		mRequestHandler.SetRequest(cmd);
        }
    };

    // Set Server 클릭 이벤트 리스너
    private View.OnClickListener mBtnSetServerListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The dialog reports OK through mClickSetHostHandler.
            DialogHost dialog = new DialogHost(WifiConfigActivity.this, mClickSetHostHandler );
            dialog.show();
        }
    };

    // Host 정보 설정 다이얼로그 OK 버튼 클릭 이벤트 리스너
    private Handler mClickSetHostHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A mode other than tcp, mqtt or modbus leaves the payload empty and the command at
            // CMD_SET_HOST.
            int command = CMD_SET_HOST;
            byte[] host = msg.getData().getString("host").getBytes();
            byte[] port = msg.getData().getString("port").getBytes();
            byte[] pubroot = null;
            byte[] subroot = null;
            byte[] username = null;
            byte[] password = null;

            LinkedList<Byte> dataToSend = new LinkedList<Byte>();

            // The message data must carry "host", "port" and "mode"; the mqtt case also reads
            // "pubroot", "subroot", "username" and "password".
            String strmode = msg.getData().getString("mode");

            if( strmode.equalsIgnoreCase( "tcp") ){
                for( int i = 0; i < host.length; i++ )
                {
                    if(host[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(host[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < port.length; i++ )
                {
                    if(port[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(port[i]);
                }

                command = CMD_SET_HOST;
            }else if( strmode.equalsIgnoreCase("mqtt") ){
                // These four keys are read only in MQTT mode.
                pubroot = msg.getData().getString("pubroot").getBytes();
                subroot = msg.getData().getString("subroot").getBytes();
                username = msg.getData().getString("username").getBytes();
                password = msg.getData().getString("password").getBytes();

                for( int i = 0; i < host.length; i++ )
                {
                    if(host[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(host[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < port.length; i++ )
                {
                    if(port[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(port[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < pubroot.length; i++ )
                {
                    if(pubroot[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(pubroot[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < subroot.length; i++ )
                {
                    if(subroot[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(subroot[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < username.length; i++ )
                {
                    if(username[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(username[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < password.length; i++ )
                {
                    if(password[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(password[i]);
                }

                // The six-field MQTT payload carries no mode field; the command number tells the
                // module which mode to use. This differs from the GET_HOST reply, which carries
                // the mode at index 2.
                command = CMD_SET_MQTT;

            }else if( strmode.equalsIgnoreCase("modbus") ){
                for( int i = 0; i < host.length; i++ )
                {
                    if(host[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(host[i]);
                }
                dataToSend.addLast((byte)'%');
                dataToSend.addLast((byte)'F'); // 구분문자 삽입

                for( int i = 0; i < port.length; i++ )
                {
                    if(port[i] == '%')
                        dataToSend.addLast((byte)'%'); // 특수문자 변환
                    dataToSend.addLast(port[i]);
                }
                // Modbus sends the same host%Fport layout as TCP and differs only in command
                // number.
                command = CMD_SET_MODBUS;
            }

            byte[] dataToSendArr = new byte[dataToSend.size()];
            for(int i = 0; i < dataToSend.size(); i++)
                dataToSendArr[i] = dataToSend.get(i);

            Log.d("ClickSetHostHandler", "length=" + dataToSendArr.length);
            // Every mode uses TIMEOUT_SET_HOST, and the reply goes to the set handler at the
            // chosen command's index.
            Command cmd = new Command(command, mHandlerList, TIMEOUT_SET_HOST, dataToSendArr);
            mRequestHandler.SetRequest(cmd);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wifi_config);

        // Buttons are wired here, but their listeners do nothing until onResume creates the
        // request handler.
        findViewById(R.id.btnGetAPList).setOnClickListener(mBtnScanListener);
        findViewById(R.id.btnSetServer).setOnClickListener(mBtnSetServerListener);
        findViewById(R.id.bt_resizing).setOnClickListener(mBtnResizingListener);

        layout_config = (LinearLayout)findViewById(R.id.layout_config);

        // Caches the settings views in the static fields used by mHandlerGetHost.
        MODULE_VERSION = ((TextView)findViewById(R.id.tv_module_version));
        HOST = ((TextView)findViewById(R.id.tv_conn_ap_host));
        PORT = ((TextView)findViewById(R.id.tv_conn_ap_port));
        MQTT_PUBROOT = ((TextView)findViewById(R.id.tv_conn_mqtt_pubroot));
        MQTT_SUBROOT = ((TextView)findViewById(R.id.tv_conn_mqtt_subroot));
        MQTT_USERNAME = ((TextView)findViewById(R.id.tv_conn_mqtt_username));
        MQTT_PASSWORD = ((TextView)findViewById(R.id.tv_conn_mqtt_password));
	}

    @Override
    protected void onResume()
    {
        // Open runs on every resume, so the settings are read and the scan repeated each time the
        // screen returns.
        Open();
        
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Closing on pause discards the request handler, and the next onResume builds a new one.
        Close();

        super.onPause();
    }

    private void Open()
    {
    	// Close resets the field to null, so after a pause this creates a new RequestHandler that
    	// reports errors to mHandlerError.
    	if (mRequestHandler == null)
            mRequestHandler = new RequestHandler(mHandlerError);
    	// Queued in this order: version, connected AP, server settings, MAC. Each reply is handled
    	// by its own mHandlerList entry.
    	mRequestHandler.SetRequest(new Command(CMD_GET_VERSION,             mHandlerList, TIMEOUT_GET_VERSION));
		mRequestHandler.SetRequest(new Command(CMD_GET_AP,                  mHandlerList, TIMEOUT_GET_AP));
        mRequestHandler.SetRequest(new Command(CMD_GET_HOST,                mHandlerList, TIMEOUT_GET_HOST));
        mRequestHandler.SetRequest(new Command(CMD_GET_MAC,                 mHandlerList, TIMEOUT_GET_MAC));
        // The dialog goes up now, before the delayed scan is queued. The list or error handler
        // takes it down.
        if( mProgressScanAP == null )
            mProgressScanAP = ProgressDialog.show(WifiConfigActivity.this, "In progress", "Scanning WIFI access points...");

        // 0.5초 후 AP 목록 스캔 요청
        Handler handler = new Handler();
        // The scan is requested 0.5 s later, after the quick reads have been queued. A pause within
        // those 0.5 s leaves mRequestHandler null, and then no scan is requested.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(mRequestHandler != null)
                    mRequestHandler.SetRequest(new Command(CMD_LIST_AP,                 mHandlerList, TIMEOUT_LIST_AP));
            }
        }, 500);

    }

    private void Close()
    {
    	if(mRequestHandler != null)
    	{
    		// After Stop, the field is set to null so later clicks and the delayed scan see it and
    		// skip queuing.
    		mRequestHandler.Stop();
    		mRequestHandler = null;
    	}
    }

}
