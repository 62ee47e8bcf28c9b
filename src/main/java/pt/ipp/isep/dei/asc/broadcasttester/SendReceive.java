package pt.ipp.isep.dei.asc.broadcasttester;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class SendReceive implements Runnable {
    // Private constants ...
    private final int targetPort=31110;
    private final int localPort=32110;

    // Broadcast socket and IP address...
    private DatagramSocket sndSock, rcvSock;
    private InetAddress bcastIP;
    private int bNum;

    // Local address list ...
    private String [] localAddresses=new String[20];
    private int numLocalAddresses;

    // Interesting messages and addresses ...
    private String [] recMsg=new String[40];
    private String [] recIp=new String[40];
    private int numMsgs;
    private Boolean [] isLocal=new Boolean[40];
    private Boolean[] isReply = new Boolean[40];
    private int [] isFresh=new int[40];

    // UI data (use public accessors) ...
    private Boolean makeReplies=false;
    private Boolean reset=true;
    private Boolean firstPass=true;
    private Boolean exit=false;
    private String status="Network thread (object)";
    private String current="Current";
    private String historic="Historic";

    /*******************************************************************
     * Send/Receive Broadcast of Messages using a non-blocking thread ...
     ******************************************************************/

    public void run() {
        // Prepare broadcast IP address ...
        try {
            bcastIP = InetAddress.getByName(System.getProperty("bcastIP", "255.255.255.255"));
        } catch (UnknownHostException e) {
            // Abandon if IP address not found
            status="Failed to get broadcast address, aborted";
            Thread.currentThread().interrupt();
        }
        // Loop until asked to exit ...
        while (!exit){
            // If required to reset, close and re-open sockets and other data ...
            // This implies an Unbind if sockets were previously opened ...
            if (reset) {
                // Close sockets unles nothing yet open ...
                if (!firstPass) {
                    sndSock.close();
                    rcvSock.close();
                }
                firstPass = false;
                // Open sockets and test for error ...
                if (!OpenSockets()) return;
                // Get local addresses ...
                GetLocalAddresses();
                // Initialise message count and broadcast sequence number ...
                numMsgs=0;
                bNum=0;
                reset=false;

                status="Resetting ...";

                current="";

                historic="";
            }

            // Send broadcast message after incrementing sequence number
            SendBroadcast();

            // Receive and process broadcast messages ...
            ReceiveMessages();

            // Build Current and Historic strings for UI
            BuildLists();
        }

        // Close socket cleanly ...
        sndSock.close();
        rcvSock.close();
        Thread.currentThread().interrupt();
    }

    Boolean OpenSockets() {
        // Open sockets ...
        try {
            sndSock = new DatagramSocket(localPort);
            rcvSock = new DatagramSocket(targetPort);
        } catch (SocketException e) {
            // If socket failure, say so and return - nothing more can be done
            status="BIND failed, aborted";
            if (sndSock != null) sndSock.close();
            return false;
        }
        // Set socket options and test for error ...
        try {
            sndSock.setBroadcast(true);
            sndSock.setSoTimeout(100);
            rcvSock.setSoTimeout(100);
            sndSock.setReuseAddress(true);
            rcvSock.setReuseAddress(true);
        } catch (SocketException e) {
            status="Socket setup failed, aborted";
            // and fall-through ...
        }
        return true;
    }

    void GetLocalAddresses() {
        // Assemble a list of locally-attached IP addresses ...
        numLocalAddresses = 0;
        Enumeration<NetworkInterface> e;
        // Set device enumerator and test for error ...
        try {
            e=NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e1) {
            status="Failed to get local addresses, aborted";
            return;
        }
        // For each returned device ...
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
            // For each address attached to that device ...
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                localAddresses[numLocalAddresses] = i.getHostAddress();
                numLocalAddresses++;
            }
        }
    }

    void SendBroadcast() {
        // Increment broadcast sequence number but cycle round at 9999...
        bNum++;
        if (bNum > 9999) {
            bNum = 0;
        }

        // Create broadcast request packet ...
        String msg="BCAST "+bNum;
        DatagramPacket request = new DatagramPacket(msg.getBytes(), msg.length(), bcastIP, targetPort);
        // Send the broadcast ...
        try {
            sndSock.send(request);
        } catch (IOException e) {
            status="Failed to send broadcast, aborted";
            Thread.currentThread().interrupt();
            return;
        }
        status="Sent broadcast number "+bNum;
    }

    void ReceiveMessages() {
        int i,j,l;
        byte[] data = new byte[300];
        String frase,receivedIP;

        // A few packets ...
        for (i=0;i<10;i++) {
            // Create packet for incoming broadcasts ...
            DatagramPacket msg = new DatagramPacket(data, data.length);
            Boolean received=true;
            // Wait for broadcast, up to 100 msec ...
            try {
                rcvSock.receive(msg);
            } catch (SocketTimeoutException e) {
                received=false;
            } catch (IOException e) {
                status="Failed to receive broadcast, aborted";
                Thread.currentThread().interrupt();
                received=false;
            }
            if (received) {
                // Get the sender's IP address ...
                receivedIP=msg.getAddress().getHostAddress();
                // Is it a new broadcast address or an old one?
                for (j=0;j<numMsgs;j++) {
                    if (isReply[j]) continue;
                    if (receivedIP.compareTo(recIp[j])==0) break;
                }
                // No room left for a new address, so it is not listed ...
                if (j==recIp.length) continue;
                if (j==numMsgs) {
                    // Broadcast address is new, so add it to lists ...
                    isReply[j]=false;
                    recIp[j]=receivedIP;
                    isLocal[j]=false;
                    for (l=0;l<numLocalAddresses;l++) {
                        if (receivedIP.compareTo(localAddresses[l])==0) {
                            isLocal[j]=true;
                            break;
                        }
                    }
                    numMsgs++;
                }
                // Broadcast is displayed and assigned a new 'Current' lifetime ...
                recMsg[j]=new String(msg.getData(),0,msg.getLength());
                isFresh[j]=10;

                // Make a reply if required ...
                if (makeReplies) {
                    frase="REPLY to "+recMsg[j]+" from "+recIp[j];
                    DatagramPacket reply = new DatagramPacket(frase.getBytes(),
                            frase.getBytes().length, msg.getAddress(), msg.getPort());
                    try {
                        rcvSock.send(reply);
                    } catch (IOException e) {
                        status="Failed to send reply, aborted";
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Create packet for incoming replies ...
            DatagramPacket replyMsg = new DatagramPacket(data, data.length);
            received=true;
            // Wait for reply, up to 100 msec ...
            try {
                sndSock.receive(replyMsg);
            } catch (SocketTimeoutException e) {
                received=false;
            } catch (IOException e) {
                status="Failed to receive reply, aborted";
                Thread.currentThread().interrupt();
                received=false;
            }
            if (received) {
                // Get the sender's IP address ...
                receivedIP=replyMsg.getAddress().getHostAddress();
                // Is it a new REPLY address or an old one?
                for (j=0;j<numMsgs;j++) {
                    if (!isReply[j]) continue;
                    if (receivedIP.compareTo(recIp[j])==0) break;
                }
                // No room left for a new address, so it is not listed ...
                if (j==recIp.length) continue;
                if (j==numMsgs) {
                    // REPLY address is new, so add it to lists ...
                    isReply[j]=true;
                    recIp[j]=receivedIP;
                    isLocal[j]=false;
                    for (l=0;l<numLocalAddresses;l++) {
                        if (receivedIP.compareTo(localAddresses[l])==0) {
                            isLocal[j]=true;
                            break;
                        }
                    }
                    numMsgs++;
                }
                // REPLY is displayed and assigned a new 'Current' lifetime ...
                recMsg[j]=new String(replyMsg.getData(),0,replyMsg.getLength());
                isFresh[j]=10;
            }
        }
        // Age messages
        for (j=0;j<numMsgs;j++) {
            if (isFresh[j]>0) isFresh[j]--;
        }
    }

    void BuildLists() {
        String tmpC="";
        String tmpH="";
        int j;
        // Put new lists into Current and Historic strings
        for (j=0;j<numMsgs;j++) {
            String tmp=recIp[j]+" "+recMsg[j];
            if (isLocal[j]) tmp+=" (LOCAL)";
            if (isFresh[j]>0) tmpC+=tmp+"\n";
            else tmpH+=tmp+"\n";
        }
        current=tmpC;
        historic=tmpH;
    }

    String GetStatus() {
        return status;
    }

    String GetCurrent() {
        return current;
    }

    String GetHistoric() {
        return historic;
    }

    void SetMakeReplies (Boolean doit) {
        makeReplies=doit;
    }

    void DoExit () {
        exit=true;
    }

    void DoReset () {
        reset=true;
    }
}
