/*
 * Holds one request: a command number, its payload, a timeout and the handler table, where the
 * entry at the command number receives the response.
 */
package calsalix.commandinterface;

import android.os.Handler;

/**
 * To encapsulate a command. Including the command number, destination handlers, timeout, and data.
 */
public class Command
{
    private int mCmd;
    private int mTimeout;
    private byte[] mBuffer;
    private Handler[] mCallBacks;
    
    public Command(int cmd, Handler[] callbacks, int timeout)
    {
        // Keeps the index in GetHandler within the callbacks array; a null array fails here with
        // NullPointerException.
        if (cmd >= callbacks.length) throw new UnsupportedOperationException("The command number exceeds command count");
        
        mCmd = cmd;
        mBuffer = new byte[0];
        mCallBacks = callbacks;
        mTimeout = timeout;
    }
    
    public Command(int cmd, Handler[] callbacks, int timeout, byte[] data)
    {
        this(cmd, callbacks, timeout);
        mBuffer = data;
    }
    
    public int GetCommand()
    {
        return mCmd;
    }
    
    public byte[] GetData()
    {
        return mBuffer;
    }
    
    public Handler GetHandler()
    {
        return mCallBacks[mCmd];
    }
    
    public int GetTimeout()
    {
        return mTimeout;
    }
    
    public Command Clone()
    {
        // The copy shares the same callbacks array and data array, since both are passed by
        // reference.
        return new Command(mCmd, mCallBacks, mTimeout, mBuffer);
    }
}
