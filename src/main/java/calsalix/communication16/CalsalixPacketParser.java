/*
 * Decodes frames one byte at a time as a state machine, the inverse of the composer's layout. Each
 * index field records progress through one stage (signature, length, complement, payload, CRC),
 * and each call handles the first unfinished stage. When the CRC matches, it returns a copy of the
 * payload, otherwise null. A gap of 100 ms or more between bytes, a signature mismatch, a length
 * check failure or a finished CRC restarts the search for the signature. The composer's trailing
 * zero byte then fails the signature match.
 */
package calsalix.communication16;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class CalsalixPacketParser
{
	private static final long SERIAL_TIMEOUT = 100;
	private byte[] mBytesLen = new byte[CalsalixSerialProtocol16.LENGTH_BYTES];
	private byte[] mBytesLenInv = new byte[CalsalixSerialProtocol16.LENGTH_BYTES];
	private byte[] mBytesCrc = new byte[CalsalixSerialProtocol16.CRC_BYTES];
	private CRC32 mCrcComp = new CRC32();
	private int mIdxHs = 0;
	private int mIdxLen, mIdxLenInv, mIdxData, mIdxCrc;
	private int mLen, mLenInv, mCrc32;
	private byte[] mData;
	private long mLastTick = 0;
	
	public byte[] Parse(byte raw)
	{
		long curr_tick = System.currentTimeMillis();
		// mLastTick starts at 0, so the first call always starts at the signature.
		if (curr_tick - mLastTick >= SERIAL_TIMEOUT)
		{
			mIdxHs = 0;
		}
		
		mLastTick = curr_tick;
		
		if (mIdxHs < CalsalixSerialProtocol16.SIGNATURE.length)
		{
			// Handshake
			if (raw == CalsalixSerialProtocol16.SIGNATURE[mIdxHs++])
			{
				if (mIdxHs >= CalsalixSerialProtocol16.SIGNATURE.length)
				{
					// Stage indices and the running CRC reset only once the full signature is
					// seen, so each frame starts fresh.
					mIdxLen = 0;
					mIdxLenInv = 0;
					mIdxData = 0;
					mIdxCrc = 0;
					mCrcComp.reset();
				}
			}
			else
			{
				mIdxHs = 0;
			}
		}
		else if (mIdxLen < mBytesLen.length)
		{
			mBytesLen[mIdxLen++] = raw;
			
			if (mIdxLen >= mBytesLen.length)
			{
				mCrcComp.update(mBytesLen);
				
				// Consolidate 16-bit, endianess stuff.
				mLen = ByteBuffer.wrap(mBytesLen, 0, mBytesLen.length).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;				
			}
		}
		else if (mIdxLenInv < mBytesLenInv.length)
		{
			mBytesLenInv[mIdxLenInv++] = raw;
			
			if (mIdxLenInv >= mBytesLenInv.length)
			{
				mCrcComp.update(mBytesLenInv);
				
				// Consolidate 16-bit, endianess stuff.
				mLenInv = ByteBuffer.wrap(mBytesLenInv, 0, mBytesLenInv.length).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
				
				// The fields must be exact complements, e.g. 0x0003 ^ 0xFFFC = 0xFFFF; otherwise
				// mData is not allocated and parsing restarts.
				if ((mLen ^ mLenInv) == 0xFFFF)
				{
					mData = new byte[mLen];
				}
				else
				{
					mIdxHs = 0;
					Log.e("CalsalixPacketParser", String.format("Length bits mismatch. XOR Result = %X", mLen ^ mLenInv));
				}
			}
		}
		else if (mIdxData < mLen)
		{
			mData[mIdxData++] = raw;
			
			if (mIdxData >= mLen)
			{
				mCrcComp.update(mData);
			}
		}
		else if (mIdxCrc < mBytesCrc.length)
		{
			mBytesCrc[mIdxCrc++] = raw;
			
			if (mIdxCrc >= mBytesCrc.length)
			{
				mIdxHs = 0;
				// Consolidate 32-bit, endianess stuff.
				mCrc32 = ByteBuffer.wrap(mBytesCrc, 0, mBytesCrc.length).order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				// The running CRC has covered length, complement and payload, the same span the
				// composer checksums.
				if (mCrc32 == (int)mCrcComp.getValue())
				{
					return mData.clone();
				}
				else
				{
					Log.e("CalsalixPacketParser", String.format("CRC mismatch: %08X, %08X", mCrc32, (int)mCrcComp.getValue()));
				}
			}
		}
		else
		{
			mIdxHs = 0;
		}
		
		return null;
	}
}
