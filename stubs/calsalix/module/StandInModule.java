package calsalix.module;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the Wi-Fi module, for the tests and the start only (the app never ships
 * it): a TCP server at module.host:module.port that reads the app's request frames, keeps the
 * module's settings and answers each request from them with one frame. Fields are joined by "%F"
 * with '%' doubled; the scan lists the networks that its caller gives. Like the SSIDs in the
 * air, the access point's fields and the scan are EUC-KR, the rest UTF-8.
 */
public class StandInModule implements Closeable
{
    private static final byte[] SIGNATURE = { (byte)0xBA, (byte)0xAD, (byte)0xB8, (byte)0xA7, (byte)0xB3, (byte)0xB2 };
    private static final Charset AP_CHARSET = Charset.forName("EUC-KR");

    public volatile String version = "", mac = "", ssid = "", pass = "", bssid = "";
    public volatile String host = "", port = "", mode = "TCP", pubroot = "", subroot = "", username = "", password = "";
    /** Nearby networks, each { ssid, "*" when secured else "", rssi, bssid }. */
    public volatile String[][] networks;
    private final ServerSocket mServer = new ServerSocket();

    public StandInModule(String[]... networks) throws IOException
    {
        this.networks = networks;
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(System.getProperty("module.host"), Integer.getInteger("module.port")));
        new Thread(this::Accept).start();
    }

    @Override
    public void close() throws IOException
    {
        mServer.close();
    }

    private void Accept()
    {
        try
        {
            while (true)
            {
                Socket client = mServer.accept();
                new Thread(() -> Serve(client)).start();
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }

    private void Serve(Socket client)
    {
        try (Socket socket = client)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (byte[] request; (request = ReadFrame(in)) != null;)
            {
                if (request.length == 0)
                    continue;
                Charset charset = request[0] == 0 || request[0] == 2 || request[0] == 4 ? AP_CHARSET : StandardCharsets.UTF_8;
                String reply = Answer(request[0], Fields(new String(request, 1, request.length - 1, charset)));
                if (reply == null)
                    continue;
                byte[] text = reply.getBytes(charset);
                out.write(Frame(request[0], text));
            }
        }
        catch (IOException e)
        {
            // the app closed the connection
        }
    }

    private synchronized String Answer(int command, List<String> f)
    {
        switch (command)
        {
        case 9: return version;
        case 6: return mac;
        case 0: return Join(ssid, pass, bssid);
        case 2: ssid = f.get(0); pass = f.get(1); bssid = f.get(2); return "";
        case 1: return Join(host, port, mode, pubroot, subroot, username, password);
        case 3: host = f.get(0); port = f.get(1); mode = "TCP"; return "";
        case 7:
            host = f.get(0); port = f.get(1); pubroot = f.get(2); subroot = f.get(3);
            username = f.get(4); password = f.get(5); mode = "MQTT";
            return "";
        case 8: host = f.get(0); port = f.get(1); mode = "MODBUS"; return "";
        case 4:
            List<String> records = new ArrayList<String>();
            for (String[] network : networks)
                records.add(Join(network));
            return String.join("%R", records);
        default: return null;
        }
    }

    private static String Join(String... fields)
    {
        List<String> escaped = new ArrayList<String>();
        for (String field : fields)
            escaped.add(field.replace("%", "%%"));
        return String.join("%F", escaped);
    }

    /** Splits request text at "%F" and turns "%%" back into '%'. */
    private static List<String> Fields(String text)
    {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); ++i)
        {
            if (text.startsWith("%F", i))
            {
                fields.add(field.toString());
                field.setLength(0);
                ++i;
            }
            else
            {
                field.append(text.charAt(i));
                if (text.startsWith("%%", i))
                    ++i;
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Reads up to the next frame whose length complement and CRC-32 hold, and returns its payload;
     * null at the end of the stream.
     */
    private static byte[] ReadFrame(DataInputStream in) throws IOException
    {
        while (true)
        {
            for (int matched = 0; matched < SIGNATURE.length;)
            {
                int b = in.read();
                if (b < 0)
                    return null;
                matched = (byte)b == SIGNATURE[matched] ? matched + 1 : (byte)b == SIGNATURE[0] ? 1 : 0;
            }
            byte[] lengths = new byte[4];
            in.readFully(lengths);
            ByteBuffer header = ByteBuffer.wrap(lengths).order(ByteOrder.LITTLE_ENDIAN);
            int length = header.getShort() & 0xFFFF;
            if ((length ^ (header.getShort() & 0xFFFF)) != 0xFFFF)
                continue;
            byte[] payload = new byte[length];
            in.readFully(payload);
            int crc = Integer.reverseBytes(in.readInt());
            in.readByte();
            CRC32 expected = new CRC32();
            expected.update(lengths);
            expected.update(payload);
            if (crc == (int)expected.getValue())
                return payload;
        }
    }

    private static byte[] Frame(byte command, byte[] text)
    {
        int length = text.length + 1;
        ByteBuffer frame = ByteBuffer.allocate(SIGNATURE.length + 4 + length + 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(SIGNATURE).putShort((short)length).putShort((short)~length).put(command).put(text);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), SIGNATURE.length, 4 + length);
        frame.putInt((int)crc.getValue()).put((byte)0);
        return frame.array();
    }
}
