/*
 * Tests ModbusTcp against a loopback peer that parses each Modbus TCP request, keeps it in
 * lastRequest and writes back whatever the test's function builds. The checks compare exact
 * request frames for reads and writes, confirm the defaults of port 502 and unit 1 when the
 * address leaves them out, and confirm that a wrong transaction id, an exception code or missing
 * data raise an error without spoiling the next call.
 */
package mm.elettroserver.drv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** ModbusTcp's address forms, its frames and its checks of a reply, against a scripted peer. */
class ModbusTcpTest {

    ServerSocket server;
    byte[] lastRequest;

    @AfterEach
    void close() throws Exception {
        if (server != null) server.close();
    }

    /** Serves on port (0: any) and answers each request with the bytes that answer gives. */
    int peer(int port, Function<byte[], byte[]> answer) throws Exception {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[7];
                    in.readFully(head);
                    // Byte 5 is the low byte of the MBAP length, which counts from the unit id
                    // onward; the seven header bytes already hold the unit id, so length minus one
                    // bytes remain, and a length of 6 gives a 12-byte request.
                    byte[] req = Arrays.copyOf(head, 6 + head[5]);
                    in.readFully(req, 7, head[5] - 1);
                    lastRequest = req;
                    s.getOutputStream().write(answer.apply(req));
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** A well-formed reply: the request's header and function, then the given data. */
    static byte[] reply(byte[] req, int... data) {
        byte[] r = new byte[8 + data.length];
        // Copies the transaction id, protocol id, length, unit and function code, then rewrites
        // the length to cover unit, function and data.
        System.arraycopy(req, 0, r, 0, 8);
        r[5] = (byte) (2 + data.length);
        for (int i = 0; i < data.length; i++) r[8 + i] = (byte) data[i];
        return r;
    }

    /**
     * Function 3 gets byte count 2 and the register value 0x0104, which is 260; any other
     * function, such as the 0x10 write, gets start address 8 and quantity 1 echoed back.
     */
    static final Function<byte[], byte[]> REGISTER_0104 = req -> req[7] == 3 ? reply(req, 2, 1, 4) : reply(req, 0, 8, 0, 1);

    @Test
    void addressFormsAndFrames() throws Exception {
        int port = peer(0, REGISTER_0104);
        ModbusTcp plc = new ModbusTcp("127.0.0.1:" + port + "/3");
        assertEquals(260, plc.getOutputRegister());
        // The frame reads transaction 2, protocol 0, length 6, unit 3 from the /3 suffix, function
        // 3, start 8, quantity 1; the output register is read at address 8 and the input register
        // at 0.
        assertArrayEquals(new byte[] { 0, 2, 0, 0, 0, 6, 3, 3, 0, 8, 0, 1 }, lastRequest);
        assertEquals(260, plc.getInputRegister());
        assertArrayEquals(new byte[] { 0, 3, 0, 0, 0, 6, 3, 3, 0, 0, 0, 1 }, lastRequest);
        plc.setOutputRegister(0x0105, null);
        // Write multiple registers (0x10) at address 8, for one register with two data bytes 0x01
        // 0x05; length 9 covers unit, function and those seven bytes.
        assertArrayEquals(new byte[] { 0, 4, 0, 0, 0, 9, 3, 0x10, 0, 8, 0, 1, 2, 1, 5 }, lastRequest);
        plc.close();
        server.close();

        if (!"root".equals(System.getProperty("user.name"))) return; // port 502 needs root
        peer(502, REGISTER_0104);
        new ModbusTcp("127.0.0.1/4").getOutputRegister();
        assertEquals(4, lastRequest[6]);
        server.close();
        peer(502, REGISTER_0104);
        new ModbusTcp("127.0.0.1").getOutputRegister();
        assertEquals(1, lastRequest[6]);
    }

    @Test
    void badRepliesAreRefused() throws Exception {
        int port = peer(0, req -> {
            byte[] r = reply(req, 2, 0, 1);
            // Successive calls carry transaction ids 2, 3 and 4, so each of the first three calls
            // meets one fault; the fourth call, id 5, gets the plain reply with value 1.
            if (req[1] == 2) r[1] = 9; // wrong transaction id
            if (req[1] == 3) r[7] = (byte) 0x83; // exception function code
            if (req[1] == 4) r = Arrays.copyOf(r, 8); // no data
            return r;
        });
        ModbusTcp plc = new ModbusTcp("127.0.0.1:" + port + "/1");
        assertTrue(assertThrows(Exception.class, plc::getOutputRegister).getMessage().contains("bad sequence"));
        assertTrue(assertThrows(Exception.class, plc::getOutputRegister).getMessage().contains("Modbus exception #7=83"));
        assertTrue(assertThrows(Exception.class, plc::getOutputRegister).getMessage().contains("too short"));
        assertEquals(1, plc.getOutputRegister());
    }
}
