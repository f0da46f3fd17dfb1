/*
 * Framing constants shared by composer and parser: signature bytes and field widths.
 */
package calsalix.communication16;

public class CalsalixSerialProtocol16
{
	public static final byte[] SIGNATURE = { (byte)0xBA, (byte)0xAD, (byte)0xB8, (byte)0xA7, (byte)0xB3, (byte)0xB2 };
	// 16-bit
	public static final int LENGTH_BYTES = 2;
	// 32-bit
	public static final int CRC_BYTES = 4;
}
