/*
 * Builds an outgoing frame: signature, 16-bit length, its bitwise complement, payload, CRC32 and
 * one trailing zero byte. Multi-byte fields are little-endian. Compose fills the buffer in order
 * and writes the CRC last, because the CRC covers the length fields and the payload.
 */
package calsalix.communication16;

import android.util.Log;

import java.util.zip.CRC32;

public class CalsalixPacketComposer
{
	private static byte[] CreatePacketBuffer(int data_length)
	{
		// For 3 data bytes: 6 + 2 + 2 + 3 + 1 + 4 = 18 bytes, with data at 10..12, CRC at 13..16
		// and the zero byte at 17.
		byte[] buffer = new byte[CalsalixSerialProtocol16.SIGNATURE.length + 
						              CalsalixSerialProtocol16.LENGTH_BYTES + 
						              CalsalixSerialProtocol16.LENGTH_BYTES + 
						              data_length + 1 +
						              CalsalixSerialProtocol16.CRC_BYTES];
		
		buffer[buffer.length - 1] = 0;
		
		System.arraycopy(CalsalixSerialProtocol16.SIGNATURE, 0, buffer, 0, CalsalixSerialProtocol16.SIGNATURE.length);
		
		return buffer;
	}
	
	private static void PutCRC(byte[] buffer)
	{
		CRC32 crc = new CRC32();
		// The CRC starts five bytes from the end, before the trailing byte; for the 18-byte
		// example it sits at 13 and covers bytes 6..12.
		int crc_pos = buffer.length - CalsalixSerialProtocol16.CRC_BYTES - 1;
		crc.update(buffer, CalsalixSerialProtocol16.SIGNATURE.length, crc_pos - CalsalixSerialProtocol16.SIGNATURE.length);
		int crc32 = (int)crc.getValue();
		
		buffer[crc_pos] = (byte)(crc32 & 0xFF);
		buffer[crc_pos + 1] = (byte)((crc32 >> 8) & 0xFF);
		buffer[crc_pos + 2] = (byte)((crc32 >> 16) & 0xFF);
		buffer[crc_pos + 3] = (byte)((crc32 >> 24) & 0xFF);
	}
	
	private static void PutLength(byte[] buffer, int length)
	{
		// The complement lets the parser check the length, e.g. 3 is written 03 00 FC FF. Only 16
		// bits are written, so the parser can read back lengths up to 65535.
		int len_inv = ~length;
		int offset = CalsalixSerialProtocol16.SIGNATURE.length;
		
		buffer[offset] = (byte)(length & 0xff);
		buffer[offset + 1] = (byte)((length >> 8) & 0xff);
		buffer[offset + 2] = (byte)(len_inv & 0xff);
		buffer[offset + 3] = (byte)((len_inv >> 8) & 0xff);
	}
	
	@SuppressWarnings("unused")
	private static void DebugPacketBytes(byte[] buffer)
	{
		String dbg = "";
		for (int i = 0; i < buffer.length; ++i)
		{
			// Each byte becomes two uppercase hex digits and a space.
			dbg += String.format("%02X ", buffer[i]);
		}
		
		Log.d("CalsalixPacketComposer", dbg);
	}

	public static byte[] Compose(byte[] data)
	{
		byte[] buffer = CreatePacketBuffer(data.length);
		PutLength(buffer, data.length);
		System.arraycopy(data, 0, buffer, CalsalixSerialProtocol16.SIGNATURE.length + CalsalixSerialProtocol16.LENGTH_BYTES * 2, data.length);
		PutCRC(buffer);
		
		return buffer;
	}
}
