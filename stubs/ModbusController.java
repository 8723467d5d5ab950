/*
 * Stand-in for a relay controller (a device, not part of this project), for trying and testing
 * the server here. JDK only: java stubs/ModbusController.java MAC [PORT] [INPUTS]
 *
 * - Modbus/TCP on PORT (502): function 0x03 reads and 0x10 writes holding registers 0-15; the reply
 *   echoes the transaction id and the unit. Register 8 is the relay output bitmap, register 0 the
 *   inputs (INPUTS at start, 0 by default). Each write is printed with the relays it leaves on.
 *   Other functions or registers get a Modbus exception reply.
 * - UDP discovery on 50005: a request (2a 76 4e 01 10 ...) is answered to its sender with
 *   2a 76 4e 01 02, the MAC in bytes 10-15, 32 bytes in all.
 * Discovery answers broadcasts: run it only inside a network namespace (see README).
 */

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class ModbusController {

    static final int[] registers = new int[16];

    public static void main(String[] args) throws Exception {
        byte[] mac = new byte[6];
        String[] hex = args[0].split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(hex[i], 16);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 502;
        registers[0] = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        Thread discovery = new Thread(() -> discovery(mac));
        discovery.setDaemon(true);
        discovery.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("ModbusController " + args[0] + " on port " + port + ", discovery on 50005");
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    static void discovery(byte[] mac) {
        try (DatagramSocket udp = new DatagramSocket(50005)) {
            while (true) {
                DatagramPacket req = new DatagramPacket(new byte[1500], 1500);
                udp.receive(req);
                byte[] r = req.getData();
                if (req.getLength() < 5 || r[0] != 0x2a || r[1] != 0x76 || r[2] != 0x4e || r[3] != 1 || r[4] != 0x10) continue;
                byte[] ans = new byte[32];
                ans[0] = 0x2a; ans[1] = 0x76; ans[2] = 0x4e; ans[3] = 1; ans[4] = 2;
                System.arraycopy(mac, 0, ans, 10, 6);
                udp.send(new DatagramPacket(ans, ans.length, req.getAddress(), req.getPort()));
                System.out.println("discovery from " + req.getAddress().getHostAddress());
            }
        } catch (Exception e) {
            System.out.println("discovery stopped: " + e);
        }
    }

    // One request after the other until the client closes.
    static void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[7];
                in.readFully(head);
                int len = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
                byte[] pdu = new byte[len - 1];
                in.readFully(pdu);
                byte[] reply = answer(pdu);
                byte[] frame = new byte[7 + reply.length];
                System.arraycopy(head, 0, frame, 0, 4);
                frame[4] = (byte) ((reply.length + 1) >> 8);
                frame[5] = (byte) (reply.length + 1);
                frame[6] = head[6];
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
            }
        } catch (Exception e) {
            // client gone
        }
    }

    static synchronized byte[] answer(byte[] pdu) {
        int fc = pdu[0] & 0xff;
        int addr = ((pdu[1] & 0xff) << 8) | (pdu[2] & 0xff);
        int qty = ((pdu[3] & 0xff) << 8) | (pdu[4] & 0xff);
        if (fc != 0x03 && fc != 0x10) return new byte[] { (byte) (fc | 0x80), 1 };
        if (qty < 1 || addr + qty > registers.length) return new byte[] { (byte) (fc | 0x80), 2 };
        if (fc == 0x03) {
            byte[] r = new byte[2 + 2 * qty];
            r[0] = 0x03;
            r[1] = (byte) (2 * qty);
            for (int i = 0; i < qty; i++) {
                r[2 + 2 * i] = (byte) (registers[addr + i] >> 8);
                r[3 + 2 * i] = (byte) registers[addr + i];
            }
            return r;
        }
        for (int i = 0; i < qty; i++) {
            registers[addr + i] = ((pdu[6 + 2 * i] & 0xff) << 8) | (pdu[7 + 2 * i] & 0xff);
            System.out.println("write register " + (addr + i) + " = " + registers[addr + i] + (addr + i == 8 ? " relays on: " + on(registers[8]) : ""));
        }
        return new byte[] { 0x10, pdu[1], pdu[2], pdu[3], pdu[4] };
    }

    static String on(int bitmap) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < 16; i++) if ((bitmap & (1 << i)) != 0) sb.append(sb.length() > 1 ? " " : "").append(i);
        return sb.append("]").toString();
    }
}
