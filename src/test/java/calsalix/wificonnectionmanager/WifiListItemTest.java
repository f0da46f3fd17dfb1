/*
 * Checks how WifiListItem.GetWifiList splits "%R"-separated records into "%F"-separated fields. A
 * record is kept only with exactly four fields and a numeric level, and a doubled '%' gives a
 * single '%'.
 */
package calsalix.wificonnectionmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class WifiListItemTest
{
    @Test
    public void RecordsWithTooFewOrTooManyFieldsOrANonNumericLevelAreDropped()
    {
        List<WifiListItem> list = WifiListItem.GetWifiList(
                "few%F*%F-60%Rgood%F*%F-60%F11:22%Rmany%F%F-60%F33%Fx%Rword%F%Fstrong%F44");
        assertEquals(1, list.size());
        assertEquals("good", list.get(0).GetSSID());
        assertEquals(-60, list.get(0).GetSignalLevel());
        assertEquals("11:22", list.get(0).GetMacAddress());
    }

    @Test
    public void DoubledPercentIsOneLiteralPercent()
    {
        // In "50%%%F", the first two percent signs give the literal '%' and "%F" then ends the
        // field, so the SSID is "50%".
        List<WifiListItem> list = WifiListItem.GetWifiList("ab%%cd%F*%F-60%F11:22%R50%%%F%F-70%F33:44");
        assertEquals(2, list.size());
        assertEquals("ab%cd", list.get(0).GetSSID());
        assertEquals("50%", list.get(1).GetSSID());
        assertEquals("33:44", list.get(1).GetMacAddress());
    }
}
