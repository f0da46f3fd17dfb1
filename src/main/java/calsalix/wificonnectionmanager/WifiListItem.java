/*
 * Holds one scanned network as four string fields (SSID, auth marker, signal level, MAC) and also
 * acts as a Shape that draws its own signal icon. GetWifiList is the only way to create items. It
 * splits a text buffer into records on "%R" and into fields on "%F", with "%%" standing for a
 * literal percent, then drops records that have the wrong field count or a non-numeric signal
 * level. draw reads the same fields, so it expects a valid item.
 */
package calsalix.wificonnectionmanager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;

import java.util.LinkedList;

public class WifiListItem extends Shape {

    private static final int MIN_RSSI_LEVEL = -100;
    private static final int MAX_RSSI_LEVEL = -50;
    private static final int FIELD_COUNT = 4;
    
    /**
     * Index of the field the parser is currently appending to, from 0 to FIELD_COUNT - 1.
     */
    private int mIdxField = 0;
    private String[] mFields = null;
    /**
     * Cleared by the parser on a structural error; once it is false, further characters for this
     * record are ignored.
     */
    private boolean mIsValid = true;

    private WifiListItem() {
        mFields = new String[FIELD_COUNT];
        for (int idx = 0; idx < FIELD_COUNT; ++idx)
            mFields[idx] = "";
    }

    public boolean IsValid() {
        if (!mIsValid)
            return false;
        // the signal level field must be a number
        try {
            Integer.parseInt(mFields[2]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String GetSSID() {
        return mFields[0];
    }

    public boolean IsNeedAuth() {
        // A network counts as secured only when the second field is exactly "*".
        return mFields[1].equals("*");
    }

    public int GetSignalLevel() {
        return Integer.parseInt(mFields[2]);
    }

    public String GetMacAddress() {
        return mFields[3];
    }

    private void PrintFields() {
        if (IsValid())
            Log.i("WifiListItem", String.format("%s, %b, %d, %s", GetSSID(), IsNeedAuth(),
                    GetSignalLevel(), GetMacAddress()));
        else
            Log.i("WifiListItem", "Invalid record");
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF arcRectBg = new RectF(0, canvas.getHeight() / 4, canvas.getWidth(),
                canvas.getHeight() * 5 / 4);
        // The level is clamped to -100..-50 and mapped to 0..1. For example, -75 gives a rate of
        // 25 / 50 = 0.5, so the filled wedge's rectangle spans the middle half of the background
        // one and keeps the same centre.
        int rssi = Math.min(Math.max(MIN_RSSI_LEVEL, GetSignalLevel()), MAX_RSSI_LEVEL);
        float rate = (float) (rssi - MIN_RSSI_LEVEL) / (float) (MAX_RSSI_LEVEL - MIN_RSSI_LEVEL);
        float startX = arcRectBg.width() / 2 * (1 - rate);
        float endX = arcRectBg.width() / 2 * (1 + rate);
        float startY = arcRectBg.top + arcRectBg.height() / 2 * (1 - rate);
        float endY = arcRectBg.top + arcRectBg.height() / 2 * (1 + rate);
        RectF arcRectMain = new RectF(startX, startY, endX, endY);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(canvas.getHeight() / 40);
        paint.setColor(Color.rgb(51, 161, 219));
        // An outlined wedge from 225 to 315 degrees shows full strength, and the filled wedge
        // drawn inside it shows the actual level.
        canvas.drawArc(arcRectBg, 225, 90, true, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(51, 161, 219));
        canvas.drawArc(arcRectMain, 225, 90, true, paint);

        // Secured networks also get a rounded rectangle in the lower right with a half-arc above
        // it.
        if (IsNeedAuth()) {
            RectF rectKey = new RectF(canvas.getWidth() * 65 / 100, canvas.getHeight() * 70
                    / 100, canvas.getWidth() * 85 / 100, canvas.getHeight() * 85 / 100);
            RectF rectKeyHole = new RectF(canvas.getWidth() * 68 / 100, canvas.getHeight()
                    * 60 / 100, canvas.getWidth() * 82 / 100, canvas.getHeight() * 80 / 100);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(canvas.getHeight() / 40);
            paint.setColor(Color.rgb(51, 161, 219));
            canvas.drawRoundRect(rectKey, canvas.getWidth() / 40, canvas.getHeight() / 40, paint);
            canvas.drawArc(rectKeyHole, 180, 180, false, paint);
        }
    }

    public static LinkedList<WifiListItem> GetWifiList(String buffer) {
        LinkedList<WifiListItem> list = new LinkedList<WifiListItem>();
        if ((buffer != null) && !buffer.isEmpty()) {
            WifiListItem item = new WifiListItem();
            list.add(item);
            char lastChar = 0;
            for (int idx = 0; idx < buffer.length(); ++idx) {
                char ch = buffer.charAt(idx);
                // Re-read on every character because a "%R" appends a new record partway through
                // the loop.
                item = list.getLast();
                if (lastChar == '%') {
                    switch (ch) {
                    case 'R':
                        // A record is complete only when it has reached its fourth field. For
                        // example, "a%F*%F-60%Fmac%R" ends at index 3 and stays valid.
                        if ((item.mIdxField + 1) != FIELD_COUNT) {
                            // invalid record
                            item.mIsValid = false;
                        }
                        // add new and go to next record
                        list.add(new WifiListItem());
                        break;
                    case 'F':
                        if (item.mIsValid) {
                            if ((item.mIdxField + 1) < FIELD_COUNT)
                                ++item.mIdxField;
                            else {
                                // invalid record
                                item.mIsValid = false;
                            }
                        }
                        break;
                    case '%':
                        if (item.mIsValid)
                            item.mFields[item.mIdxField] += ch;
                        break;
                    default:
                        // unknown escape, keep it as is
                        if (item.mIsValid) {
                            item.mFields[item.mIdxField] += "%";
                            item.mFields[item.mIdxField] += ch;
                        }
                        break;
                    }
                } else {
                    // A lone '%' is not appended yet but is resolved with the next character, so a
                    // '%' at the very end of the buffer is lost.
                    if ((ch != '%') && item.mIsValid)
                        item.mFields[item.mIdxField] += ch;
                }
                // A consumed escape pair leaves no '%' behind, so "%%F" is '%' then 'F'.
                lastChar = (lastChar == '%') ? 0 : ch;
            }
            // the last record must have all fields
            item = list.getLast();
            // This check is needed because the final record has no closing "%R". A trailing "%R"
            // instead leaves an empty record that fails here and is filtered out.
            if ((item.mIdxField + 1) != FIELD_COUNT)
                item.mIsValid = false;
            LinkedList<WifiListItem> shortList = new LinkedList<WifiListItem>();
            // remove invalid items
            for (int idx = 0; idx < list.size(); ++idx) {
                item = list.get(idx);
                if (item.IsValid())
                    shortList.add(item);
            }
            return shortList;
        }
        // Null or empty input yields an empty list.
        return list;
    }
}
