/*
 * Sends one payload datagram to the remote device found by a UdpDiscovery. Each send binds a new
 * socket to the next port from the shared discovery.localPort counter, which runs from 10001 up to
 * 20000 and then wraps to 10000, so starting from 10000 the first send uses 10001.
 */
package app.mivavex.led;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpSender extends AsyncTask<Void, Void, Void> {
	
	
	

    public final UdpDiscovery discovery;
    public final byte[] payload;
    
	
  
        
          public UdpSender(UdpDiscovery discovery, byte[] payload) {
        this.discovery = discovery;
		this.payload = payload;
       }

    @Override
    public Void doInBackground(Void... voids) {
        // Nothing is sent until discovery holds a remote address and a positive port from a
        // matching datagram, or when the payload is empty.
        if (discovery.remoteAddress != null && discovery.remotePort > 0 && payload.length > 0) {
            DatagramSocket socket = null;
            try {
                // каждый раз новый локальный порт, по кругу до 20000

                
   if(discovery.localPort < 20000) discovery.localPort+=1;
   else discovery.localPort =10000;
                
                // забиндиться на локальный порт
                socket = new DatagramSocket(discovery.localPort);

                DatagramPacket datagramPacket = new DatagramPacket(payload, payload.length, discovery.remoteAddress, discovery.remotePort);
                socket.setBroadcast(false);
                socket.send(datagramPacket);
            } catch (Exception e) {
                // A failed bind or send, e.g. a local port still in use, drops this payload
                // without a retry.
                e.printStackTrace();
            } finally {
                if (socket != null) socket.close();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
