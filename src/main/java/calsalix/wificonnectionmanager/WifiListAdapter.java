/*
 * Binds parsed Wi-Fi records to list rows: getView fills each row's SSID and MAC text, uses the
 * record itself as the shape of the row's icon, and stores the record in the row's tag so the
 * shared click listener can read it back. Clicking a record marked as needing authentication opens
 * a DialogAP with the SSID, MAC and handler; otherwise the connection request goes straight to the
 * handler.
 */
package calsalix.wificonnectionmanager;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;

public class WifiListAdapter extends ArrayAdapter<WifiListItem> {

    private int mResourceID = -1;
    private Context mContext;
    private LayoutInflater mInflater;
    private Handler mHandler;

    public WifiListAdapter(Context context, int resourceID, Handler handler,
                           LinkedList<WifiListItem> list) {
        this(context, resourceID, handler);
        addAll(list);
    }

    public WifiListAdapter(Context context, int resourceID, Handler handler) {
        super(context, resourceID);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHandler = handler;
        mResourceID = resourceID;
    }

    /**
     * One listener serves every row, so it relies on getView having set the row's tag to a
     * WifiListItem before any click.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WifiListItem item = (WifiListItem) v.getTag();
            if (item.IsNeedAuth()) {
                DialogAP dap = new DialogAP(mContext, item.GetSSID(), item.GetMacAddress(), mHandler);
                dap.show();
            } else if (mHandler != null) {
                Bundle bundle = new Bundle();
                bundle.putString("ssid", item.GetSSID());
                bundle.putString("bssid", item.GetMacAddress());
                bundle.putString("pass", "");
                Message msg = new Message();
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, because the tag, both texts, the icon and the listener
        // are all overwritten below, so nothing from the previous item survives.
        View view = convertView;
        if (view == null)
            view = mInflater.inflate(mResourceID, null);
        WifiListItem item = getItem(position);
        ((TextView) view.findViewById(R.id.tvSSID)).setText(item.GetSSID());
        ((TextView) view.findViewById(R.id.tvMACAddress)).setText(item.GetMacAddress());
        // set shape to img view
        view.findViewById(R.id.wifiIcon).setBackground(new ShapeDrawable(item));
        view.setTag(item);
        view.setOnClickListener(mClickListener);
        return view;
    }
}
