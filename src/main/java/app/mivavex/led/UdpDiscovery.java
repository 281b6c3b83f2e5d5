/*
 * Watches UDP port 8888 on a background AsyncTask for short datagrams containing "Ada_" and treats
 * their sender as the connected remote device. For each match it records the sender's address, a
 * reply port one below its source port and the time of arrival. Connection changes go out as app
 * broadcasts: connected on the first match, and not connected after a silent receive timeout or
 * when the loop ends. UdpSender reads remoteAddress, remotePort and localPort from the same
 * instance, so clearing the remote stops its sends.
 */
package app.mivavex.led;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UdpDiscovery {



    public boolean running = false;
    public boolean connected = false;
    /**
     * Time of the last "Ada_" datagram or of the last disconnect; a receive timeout only
     * disconnects once at least timeoutMillis have passed since it.
     */
    public long lastReceivedTime=System.currentTimeMillis();
    public InetAddress remoteAddress=null;
    public  int remotePort=0;
     /**
      * Also used as the socket read timeout, so with 8500 a device that sends nothing is dropped
      * about 8.5 s after its last matching datagram.
      */
     public int timeoutMillis = 8500;
    
    /**
     * Static, so each new instance replaces the Context that markDisconnected and the listener use
     * for broadcasts.
     */
    public static Context context;

    // communications running in parallel ---------------------------------------------------------
    public static AsyncTask<Void, Void, Void> sendTask;
    public static AsyncTask<Void, Void, Void> listenTask;
    public  int localPort=10000;

    public UdpDiscovery(Context c){
        context=c;
        startListening();
    }

    /**
     * Clears the remote endpoint and restarts the silence clock, but broadcasts not connected only
     * on the change from connected, so repeated calls send one broadcast.
     */
    public static void markDisconnected(UdpDiscovery discovery) {
        discovery.remoteAddress = null;
        discovery.remotePort = 0;
        discovery.lastReceivedTime = System.currentTimeMillis();
        if (discovery.connected) {
            discovery.connected = false;
            context.sendBroadcast(new Intent("com.zallaria.androidambiapp.ACTION_UDP_NOT_CONNECTED"));
        }
    }

       @SuppressLint("NewApi")
       public void startListening() {
           // Keeps a second call from starting another receive loop while one is running, also
           // before its task has begun. Setting running to false, or starting a newer loop, ends the
           // loop after the current receive returns or times out, which can take up to timeoutMillis.
           if(running == false) {

               running = true;
               listenTask = new AsyncTask<Void, Void, Void>() {
                   @Override public Void doInBackground(Void... params) {
                      // Datagrams longer than 10 bytes are cut to 10, so "Ada_" must fall within
                      // the first ten bytes to count.
                      final byte[] buffer = new byte[10];
                       DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                       DatagramSocket socket=null;
                       while(running && listenTask == this) {
                           try {
                                                           if (socket == null) {
                                // Bound inside the loop, so a failed bind is retried on the next
                                // pass after the IOException pause.
                                socket = new DatagramSocket(8888);
                            }
                            socket.setSoTimeout(timeoutMillis);
                            socket.receive(packet);
                 
                            if (packet.getLength() > 0) {
                                String message = new String(buffer, 0, packet.getLength());
                                if (message.contains("Ada_") ){
                                    lastReceivedTime = System.currentTimeMillis();
                                    remoteAddress = packet.getAddress();
                                    // Replies go to the port just below the sender's source port,
                                    // e.g. a datagram from port 4211 gives remotePort 4210.
                                    remotePort = packet.getPort() - 1;
                                    if (connected == false) {
                                        connected = true;
                                    Intent i  = new Intent("com.zallaria.androidambiapp.ACTION_UDP_CONNECTED");
                                        context.sendBroadcast(i );
                                      
                                    }
                                }
                            }
                        } catch(SocketTimeoutException e){
                            if (System.currentTimeMillis() - lastReceivedTime >= timeoutMillis) {
                              markDisconnected(UdpDiscovery.this);
                            }
                            
                        } catch(IOException e){
                            // The port may still be held, e.g. by the loop this one replaces:
                            // wait before binding again.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException interrupted) {
                            }
                        }

                    }
                    
                    if (socket != null) {
                      socket.close();
                    }
                    return null;
                }

                // Runs on the main thread after the loop has ended, so a stopped listener ends in
                // the disconnected state.
                @Override public void onPostExecute(Void result) {
                    markDisconnected(UdpDiscovery.this);
                    super.onPostExecute(result);
                }
            };

            listenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }}
}
