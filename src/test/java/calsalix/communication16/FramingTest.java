/*
 * Checks that a frame from CalsalixPacketComposer parses back, byte by byte through
 * CalsalixPacketParser, to the same data. It also checks that flipping one bit in the length
 * complement or in the data makes the parser return nothing.
 */
package calsalix.communication16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramingTest
{
    private static final byte[] DATA = { 4, 'a', '%', 'F', (byte)0xB0 };

    private static byte[] Parse(byte[] packet)
    {
        CalsalixPacketParser parser = new CalsalixPacketParser();
        byte[] parsed = null;
        // Only the first non-null result is kept, and no bytes are fed to the parser after it.
        for (byte b : packet)
            if (parsed == null)
                parsed = parser.Parse(b);
        return parsed;
    }

    @Test
    public void AComposedPacketParsesBack()
    {
        byte[] packet = CalsalixPacketComposer.Compose(DATA);
        // Here the sum is 6 + 2 + 2 + 5 + 4 + 1 = 20 bytes: five bytes of data and fifteen of
        // framing.
        assertEquals(6 + 2 + 2 + DATA.length + 4 + 1, packet.length);
        assertArrayEquals(DATA, Parse(packet));
    }

    @Test
    public void ABadCrcOrLengthComplementGivesNothing()
    {
        byte[] packet = CalsalixPacketComposer.Compose(DATA);
        // After six leading bytes and two 2-byte length fields, index 11 is the second data byte
        // ('a').
        packet[11] ^= 1;
        assertNull(Parse(packet));

        packet = CalsalixPacketComposer.Compose(DATA);
        // Index 8 is the first byte of the second length field.
        packet[8] ^= 1;
        assertNull(Parse(packet));
    }
}
