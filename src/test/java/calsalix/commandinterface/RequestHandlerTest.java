/*
 * Takes the module's side against a RequestHandler by listening on a ServerSocket bound at the
 * module.host and module.port system properties. Each test makes a handler, gives it a Command
 * made with 0, the handler array and 300, and accepts the handler's connection. The test then
 * either stays silent or answers with a different command number, and checks the error text in the
 * Bundle the handler posts back. WaitFor, shared from WifiConfigStart, runs the main looper so
 * that the post reaches mReply.
 */
package calsalix.commandinterface;

import static calsalix.wificonnectionmanager.WifiConfigStart.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import calsalix.communication16.CalsalixPacketComposer;
import calsalix.communication16.CalsalixPacketParser;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest
{
    private Bundle mReply;
    /**
     * This Handler is created on the test thread and bound to Robolectric's main looper, so
     * handleMessage runs only while WaitFor idles that looper. It keeps the data of the latest
     * message only.
     */
    private final Handler[] mHandlers = { new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mReply = msg.getData();
        }
    } };
    /**
     * The socket is made unbound so that address reuse can be switched on before bind; otherwise a
     * test right after another could fail to bind the same port. The ServerSocket constructor can
     * throw IOException, which is why the empty constructor declares it.
     */
    private final ServerSocket mPeer = new ServerSocket();
    private RequestHandler mRequestHandler;

    public RequestHandlerTest() throws IOException
    {
    }

    @Before
    public void Listen() throws IOException
    {
        mPeer.setReuseAddress(true);
        mPeer.bind(new InetSocketAddress(System.getProperty("module.host"), Integer.getInteger("module.port")));
    }

    @After
    public void Stop() throws IOException
    {
        // Both tests call Request, which is what sets mRequestHandler before this runs.
        mRequestHandler.Stop();
        mPeer.close();
    }

    private Socket Request() throws IOException
    {
        mRequestHandler = new RequestHandler(mHandlers[0]);
        mRequestHandler.SetRequest(new Command(0, mHandlers, 300));
        // accept blocks until the RequestHandler has connected, so the returned socket is the
        // handler's own connection.
        return mPeer.accept();
    }

    @Test
    public void NoAnswerGivesResponseTimeoutAfterThreeTries() throws Exception
    {
        Socket module = Request();
        WaitFor(() -> mReply != null);
        assertEquals("Response timeout.", mReply.getString("error"));

        // By the time the timeout error is posted, every resend has arrived. available() sizes the
        // buffer without blocking, and each complete frame makes the parser return non-null once,
        // so three frames means three sends.
        byte[] received = new byte[module.getInputStream().available()];
        module.getInputStream().read(received);
        CalsalixPacketParser parser = new CalsalixPacketParser();
        int frames = 0;
        for (byte b : received)
            if (parser.Parse(b) != null)
                ++frames;
        assertEquals(3, frames);
    }

    @Test
    public void AnAnswerForAnotherCommandGivesTheMismatchError() throws Exception
    {
        Socket module = Request();
        // The reply's payload starts with 5, not the 0 the Command was made with, which gives the
        // mismatch error and no data.
        module.getOutputStream().write(CalsalixPacketComposer.Compose(new byte[] { 5, 'x' }));
        WaitFor(() -> mReply != null);
        assertEquals("Response packet command number not matches.", mReply.getString("error"));
        assertNull(mReply.getByteArray("data"));
    }
}
