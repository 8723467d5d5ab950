/*
 * Finds devices on the local network by broadcasting a fixed UDP request to port 50005 and
 * collecting the answers, returning a map from each responder's MAC address text to its IP
 * address. udp_server is a separate endless loop that answers any datagram on that port with the
 * current date as text.
 */
package mm.elettroserver.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class CieH10 {

	private static Logger log = Logger.getLogger(CieH10.class.getName());

	private static final int DISCOVERY_TIMEOUT_SECS = 3; // secondi di timeout

	//-----------------------------------------------------------------------------------
	public static Map<String,String> discovery_cie_h10() throws Exception {
		log.info("discovery_cie_h10");
		Map<String, String> macmap = new HashMap<String, String>();
		// The local socket binds the same port it targets, so this method fails to bind if that
		// port is already in use.
		int localPort = 50005;
		int servicePort = 50005;

		DatagramSocket dgramSocket = new DatagramSocket(localPort);
		try {
			// Each receive waits at most 3000 ms; that timeout is what ends the collection.
			dgramSocket.setSoTimeout(1000 * DISCOVERY_TIMEOUT_SECS);
			// discovery request header, padded with zeros to 32 bytes
			byte[] meta = {0x2a, 0x76, 0x4e, 0x01, 0x10, 0x01, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

			byte[] data = new byte[32];
			for (int i=0; i < data.length; i++) {
				if (i < meta.length) data[i] = meta[i];
				else data[i] = 0;
			}
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"), servicePort);
			log.info("send 4 packet to "+packet.getSocketAddress());

			System.out.println("Discovery PLC ...");

			// The same packet goes out four times; a device answering more than once only overwrites
			// its map entry.
			dgramSocket.send(packet);
			dgramSocket.send(packet);
			dgramSocket.send(packet);
			dgramSocket.send(packet);
			// collect replies until the socket times out
			for (;;) {
				byte rbuf[] = new byte[1500];
				// A fresh buffer also resets the packet length, which receive would otherwise keep
				// at the previous reply's size.
				packet.setData(rbuf);
				log.fine("wait receivePacket");
				dgramSocket.receive(packet);
				int rlen = packet.getLength();
				// Replies shorter than 16 bytes are skipped because the MAC is read from bytes 10
				// to 15.
				if (rlen < 16) continue;

				// Only replies whose first five bytes match these fixed values are kept; a copy of
				// the request itself differs in the fifth byte and is ignored.
				if (rbuf[0] != 0x2a || rbuf[1] != 0x76 || rbuf[2] != 0x4e || rbuf[3] != 1 || rbuf[4] != 2) continue;
				log.info("receive from " + packet.getSocketAddress()+ " rlen="+rlen);
				String ipaddr = packet.getAddress().getHostAddress();

				// MAC address -> IP address
				macmap.put(String.format("%02x:%02x:%02x:%02x:%02x:%02x", rbuf[10], rbuf[11], rbuf[12], rbuf[13], rbuf[14], rbuf[15]), ipaddr);
			}

		} catch (SocketTimeoutException ste) {
			log.fine("timeout");
		} finally {
			dgramSocket.close(); // anche su errore: la porta resta libera per la prossima ricerca
		}
		return macmap;
	}

	////------------------------------
	public static void udp_server() throws Exception {
		// porta dedicata
	    DatagramSocket udpSocket = new DatagramSocket(50005);
	    try {
		    while (true) {
		        // 0.redazione datagramma vuoto
		        DatagramPacket dpRicezione = new DatagramPacket(new byte[0], 0);
		        // 1.attesa ricezione datagramma
		        udpSocket.receive(dpRicezione);

		        log.info("receive packet "+dpRicezione.getAddress());

		        // 2.invio di risposta al client
		        byte[] response = new Date().toString().getBytes();
		        InetAddress addressClient = dpRicezione.getAddress();
		        int portClient = dpRicezione.getPort();
		        // The reply goes back to the sender's address and port, as read from the received
		        // packet.
		        DatagramPacket dpInvio = new DatagramPacket(response, response.length,
		                                                    addressClient, portClient);
		        udpSocket.send(dpInvio);
		    }
	    } finally {
	    	udpSocket.close();
	    }
	}
}
