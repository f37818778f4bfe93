/*
 * Builds 13-byte frames and sends each one as a single UDP datagram to port 15731 of the host
 * named in MainActivity.cs2Host. Instance methods fill the shared buffer field and call
 * sendBuffer, which copies it and sends the copy from a new thread, so callers never block on the
 * network; the static discovery and ping methods send fixed frames the same way. The resolved
 * address and the host name it came from are static and shared by every sender, and each send
 * thread resolves again when the address is missing or the host name has changed. Send errors are
 * caught on the worker threads and only printed, so a true result means the frame was built, not
 * that it was sent.
 */
package mjw.remotecs2;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RemoteSender {

    /**
     * Copied into bytes 2 and 3 of the frames built by sendInfo, sendPage and sendCommand; the
     * status and request frames use their own fixed pair.
     */
    public byte[] magic = { 23, 30 };
    /**
     * Scratch frame shared by all instance methods; each one writes all 13 positions before
     * sendBuffer, so no byte of an earlier frame is left over.
     */
    byte[] buffer = new byte[13];
    /**
     * Static cache of the resolved host, shared across instances and send threads.
     */
    static InetAddress address = null;
    /**
     * Host name that address was resolved from; it is compared with MainActivity.cs2Host to decide
     * when to look the host up again.
     */
    static String host = "";

    /**
     * Frame with command byte 10 and length 4, carrying the first four bytes of p.getData() in
     * positions 5 to 8. Any exception, for example from a shorter array, ends the call without
     * sending.
     */
    private void sendInfo(Decoder p)
    {
        try
        {
            byte[] uid = p.getData();
            buffer[0] = 0;
            buffer[1] = (byte)(10);
            buffer[2] = magic[0];
            buffer[3] = magic[1];
            buffer[4] = (byte)(4);
            buffer[5] = uid[0];
            buffer[6] = uid[1];
            buffer[7] = uid[2];
            buffer[8] = uid[3];
            buffer[9] = 0;
            buffer[10] = 0;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Like sendInfo, but with command byte 12 and length 5, and the page in byte 9. Only the low
     * eight bits of page are kept: 31 stays 31, while 256 would become 0.
     */
    private void sendPage(Decoder p, int page)
    {
        try
        {
            byte[] uid = p.getData();
            buffer[0] = 0;
            buffer[1] = (byte)(12);
            buffer[2] = magic[0];
            buffer[3] = magic[1];
            buffer[4] = (byte)(5);
            buffer[5] = uid[0];
            buffer[6] = uid[1];
            buffer[7] = uid[2];
            buffer[8] = uid[3];
            buffer[9] = (byte)page;
            buffer[10] = 0;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sends four fixed frames in order over one socket on a single new thread, so they leave in
     * the listed order. Because it is static it runs without an instance, and it shares the
     * address cache with the instance methods.
     */
    public static void sendDiscovery()
    {
        try
        {
            final byte[] ping1 = { 0, 59, 115, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0 };
            final byte[] ping2 = { 0, 59, 115, 2, 8, 82, 101, 109, 111, 116, 101, 67, 83 };
            final byte[] ping3 = { 0, 59, 115, 3, 8, 82, 101, 109, 111, 116, 101, 67, 83 };
            final byte[] ping4 = { 0, 59, 115, 1, 6, 82, 67, 83, 50, 0, 3, 0, 0 };
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Looks the host up again when nothing is cached, or when a non-empty
                        // cs2Host differs from the last name used. host is updated before the
                        // lookup.
                        if (address == null || (MainActivity.cs2Host.length() > 0 && host.compareTo(MainActivity.cs2Host) != 0))
                        {
                            host = MainActivity.cs2Host;
                            try
                            {
                                address = InetAddress.getByName(MainActivity.cs2Host);
                            }
                            catch (UnknownHostException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // try-with-resources closes the socket after the last send, or when an
                        // exception is thrown.
                        try (DatagramSocket clientSocket = new DatagramSocket())
                        {
                            DatagramPacket sendPacket = new DatagramPacket(ping1, ping1.length, address, 15731);
                            clientSocket.send(sendPacket);

                            sendPacket = new DatagramPacket(ping2, ping2.length, address, 15731);
                            clientSocket.send(sendPacket);

                            sendPacket = new DatagramPacket(ping3, ping3.length, address, 15731);
                            clientSocket.send(sendPacket);

                            sendPacket = new DatagramPacket(ping4, ping4.length, address, 15731);
                            clientSocket.send(sendPacket);
                        }
                    }
                    catch (SocketException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException | IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Does nothing when cs2Host is exactly "Demo". Otherwise the buffer is copied before the
     * thread starts, because the caller may build its next frame in the same buffer straight away,
     * and the thread sends only its own copy.
     */
    private void sendBuffer()
    {
        if (MainActivity.cs2Host.compareTo("Demo") == 0) return;
        final byte[] frame = new byte[13];
        for (int i = 0; i < 13; i++)
        {
            frame[i] = buffer[i];
        }

        // Each frame gets its own thread and socket, so two frames sent back to back may go out in
        // either order.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (address == null || (MainActivity.cs2Host.length() > 0 && host.compareTo(MainActivity.cs2Host) != 0))
                    {
                        host = MainActivity.cs2Host;
                        try
                        {
                            address = InetAddress.getByName(MainActivity.cs2Host);
                        }
                        catch (UnknownHostException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    try (DatagramSocket clientSocket = new DatagramSocket())
                    {
                        DatagramPacket sendPacket = new DatagramPacket(frame, frame.length, address, 15731);

                        clientSocket.send(sendPacket);
                    }
                }
                catch (SocketException e)
                {
                    e.printStackTrace();
                }
                catch (IOException | IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }


    /**
     * Sends one fixed frame through the same resolve-and-send steps that sendDiscovery uses.
     */
    public static void sendPing()
    {
        try
        {
            final byte[] ping = { 0, 49, 115, 1, 8, 82, 67, 83, 50, 6, 60, -18, -18 };
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (address == null || (MainActivity.cs2Host.length() > 0 && host.compareTo(MainActivity.cs2Host) != 0))
                        {
                            host = MainActivity.cs2Host;
                            try
                            {
                                address = InetAddress.getByName(MainActivity.cs2Host);
                            }
                            catch (UnknownHostException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        try (DatagramSocket clientSocket = new DatagramSocket())
                        {
                            DatagramPacket sendPacket = new DatagramPacket(ping, ping.length, address, 15731);
                            clientSocket.send(sendPacket);
                        }
                    }
                    catch (SocketException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException | IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sends nothing and returns false unless p.hasControl(). A value of -1 for a or b means
     * absent; a data byte is passed unsigned (0 to 255). The length is 4 with neither, 5 with
     * only a, and 6 when b is given. An absent value is sent as 0. For example, a=3 and b=-1 give
     * length 5, with byte 9 = 3 and byte 10 = 0.
     * Returns false if building the frame throws.
     */
    public boolean sendCommand(Decoder p, byte command, int a, int b)
    {
        try
        {
            // Without control no frame is built, and the shared buffer is left untouched.
            if (!p.hasControl())
            {
                return false;
            }
            byte[] uid = p.getData();
            int len = 4;
            if (b != -1) len = 6;
                else if (a != -1) len = 5;
            if (a == -1) a = 0;
            if (b == -1) b = 0;
            buffer[0] = 0;
            buffer[1] = command;
            buffer[2] = magic[0];
            buffer[3] = magic[1];
            buffer[4] = (byte)len;
            // p.getData() must hold at least four bytes; a shorter array throws here and the
            // result is false.
            buffer[5] = uid[0];
            buffer[6] = uid[1];
            buffer[7] = uid[2];
            buffer[8] = uid[3];
            // (byte) keeps the low eight bits, so a = 200 goes out as the byte 0xC8.
            buffer[9] = (byte)a;
            buffer[10] = (byte)b;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Builds a frame with command byte 96, fixed bytes 2 and 3, length 6, and p[2] and p[3] in
     * positions 7 and 8. p needs at least four bytes, or the result is false.
     */
    public boolean sendStatus(byte[] p)
    {
        try
        {
            buffer[0] = 0;
            buffer[1] = (byte)(96);
            buffer[2] = (byte)(0x4b);
            buffer[3] = (byte)(0x28);
            buffer[4] = (byte)(6);
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = p[2];
            buffer[8] = p[3];
            buffer[9] = 0;
            buffer[10] = 0;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Same layout as sendStatus, but with command byte 22 and a and b in positions 9 and 10.
     */
    public boolean sendRequest(byte[] p, byte a, byte b)
    {
        try
        {
            buffer[0] = 0;
            buffer[1] = (byte)(22);
            buffer[2] = (byte)(0x4b);
            buffer[3] = (byte)(0x28);
            buffer[4] = (byte)(6);
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = p[2];
            buffer[8] = p[3];
            buffer[9] = a;
            buffer[10] = b;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Sends the same frame as sendRequest now, then sends it once more with byte 10 set to 0 after
     * the wait.
     */
    public boolean sendDelayed(byte[] p, byte a, byte b, final int delay)
    {
        try
        {
            buffer[0] = 0;
            buffer[1] = (byte)(22);
            buffer[2] = (byte)(0x4b);
            buffer[3] = (byte)(0x28);
            buffer[4] = (byte)(6);
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = p[2];
            buffer[8] = p[3];
            buffer[9] = a;
            buffer[10] = b;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
            int waitTime = delay;
            // Delays outside 1 to 1500 ms fall back to 200: a delay of 0 gives 200, 800 stays 800,
            // and 2000 gives 200.
            if (waitTime < 1) waitTime = 200;
            if (waitTime > 1500) waitTime = 200;

            // Resend the same request with byte 10 cleared after the wait time.
            Handler handler = new Handler();
            // The Handler binds to the calling thread's looper. The request is built again, so a
            // frame built in the shared buffer meanwhile is not what is resent.
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendRequest(p, a, (byte) 0);
                }
            }, waitTime);
            // Reaching here means the resend is scheduled. If the calling thread has no Looper,
            // new Handler() throws before this line, so the result is false even though the first
            // frame was already sent.
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Frame with a zero uid and the command in byte 2 instead of byte 1. a and b are bytes, so -1
     * marks a value as absent, as in sendCommand, and a data value of 0xFF is taken as absent too.
     * Every call also clears MainActivity.backPressedOnce.
     */
    public boolean sendRaw(byte command, byte a, byte b)
    {

        MainActivity.backPressedOnce = false;
        int len = 4;
        // For example, a = 5 and b = -1 give length 5, with 5 in byte 9 and 0 in byte 10.
        if (b != -1) len = 6;
        else if (a != -1) len = 5;
        try
        {
            if (a == -1) a = 0;
            if (b == -1) b = 0;
            buffer[0] = 0;
            buffer[1] = (byte)(0);
            buffer[2] = command;
            buffer[3] = (byte)(0);
            buffer[4] = (byte)len;
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = a;
            buffer[10] = b;
            buffer[11] = 0;
            buffer[12] = 0;
            sendBuffer();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Returns without sending while MainActivity.commandPending is set, and sets the flag itself
     * before building the frame. While it stays set, this method and the loco and accessory
     * requests send nothing.
     */
    public void requestTrackStatus()
    {
        if (MainActivity.commandPending)
        {
            return;
        }

        // The flag is set even when sendBuffer skips sending for the Demo host.
        MainActivity.commandPending = true;
        try
        {
            // Fixed length-8 payload in positions 5 to 11, with byte 12 left at 0.
            buffer[0] = 0;
            buffer[1] = (byte)(64);
            buffer[2] = (byte)(0);
            buffer[3] = (byte)(0);
            buffer[4] = (byte)(8);
            buffer[5] = (byte)(103);
            buffer[6] = (byte)(98);
            buffer[7] = (byte)(115);
            buffer[8] = (byte)(115);
            buffer[9] = (byte)(116);
            buffer[10] = (byte)(97);
            buffer[11] = (byte)(116);
            buffer[12] = 0;
            sendBuffer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Same guard and frame shape as requestTrackStatus, with a different fixed payload.
     */
    public void requestLocoStatus()
    {
        if (MainActivity.commandPending)
        {
            return;
        }

        MainActivity.commandPending = true;
        try
        {
            buffer[0] = 0;
            buffer[1] = (byte)(64);
            buffer[2] = (byte)(0);
            buffer[3] = (byte)(0);
            buffer[4] = (byte)(8);
            buffer[5] = (byte)(108);
            buffer[6] = (byte)(111);
            buffer[7] = (byte)(107);
            buffer[8] = (byte)(115);
            buffer[9] = (byte)(116);
            buffer[10] = (byte)(97);
            buffer[11] = (byte)(116);
            buffer[12] = 0;
            sendBuffer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Same guard and frame shape as requestTrackStatus, with a different fixed payload.
     */
    public void requestAccessoryStatus()
    {
        if (MainActivity.commandPending)
        {
            return;
        }

        MainActivity.commandPending = true;
        try
        {
            buffer[0] = 0;
            buffer[1] = (byte)(64);
            buffer[2] = (byte)(0);
            buffer[3] = (byte)(0);
            buffer[4] = (byte)(8);
            buffer[5] = (byte)(109);
            buffer[6] = (byte)(97);
            buffer[7] = (byte)(103);
            buffer[8] = (byte)(115);
            buffer[9] = (byte)(116);
            buffer[10] = (byte)(97);
            buffer[11] = (byte)(116);
            buffer[12] = 0;
            sendBuffer();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Skips everything when the decoder has a non-empty traction. Otherwise it sends the info
     * frame and, if asked, one page frame for each page from 0 to 31.
     */
    public void sendFullUpdate(Decoder p, boolean clearPages)
    {
        String traction = p.getTraction();
        if (traction.length() > 0) return;

        sendInfo(p);
        if (clearPages)
        {
            // Page numbers 0 to 31 all fit in one byte. These 32 frames and the info frame are
            // each sent from their own thread, so they may arrive out of order.
            for (int page = 0; page < 32; page++)
            {
                sendPage(p, page);
            }
        }
    }


    /**
     * Package-private, so instances can only be created from within this package.
     */
    RemoteSender()
    {

    }
}
