package calsalix.wificonnectionmanager;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void creates() {
        WifiConfigActivity a = Robolectric.buildActivity(WifiConfigActivity.class).create().get();
        assertNotNull(a.findViewById(R.id.lvItems));
    }
}
