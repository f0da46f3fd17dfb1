/*
 * Runs a worker thread, started by the constructor, that connects a TCP socket to ADDRESS and then
 * polls a lock-guarded queue filled by SetRequest. Each command is framed by SendCommand through
 * the packet composer. WaitForResponse then feeds incoming bytes one at a time into the parser
 * until a packet completes. The payload or an "error" string goes to the command's handler in a
 * Bundle. A failed connect or I/O error ends the loop, sends "msg" to the disconnected handler and
 * closes the socket, while Stop ends the loop through mRun and an interrupt.
 */
package calsalix.commandinterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import calsalix.communication16.CalsalixPacketComposer;
import calsalix.communication16.CalsalixPacketParser;

/**
 * Sends queued commands to the device over TCP and dispatches the responses to the commands' handlers.<br>
 */
public class RequestHandler implements Runnable
{
    private final Lock mLock = new ReentrantLock();
    private Queue<Command> mRequestQueue = new LinkedList<Command>();
	/**
	 * Milliseconds, used as both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 600;
	/**
	 * Poll interval in milliseconds, for both the queue loop and the response wait.
	 */
	private static final int TIMEOUT_TICK = 10;
	/**
	 * The module's address; the system properties module.host and module.port point it elsewhere.
	 */
	private static final SocketAddress ADDRESS = new InetSocketAddress(System.getProperty("module.host", "192.168.12.1"), Integer.getInteger("module.port", 5000));
	private volatile boolean mRun = false;
	private Thread mThread;
	private volatile Socket mClient;
	private Handler mDisconnected;
	private CalsalixPacketParser mParser = new CalsalixPacketParser();
	
	public RequestHandler(Handler disconnected)
	{
		mRun = true;
		mDisconnected = disconnected;
		mThread = new Thread(this);
		mThread.start();
	}
	
	public boolean IsConnected()
	{
		// One read of mClient, which the worker clears when it closes the connection.
		Socket client = mClient;
		return (client != null) && client.isConnected();
	}

	public void Stop()
	{
		mRun = false;
		mThread.interrupt();
	}
	
	private boolean WaitForResponse(Command cmd) throws InterruptedException, IOException
	{		
		// The command timeout is split into 10 ms polls, e.g. 200 gives 20 polls; a timeout under
		// 10 gives none and returns false at once.
		for (int timeout_tick = cmd.GetTimeout() / TIMEOUT_TICK; timeout_tick-- > 0;)
		{
			int len = mClient.getInputStream().available();
			if (len > 0)
			{		
				 byte[] raw = new byte[len];
				 mClient.getInputStream().read(raw, 0, len);
				 
				 for (int i = 0; i < raw.length; ++i)
				 {
					 // The parser keeps its state between calls, so a packet may arrive over
					 // several reads; bytes after a completed packet in raw are not parsed before
					 // returning.
					 byte[] parsed = mParser.Parse(raw[i]);
					 
					 if (parsed != null && parsed.length > 0) 
					 {
						 // The first payload byte echoes the command number, mirroring the layout
						 // SendCommand builds; the rest is the data.
						 int cmdNum = parsed[0] & 0xff; 
						 byte[] data = new byte[parsed.length - 1];
						 System.arraycopy(parsed, 1, data, 0, data.length);
						 
						 Handler callback = cmd.GetHandler();
			        	 Bundle bndl = new Bundle();
			        	 Message msg = new Message();
			        	 
			        	 // A response with another command number still counts as an answer, so
			        	 // the caller does not retry; the handler gets "error" instead of "data".
			        	 if (cmdNum == cmd.GetCommand())
			        	 {
			        		 bndl.putByteArray("data", data);
			        	 }
			        	 else
			        	 {
			        		 bndl.putString("error", "Response packet command number not matches.");
			        	 }
			        	 
			        	 msg.setData(bndl);
				         callback.sendMessage(msg);
				         
				         return true;
					 }
				 }
			}
			
			Thread.sleep(TIMEOUT_TICK);
		}
		
		return false;
	}
	
	@Override
	public void run()
	{
		try
		{
			mClient = new Socket();
			mClient.setSoTimeout(TIMEOUT);
			mClient.connect(ADDRESS, TIMEOUT);
			
			while (mRun)
			{
				try
				{
					Command cmd = null;
					
					mLock.lock();
					{
						// The queue is shared with SetRequest on other threads, so it is only
						// touched under mLock.
						if (mRequestQueue.peek() != null)
						{
							cmd = mRequestQueue.poll();
						}
					}
					mLock.unlock();
					
					if (cmd != null)
					{
						boolean isTimeout = true;
						int trials = 3;
						
						// Command 4 is sent only once, the others are retried up to three times.
						if (cmd.GetCommand() == 4)
						{
							trials = 1;
						}
						
						// Runs trials times; each attempt resends the whole packet and waits the
						// full command timeout.
						for (int i = trials; i-- > 0;)
						{											
							SendCommand(cmd);
							
							if (WaitForResponse(cmd) == false)
							{
								continue;
							}
							
							isTimeout = false;
							break;
						}
						
						// Reached only when every attempt ended without a parsed packet.
						if (isTimeout)
						{
				        	 Handler callback = cmd.GetHandler();
				        	 Bundle bndl = new Bundle();
				        	 Message msg = new Message();
				        	 bndl.putString("error", "Response timeout.");
				        	 msg.setData(bndl);
					         callback.sendMessage(msg);
						}
					}
					
					// Keeps an empty queue from spinning the thread.
					Thread.sleep(TIMEOUT_TICK);		
				}
				catch (InterruptedException e)
				{
					// Stop's interrupt lands here, after which the while condition sees mRun
					// false.
					Log.d("RequestHandler::run()", "Interrupted.");
				}	
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("RequestHandler::run()", "Disconnected.");
			
			Bundle bndl = new Bundle();
			Message msg = new Message();
			bndl.putString("msg", "Disconnected.");
			msg.setData(bndl);
			
			mDisconnected.sendMessage(msg);
			mRun = false;
		}

		// Runs after both a normal stop and a failure; clearing mClient makes IsConnected report
		// false.
		if (mClient != null)
		{
			try
			{
				mClient.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			mClient = null;
		}
	}

	private void SendCommand(Command cmd) throws IOException
	{
		// Frame payload is the command byte followed by the data; the cast keeps only the low 8
		// bits, e.g. 260 becomes 4.
		byte[] buffer = new byte[cmd.GetData().length + 1];
		buffer[0] = (byte)cmd.GetCommand();
		System.arraycopy(cmd.GetData(), 0, buffer, 1, cmd.GetData().length);
		byte[] packet = CalsalixPacketComposer.Compose(buffer);
		mClient.getOutputStream().write(packet);
	}

	public void SetRequest(Command cmd)
	{
		mLock.lock();
		
		try
		{
			mRequestQueue.add(cmd);
		}
		finally
		{
			mLock.unlock();
		}
	}
}
