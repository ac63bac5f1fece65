/*
 * Runs a UDP link to a reflector on its own thread: run binds a socket to a fixed local port,
 * resolves the reflector host for the selected type, sends a link request and a login, then loops
 * receiving datagrams and dispatching on their length. Static methods share the same socket and
 * address to send outgoing voice, header and end frames, using a counter that runs 0 to 20 and
 * sends a burst of headers each time it wraps. An incoming 58-byte header for this reflector
 * latches a stream id, and 29- and 32-byte frames on that stream go to fromInternetHandler as
 * voice and end of transmission. Link state lives in MainActivity fields and reaches the screen
 * through the Handler, and the static senders need run to have opened the socket and set the
 * address first.
 */
package com.norlara.BlueDV;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DPLUS extends Thread{

    public static final String TAG = "DPLUS";

    public static final int UPDATE_SCREEN=2;
    /**
     * Codes sent to the Handler: the 8-byte login reply sends CONNECTED, kick_DPLUS sends
     * DISCONNECTED then UPDATE_SCREEN, and a header with a new stream id sends UPDATE_SCREEN
     * (value 2), in each case with arg1 3 except the screen update from a kick.
     */
    public static final int MESSAGE_STATE_CONNECTED = 11;
    public static final int MESSAGE_STATE_DISCONNECTED = 10;
    public static final int MESSAGE_STATE_UPDATE_SCREEN = 12;

    public enum STATUS {
        DISCONNECTED ,
        WAITING_LOGIN ,
        WAITING_AUTHORISATION,
        WAITING_CONFIG ,
        RUNNING
    }
    
    static STATUS m_status = STATUS.DISCONNECTED;
    /**
     * Loop flag for run, static so kick_DPLUS, a received disconnect, timer expiry and the
     * unknown-host path can all stop the thread; the constructor sets it back to true.
     */
    private static boolean running=true;
    /**
     * The socket is bound to this local port and every packet goes to the reflector on DSTPORT.
     */
    private static final int SRCPORT = 20002;
    private static final int DSTPORT = 20001;
    /**
     * Static so the static senders used from other classes reach the link that run opened; both
     * stay null until run sets them.
     */
    private static DatagramSocket UDPSocket;
    private static InetAddress addr;

    /**
     * Counter written into byte 16 of each outgoing voice frame; it runs 0 to 20, wraps in
     * makeVoiceFrame and is reset by sendEndFrame.
     */
    private static byte smallCounter=0x00;
    /**
     * Voice frames counted in the current incoming stream; the gap check only runs while it is
     * above 0, so the first frame of a stream is never counted as lost.
     */
    private long session_counter=0;
    public static long session_counter_from_AMBE=0;
    private long jitterTimerNow=0;
    private long jitterTimerOld=0;

    /**
     * Byte 16 of the last incoming voice frame with 0x40 set, the same form an end frame carries
     * in its byte 16.
     */
    private int lastByteCounter;

    private final Handler dplusHandler;
    private final String reflector;

    /**
     * Stream id of the incoming stream being played; a voice frame with another id starts a new
     * QSO through fromInternetHandler.BOT.
     */
    private byte uniq_ses1;
    private byte uniq_ses2;

    /**
     * Reflector and departure fields of the last 58-byte header, compared against this link's
     * reflector name to decide whether its stream is latched.
     */
    private String received_dplusReflector = "";
    private String received_departure = "";

    /**
     * Started after the login request and again on every 3-byte ping, clocked on every receive
     * timeout; once hasExpired reports true, run tears the link down.
     */
    TimerNew loginCounter = new TimerNew(2);

    /**
     * Voice frames seen since the last frame carrying the sync pattern, used to pad the playback
     * queue when frames were lost between two sync frames.
     */
    int syncCounter=0;

    /**
     * Setting the static running flag here lets a thread built after a kick run again; it also
     * applies to any other instance, since the flag is shared.
     */
    public DPLUS(String reflector, Handler handler){
        super(TAG);
        this.reflector=reflector;
        dplusHandler = handler;
        running=true;
    }

    public static void makeFrame(byte[] in){
        /* voice only */
        makeVoiceFrame(in);

    }

    /**
     * Builds and sends the 58-byte header: 14 fixed bytes, the session id in 14 and 15,
     * destination in 20 to 27, departure in 28 to 35, your call in 36 to 43, my call in 44 to 51
     * and the short text in 52 to 55. The case 58 parser in run reads the same offsets. The send
     * runs on the calling thread, and any exception is printed and the header dropped.
     */
    private static void makeControlFrame(){
          /* Create CONTROL frame */

            Log.d(TAG, "Make Control frame");

        byte[] arr = new byte[58];

        arr[0]=0x3A;
        arr[1]=(byte)0x80;
        arr[2]=0x44;
        arr[3]=0x53;
        arr[4]=0x56;
        arr[5]=0x54;

        arr[6]=0x10;
        arr[7]=0x00;
        arr[8]=0x00;
        arr[9]=0x00;
        arr[10]=0x20;
        arr[11]=0x00;
        arr[12]=0x02;
        arr[13]=0x01;
        arr[14]=fromAMBEHandler.session_id_byte()[0];
        arr[15]=fromAMBEHandler.session_id_byte()[1];
        arr[16]=(byte)0x80;

        arr[17]=0x00;
        arr[18]=0x00;
        arr[19]=0x00;

            Log.d(TAG,"Control : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[0]));
            Log.d(TAG,"Control : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[1]));

        // For type REF, number 001 and module C this gives "REF001 C", eight characters; the
        // departure is the first six characters of my call, a space and the repeater module. Each
        // copy loop below reads exactly eight characters, so a shorter string throws before
        // anything is sent.
        String destination = MainActivity.DCSinfo.getReflectorType()+MainActivity.DCSinfo.getReflectorNumber() + " " +MainActivity.DCSinfo.getReflectorModule() ;
        String departure = MainActivity.DCSinfo.getMy().substring(0,6) +" " + MainActivity.DCSinfo.getRepeaterModule();

        Log.d(TAG, destination);
        Log.d(TAG,departure);

        for(int i=0;i<=7;i++){
            arr[i+20]=(byte)destination.charAt(i); //dstar reflector
                Log.d(TAG,"Destination [" + destination + "]");
        }

        for(int i=0;i<=7;i++){
            arr[i+28]=(byte)departure.charAt(i);
                Log.d(TAG,"Departure XXXXX G [" + departure + "]");
        }

        // Padded with two spaces to the eight characters the loop reads.
        String yourCall = "CQCQCQ  ";
        for(int i=0;i<=7;i++){
            arr[i+36]=(byte)yourCall.charAt(i); //by default YOURCALL = CQCQCQ
        }

        // Needs at least eight characters in the dynamic my call and four in the short text, or
        // charAt throws outside the try block.
        for(int i=0;i<=7;i++){
            arr[i+44]=(byte)MainActivity.DCSinfo.getDynamicMy().charAt(i); //send MYCALL as in tx rx screen
                Log.d(TAG,"My name from ICOM [" + MainActivity.DCSinfo.getDynamicMy() + "]");
        }


        for(int i=0;i<=3;i++){
            arr[i+52]=(byte)MainActivity.DCSinfo.getDynamicShortText().charAt(i); //send short tx message
        }

        arr[56]=(byte)0x00;
        arr[57]=(byte)0x00;

        // A null socket or address before run has opened the link ends up in the generic catch, so
        // the header is simply not sent.
        try {
            DatagramPacket out = new DatagramPacket(arr, 58, addr, DSTPORT);
            UDPSocket.send(out);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the packet to an AsyncTask so the network send happens off the calling thread; the
     * method returns before the packet is sent and reports no result to the caller.
     */
    public static void send(byte[] in){
        DatagramPacket out = new DatagramPacket(in, in.length, addr, DSTPORT);
        new SendUDPTask().execute(out);
    }

    /**
     * Sends only the first packet it is given; an IOException makes doInBackground return false,
     * and onPostExecute just logs that.
     */
    private static class SendUDPTask extends  AsyncTask<DatagramPacket,Integer, Boolean> {
        protected Boolean doInBackground(DatagramPacket... packets) {
            try {
                UDPSocket.send(packets[0]);


            } catch (IOException e) {
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (!result) {
                Log.d("dmr","No result");

            }


        }
    }

    /**
     * Builds a 29-byte voice frame: 14 fixed bytes, the session id in 14 and 15, smallCounter in
     * 16 and twelve codec bytes in 17 to 28. It sends on the calling thread, logs an IOException
     * and carries on, so the counter still advances for a frame that failed.
     */
    private static void makeVoiceFrame(byte[] codecFrame){

            /* Create DPLUS voice frame */
        MainActivity.qso.rxUpdate();

        Log.d(TAG, "Make VOICE frame");
        Log.d("rrr","Create Voice Frame");

        byte[] udpOut = new byte[29];

        udpOut[0]=0x1D;
        udpOut[1]=(byte)0x80;
        udpOut[2]=0x44;
        udpOut[3]=0x53;
        udpOut[4]=0x56;
        udpOut[5]=0x54;
        udpOut[6]=0x20;
        udpOut[7]=(byte)0x00;
        udpOut[8]=(byte)0x00;
        udpOut[9]=(byte)0x00;
        udpOut[10]=(byte)0x20;
        udpOut[11]=(byte)0x00;
        udpOut[12]=(byte)0x02;
        udpOut[13]=(byte)0x01;

        udpOut[14]=fromAMBEHandler.session_id_byte()[0];
        udpOut[15]=fromAMBEHandler.session_id_byte()[1];

        Log.d(TAG,"Voice : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[0]));
        Log.d(TAG,"Voice : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[1]));

        /* Add small counter */
        udpOut[16]=smallCounter;

        // The codec frame must hold at least twelve bytes, or arraycopy throws before the send.
        System.arraycopy(codecFrame, 0, udpOut, 17, 12);


            try {
                DatagramPacket out = new DatagramPacket(udpOut, 29, addr, DSTPORT);
                UDPSocket.send(out);

            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG,"IO Exception");
            }


        // After the frame with counter 20 the counter reaches 21 (0x15); four headers are then
        // sent and the counter returns to 0, so a header burst follows every 21 voice frames.
        smallCounter++;

        if ((smallCounter&0xFF)==0x15){
            makeControlFrame();
            makeControlFrame();
            makeControlFrame();
            makeControlFrame();
        }

        if ((smallCounter & 0xFF) == 0x15) {
            smallCounter=0x00;
        }
    }

    /**
     * Five headers sent back to back on the calling thread before a transmission, each built from
     * the current MainActivity fields.
     */
    public static void sendControlStartFrame(){


        makeControlFrame();
        makeControlFrame();
        makeControlFrame();
        makeControlFrame();
        makeControlFrame();


    }


    /**
     * Builds the 32-byte end frame: the same header bytes as a voice frame except bytes 8, 12 and
     * 13, then the counter with 0x40 set and a fixed fifteen-byte tail.
     */
    public static void sendEndFrame(){
        /* Create DPLUS END frame */
        Log.d("END1", "Einde Frame DPLUS to ethernet");

        byte[] udpOut = new byte[32];

        udpOut[0]=0x20;
        udpOut[1]=(byte)0x80;
        udpOut[2]=0x44;
        udpOut[3]=0x53;
        udpOut[4]=0x56;
        udpOut[5]=0x54;
        udpOut[6]=0x20;
        udpOut[7]=(byte)0x00;
        udpOut[8]=(byte)0x81;
        udpOut[9]=(byte)0x00;
        udpOut[10]=(byte)0x20;
        udpOut[11]=(byte)0x00;
        udpOut[12]=(byte)0x01;
        udpOut[13]=(byte)0x02;

        udpOut[14]=fromAMBEHandler.session_id_byte()[0];
        udpOut[15]=fromAMBEHandler.session_id_byte()[1];

        // After seven voice frames smallCounter is 7, so this byte is 0x47; the receiver in case
        // 32 checks byte 16 in this same form.
        udpOut[16]=(byte)(0x40 | smallCounter);

        udpOut[17]=(byte)0x55;
        udpOut[18]=(byte)0xC8;
        udpOut[19]=(byte)0x7A;
        udpOut[20]=(byte)0x55;
        udpOut[21]=(byte)0x55;
        udpOut[22]=(byte)0x55;
        udpOut[23]=(byte)0x55;
        udpOut[24]=(byte)0x55;
        udpOut[25]=(byte)0x55;
        udpOut[26]=(byte)0x55;
        udpOut[27]=(byte)0x55;
        udpOut[28]=(byte)0x55;
        udpOut[29]=(byte)0x25;
        udpOut[30]=(byte)0x1A;
        udpOut[31]=(byte)0xC6;

        // Reset so the next transmission's first voice frame carries counter 0.
        smallCounter=0x00;

        Log.d(TAG,"Einde : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[0]));
        Log.d(TAG,"Einde : " +  String.format("%02X ", fromAMBEHandler.session_id_byte()[1]));

        try {

            DatagramPacket out = new DatagramPacket(udpOut, 32, addr, DSTPORT);
            UDPSocket.send(out);
            Log.d(TAG, "Einde UDP pakket verzonden") ;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void unlink_DPLUS(){

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Sent Disconnect");

                // This is the link request with a last byte of 0x00. The reflector sends the same
                // bytes back as a disconnect. The packet is sent twice, on its own thread (network
                // I/O is refused on the main thread), and both sends are skipped if the socket was
                // never opened. The caller waits for them, so a kick that follows cannot close the
                // socket first.
                byte[] arr={0x05,0x00,0x18,0x00,0x00};
                DatagramPacket out = new DatagramPacket(arr, 5, addr , DSTPORT);
                try {
                    if(UDPSocket != null) UDPSocket.send(out);
                    if(UDPSocket != null)  UDPSocket.send(out);
                } catch (IOException e) {
                    Log.d(TAG, "Sent Disconnect ERROR");

                    e.printStackTrace();
                }

            }
        });
        t.start();
        // An interrupt while waiting is swallowed, so in that case the caller carries on before
        // both sends have finished.
        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Clears the link state in MainActivity, stops the login timer, closes the shared socket,
     * tells the Handler and clears running. Closing the socket makes a receive blocked in run fail
     * at once, and the loop then ends at its next check of running. The socket must have been
     * opened, or close throws a NullPointerException.
     */
    public void kick_DPLUS(){
        MainActivity.DCSinfo.isStreamingFromInternet=false;

        Log.d(TAG, "Dplus kicked!");
        MainActivity.DCSinfo.setLinked(false);
            /* Reset all*/
        MainActivity.connected=false;
        MainActivity.DCSinfo.setReflectorHost("       ");
        MainActivity.DCSinfo.setReflectorNumber("   ");
        MainActivity.DCSinfo.setReflectorModule(" ");

        MainActivity.DCSinfo.setDcsConnected(false);
        MainActivity.DCSinfo.setLinked(false);
        loginCounter.stop();
        UDPSocket.close();

        dplusHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget();
        dplusHandler.obtainMessage(MESSAGE_STATE_UPDATE_SCREEN, 0,0).sendToTarget();


        UDPSocket.close();

        running=false;

    }

    /**
     * Gives how many voice frames were skipped between the expected counter and the received
     * counter. Equal counters give 0, and a negative difference is wrapped by adding 21 (the
     * counter runs 0 to 20). For example, received 2 with 19 expected gives 2 - 19 = -17, then
     * -17 + 21 = 4: 19, 20, 0 and 1.
     */
    private static int calculate_missing(byte received, byte expected){

        int missing = 0;
        if(received != expected){
            // Counters are 0 to 20, so the signed byte subtraction is the plain difference.
            missing = received - expected;
            if(missing <0){
                missing = 21 + missing;
            }
        }
        return missing;
    }


    /**
     * Opens the link and serves it until running is cleared. A SocketException, such as the fixed
     * port still being held by an earlier link, an unresolved host and other IO failures each end
     * the thread through the catch blocks below.
     */
    public void run(){

        // Link request with last byte 1; the reflector echoes it, which case 5 answers with the
        // login packet.
        byte[] arr={0x05,0x00,0x18,0x00,0x01};

        Log.d(TAG,"MainActivity.connected : " +Boolean.toString(MainActivity.connected));
        Log.d(TAG,"MainActivity.DCSinfo.getLinked() : " +Boolean.toString(MainActivity.DCSinfo.getLinked()));


            Log.d(TAG, "Start DPLUS");

            // A thread started after running was already cleared closes the socket left by an
            // earlier link and stops without linking.
            if(!running){
                Log.d(TAG, "Running variable : false");
                UDPSocket.close();
                return;
            }

                    try {
                        // Binding the fixed local port fails with a SocketException while another
                        // socket still holds it.
                        UDPSocket = new DatagramSocket(SRCPORT);

                        Log.d(TAG,"Selected Reflectortype : " + MainActivity.DCSinfo.getReflectorType());
                        Log.d(TAG,"Selected ReflectorNumer : " + MainActivity.DCSinfo.getReflectorNumber());
                        Log.d(TAG,"Selected ReflectorModule : " + MainActivity.DCSinfo.getReflectorModule());
                        Log.d(TAG,"Selected reflector  : " + reflector);
                        Log.d(TAG,"Selected reflector  : " + MainActivity.DCSinfo.getReflector().substring(0,6)); //6 characters
                        Log.d(TAG,"Selected reflector  : " + downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()).trim());

                        // XRF and REF names are looked up in their own host lists, and any other
                        // type falls back to the XRF list; getByName throws UnknownHostException
                        // when the name cannot be resolved.
                        if(MainActivity.DCSinfo.getReflectorType().equals("XRF")){
                            addr = InetAddress.getByName(downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()));
                            Log.d(TAG,"Gekozen XRF host : " + downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()));
                        } else if (MainActivity.DCSinfo.getReflectorType().equals("REF")) {
                            addr = InetAddress.getByName(downloadHostsREF.search_REF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()));
                            Log.d(TAG,"Gekozen REF host : " + downloadHostsREF.search_REF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()));
                        } else {
                            Log.d(TAG,"Gekozen XRF host manual : " + downloadHostsXRF.search_XRF(downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()).trim()));
                            addr = InetAddress.getByName(downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6).trim()));
                            Log.d(TAG,"Gekozen XRF host : " + downloadHostsXRF.search_XRF(MainActivity.DCSinfo.getReflector().substring(0,6)));
                        }



                        DatagramPacket out = new DatagramPacket(arr, 5, addr , DSTPORT);

                        UDPSocket.send(out);


                        byte[] recvBuf=new byte[1024];
                        DatagramPacket recv = new DatagramPacket(recvBuf, recvBuf.length);

                        Log.d(TAG, "From DPLUS login " + new String(recv.getData(), 0, recv.getLength()));

                        // Login request, sent right after the link request; the timer starts from
                        // here.
                        byte [] loginArr={0x05,0x00,0x18,0x01};
                        DatagramPacket loginOut = new DatagramPacket(loginArr, 4, addr , DSTPORT);
                        UDPSocket.send(loginOut);
                        loginCounter.start();

                        // Counter expected in byte 16 of the next incoming voice frame; it lives
                        // for the whole run, across streams.
                        byte counter=0;
                        
                        while (running){
                            
                            byte[] message = new byte[1024];
                            DatagramPacket packet = new DatagramPacket(message, message.length);
                            // Each receive waits at most 20 seconds, so the timer is clocked at
                            // least that often while the reflector is silent.
                            UDPSocket.setSoTimeout(20000);
                            
                            try {

                                UDPSocket.receive(packet);

                            }catch (Exception e){
                                Log.d(TAG, "UDP Timed out");
                                loginCounter.clock();
                            }

                            // Dispatch by length: 3 is a ping, 5 a link echo or disconnect, 8 the
                            // login reply, 10 is only logged, 29 a voice frame, 32 an end frame
                            // and 58 a header.
                            switch(packet.getLength()){

                                // Answers the ping and restarts the login timer, so the link stays
                                // alive only while pings keep arriving; while connected it also
                                // polls the device status as a keepalive.
                                case 3:
                                    Log.d(TAG,"Ping back");
                                    byte[] ping = {0x03,0x60,0x00};
                                    DatagramPacket out2 = new DatagramPacket(ping, 3, addr, DSTPORT);
                                    UDPSocket.send(out2);

                                    loginCounter.start();

                                    if(MainActivity.connected){
                                        Log.d(TAG, "Keepalive to ser2net or BT");
                                        MainHandler.getDeviceStatus();
                                    }
                                    break;
                                case 5:
                                    Log.d(TAG, "Send login");

                                    // The echo of the link request is answered with the 28-byte
                                    // login: the trimmed call is copied from byte 4, so a
                                    // six-character call fills bytes 4 to 9. Bytes 4 to 19 are
                                    // zero, and a call longer than 16 characters runs into the
                                    // fixed tail.
                                    if ((message[0] & 0xFF)==0x05 && (message[1] & 0xFF)==0x00 && (message[2]& 0xFF)==0x18 && (message[3]& 0xFF)==0x00 && (message[4]& 0xFF)==0x01) {

                                        byte[] dplus = {0x1C,(byte)0xC0,0x04,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x44,0x56,0x30,0x31,0x39,0x39,0x39,0x39};
                                        String call = MainActivity.DCSinfo.getMy().trim();

                                        Log.d(TAG,call);
                                        Log.d(TAG, Integer.toString(call.length()-1));

                                        for(int h = 0 ; h <= call.length()-1 ; h++){
                                            dplus[h+4] = (byte) call.charAt(h);
                                        }

                                        DatagramPacket loginReply = new DatagramPacket(dplus, 28, addr, DSTPORT);
                                        UDPSocket.send(loginReply);

                                    }

                            // A 5-byte packet ending in 0 is the disconnect the reflector sends
                            // back; the thread stops whether or not the link counted as connected.
                            if ((message[0] & 0xFF)==0x05 && (message[1] & 0xFF)==0x00 && (message[2]& 0xFF)==0x18 && (message[3]& 0xFF)==0x00 && (message[4]& 0xFF)==0x00) {
                                Log.d(TAG, "Received Disconnect from reflector");
                                if(MainActivity.connected){
                                    kick_DPLUS();
                                }
                                MainActivity.connected=false;
                                running=false;
                            }

                                    break;
                                // An 8-byte reply means the login was accepted: the link flags are
                                // set, the Handler is told and the error counter is restarted.
                                case 8:
                                    Log.d(TAG, "Gefeliciteerd DPLUS ingelogd");

                                    MainActivity.DCSinfo.setDcsConnected(true);
                                    MainActivity.DCSinfo.setLinked(true);

                                    MainActivity.DCSinfo.setLinked(true);
                                    dplusHandler.obtainMessage(MESSAGE_STATE_CONNECTED, 3, -1).sendToTarget();

                                    MainActivity.ber.start();

                                    break;
                                case 10:
                                    Log.d(TAG, "Einde van doorgang?");

                                    break;
                                // Only frames whose id matches the stream latched from the last
                                // accepted header are played; with no header seen yet, the id is 0
                                // and 0.
                                case 29:

                                    /* Voice packet of the selected stream */
                                    if(stream_id1 == message[14] && stream_id2 == message[15]){


                                        // A changed id marks a new QSO: the sync and session
                                        // counts restart and BOT is signalled before this first
                                        // frame is queued.
                                        if(message[14]!= uniq_ses1 || message[15]!= uniq_ses2){
                                            syncCounter=0;
                                            Log.d(TAG,"NEWQSO");
                                            uniq_ses1 = message[14];
                                            uniq_ses2 = message[15];
                                            session_counter= 0;

                                            fromInternetHandler.BOT();
                                            MainActivity.DCSinfo.isStreamingFromInternet=true;
                                        }

                                        /* Check for END IN VOICE */
                                        /* Message[17] 18 and 19 are 0x55 */
                                        if((message[17]&0xFF)==0x55 && (message[18]&0xFF)==0x55 && (message[19]&0xFF)==0x55){
                                            Log.d("END1","Einde pakket 55 in VOICE");
                                            MainActivity.DCSinfo.isStreamingFromInternet=false;

                                            fromInternetHandler.EOT();
                                            MainActivity.ber.start();
                                            session_counter=-1;
                                        }

                                        /* Check for END in SLOWDATA */
                                        else if((message[26]&0xFF)==0x55 && (message[27]&0xFF)==0x55 && (message[28]&0xFF)==0x55){
                                            Log.d("END1","Einde pakket 55 in SLOWDATA");
                                            MainActivity.DCSinfo.isStreamingFromInternet=false;
                                            fromInternetHandler.EOT();
                                            MainActivity.ber.start();
                                            session_counter=-1;
                                        }

                                        lastByteCounter=message[16];
                                        lastByteCounter |= 0x40;

                                        // A frame with this fixed pattern in bytes 26 to 28 is a
                                        // sync frame. The sync frame sets syncCounter to 1, so a
                                        // full cycle of 21 frames arrives with syncCounter at 21
                                        // and adds nothing. After 18 frames, 21 - 18 = 3 null
                                        // frames are queued to cover the three lost ones.
                                        if((message[26]&0xFF)==0x55 && (message[27]&0xFF)==0x2D && (message[28]&0xFF)==0x16){
                                            Log.d(TAG,"SYNC IS AT BYTE : " + String.format("%02x ",message[16]) + "  syncCounter : " + syncCounter + " Received UDP counter : " + message[16]);
                                            if(syncCounter<21 && syncCounter >1){
                                                Log.d(TAG,"SYNC IS AT BYTE : syncCounter "+ syncCounter);
                                                for(int t=0;t<21-syncCounter;t++){
                                                    fromInternetHandler.addDSTAR(dcsInfo.NULL_FRAME_DATA_BYTES);
                                                    Log.d(TAG,"SYNC IS AT BYTE : Filling UP");
                                                }
                                            }
                                            syncCounter=0;
                                        }

                                        syncCounter++;

                                        /* Byte 16 is counter */
                                        Log.d("countertje", "COUNT : " +String.format("%02x ",message[16]) );
                                        // Example: counter 5 expected and 8 received gives 3
                                        // missing, which is clocked into the error count; gaps of
                                        // 10 or more are not counted.
                                        if((message[16]!=counter) && (session_counter>0)){
                                            int missing = calculate_missing(message[16],counter);

                                            Log.d(TAG,"Missing packet : " + Integer.toString(message[16]&0xFF ) + " tot pakket : " + Integer.toString(counter&0xFF) + "Total of : " + Integer.toString(missing));
                                            if (missing < 10) {
                                              MainActivity.ber.clock(missing);
                                            }
                                        }

                                        /* Expected counter of the next packet */
                                        counter = message[16];
                                        counter++;

                                        // A received counter of 20 gives 21 here, which wraps to
                                        // 0, the counter that should come next.
                                        if ((counter&0xFF)==0x15)counter=0x00;
                                        MainActivity.qso.txUpdate();


                                        // The twelve bytes after the counter are the codec
                                        // payload, copied into a new array before being queued for
                                        // playback.
                                        byte[] tmp = new byte[12];
                                        System.arraycopy(message,17,tmp,0,12);

                                        fromInternetHandler.addDSTAR(tmp);

                                        session_counter++;
                                        /* END  of DPLUS voice packet */
                                    }

                                    break;
                                case 32:

                                        Log.d("END1","In case 32 1" + String.format("stream1 : %02x   Stream2 : %02x   Counter : %02x", stream_id1, stream_id2, counter));
                                        Log.d("END1","In case 32 2" + String.format("stream1 : %02x   Stream2 : %02x   Counter : %02x",(message[14]&0xFF),(message[15]&0xFF),(message[16]& 0xFF)));
                                        Log.d("END1","In case 32 1" + String.format("OR : %02x   count : %02x   Counter : %02x",(counter | 0x40),(message[16]&0xFF), counter));

                                        // Matches an end frame that directly follows the last
                                        // voice frame of the latched stream. For example, if the
                                        // last voice counter was 7, the expected counter is 8 and
                                        // the end byte is 0x48. Otherwise the next check fires for
                                        // any 32-byte frame on this stream, whatever its counter.
                                        if (((counter & 0xFF)|0x40)==(message[16]&0xFF) && message[14]==stream_id1 && message[15]==stream_id2){
                                            Log.d("END1","Einde pakket OR");
                                            MainActivity.ber.start();
                                            fromInternetHandler.EOT();
                                            // Resetting to 0 means the next stream's first frame
                                            // skips the gap check.
                                            session_counter=0;
                                            MainActivity.DCSinfo.isStreamingFromInternet=false;
                                        }

                                        else if (message[14]==stream_id1 && message[15]==stream_id2){
                                            Log.d("END1","Einde pakket 32 bytes");
                                            MainActivity.ber.start();
                                            fromInternetHandler.EOT();
                                            session_counter=0;
                                            MainActivity.DCSinfo.isStreamingFromInternet=false;
                                        }


                                    break;
                                case 58:
                                    // Accepts a header only if it starts with the same six bytes
                                    // makeControlFrame writes, then reads each field at the
                                    // offsets that method uses; the strings are decoded with the
                                    // platform's default charset.
                                    if ((message[0] & 0xFF)==0x3a && (message[1] & 0xFF)==0x80 && (message[2]& 0xFF)==0x44 && (message[3]& 0xFF)==0x53 && (message[4] & 0xFF)==0x56 && (message[5]& 0xFF)==0x54) {

                                        byte[] rpt2Bytes = new byte[8];
                                        System.arraycopy(message, 20, rpt2Bytes, 0, 8);
                                        received_dplusReflector = new String(rpt2Bytes);
                                        MainActivity.DCSinfo.setRecvRptCall2(received_dplusReflector);

                                        byte[] myCall1Bytes = new byte[8];
                                        System.arraycopy(message, 44, myCall1Bytes, 0, 8);
                                        String myCall1 = new String(myCall1Bytes);
                                        MainActivity.DCSinfo.setRecvMyCall1(myCall1);

                                        byte[] rpt1Bytes = new byte[8];
                                        System.arraycopy(message, 28, rpt1Bytes, 0, 8);
                                        received_departure = new String(rpt1Bytes);
                                        MainActivity.DCSinfo.setRecvRptCall1(received_departure);

                                        byte[] yourCallBytes = new byte[8];
                                        System.arraycopy(message, 36, yourCallBytes, 0, 8);
                                        String yourCall = new String(yourCallBytes);
                                        MainActivity.DCSinfo.setRecvYourCall(yourCall);

                                        byte[] myCall2Bytes = new byte[4];
                                        System.arraycopy(message, 52, myCall2Bytes, 0, 4);
                                        String myCall2 = new String(myCall2Bytes);
                                        MainActivity.DCSinfo.setRecvMyCall2(myCall2);

                                        String reflectorName = MainActivity.DCSinfo.getReflectorType()+MainActivity.DCSinfo.getReflectorNumber() + " " + MainActivity.DCSinfo.getReflectorModule();

                                        // The header is latched only when its reflector or
                                        // departure field equals this link's eight-character
                                        // reflector name, so headers for other modules leave the
                                        // latched stream unchanged.
                                        if (reflectorName.equals(received_dplusReflector) ||  reflectorName.equals(received_departure)){

                                            // The repeated headers of a running stream carry the
                                            // same id and do not trigger this; only a new stream
                                            // adds an entry to the last-heard list and updates the
                                            // screen.
                                            if(message[14]!= stream_id1 || message[15]!= stream_id2){

                                                Log.d(TAG,"ja nieuw uniq ID");

                                                LastHeardDialog.add(MainActivity.DCSinfo.getRecvMyCall1());

                                                MainActivity.DCSinfo.setRecvMyCall1(myCall1);
                                                MainActivity.DCSinfo.setRecvRptCall1(received_dplusReflector);

                                                dplusHandler.obtainMessage(UPDATE_SCREEN, 3, -1).sendToTarget();

                                            }

                                            stream_id1 = message[14];
                                            stream_id2 = message[15];

                                            Log.d(TAG,"stream1 : " + Integer.toString(stream_id1) +"stream2 : " + Integer.toString(stream_id2));
                                        }
                                    } else {
                                        /* Unexpected 58 byte packet: dump it as hex */
                                        StringBuilder sb = new StringBuilder(2048);

                                        for (int j=0;j<message.length;j++){
                                            sb.append(String.format("%02x", message[j]&0xFF));
                                        }

                                        Log.d(TAG,sb.toString());



                                    }
                                    break;
                                default:
                                    Log.d(TAG,"UNKNOWN PACKET : " + new String(message));
                                    break;


                            }

                        // On expiry the socket is closed here; kick_DPLUS runs only while
                        // connected, but the link fields are cleared either way.
                        if ( loginCounter.hasExpired() ) {
                            Log.d(TAG,"Login expired close everything");

                            running=false; //close thread
                            UDPSocket.close();

                            if(MainActivity.connected){
                                kick_DPLUS();
                            }
                            MainActivity.connected=false;
                            MainActivity.DCSinfo.setReflectorHost("       ");
                            MainActivity.DCSinfo.setReflectorNumber("   ");
                            MainActivity.DCSinfo.setReflectorModule(" ");

                            MainActivity.DCSinfo.setDcsConnected(false);
                            MainActivity.DCSinfo.setLinked(false);
                        }

                        // A disconnect requested elsewhere by clearing MainActivity.connected is
                        // picked up here once per pass, so it can wait up to one 20-second receive
                        // before the reflector is told.
                        if(!MainActivity.connected){
                            Log.d(TAG,"unlink_DPLUS aangeroepen, found NOT connect var ");

                            if(MainActivity.DCSinfo.getLinked()){
                                DPLUS.unlink_DPLUS();
                                kick_DPLUS();
                            }
                        }

                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        // the port is taken or the link failed: close it and tell the screen (a
                        // kick has cleared connected before it closes the socket); there is no
                        // socket to close if none was ever bound
                        if(MainActivity.connected && UDPSocket != null){
                            kick_DPLUS();
                        }
                    } catch (UnknownHostException e) {
                        Log.d(TAG,"Unknown Host exception");
                        MainActivity.connected=false;
                        running=false;
                        MainActivity.DCSinfo.setReflectorHost("       ");
                        MainActivity.DCSinfo.setReflectorNumber("   ");
                        MainActivity.DCSinfo.setReflectorModule(" ");

                        MainActivity.DCSinfo.setDcsConnected(false);
                        MainActivity.DCSinfo.setLinked(false);
                        loginCounter.stop();
                        UDPSocket.close();

                        kick_DPLUS(); // tells the screen
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if(MainActivity.connected){
                            kick_DPLUS();
                        }
                    }
    }

    /**
     * Stream id from the last header accepted in case 58; voice and end frames are matched against
     * it.
     */
    private byte stream_id1=0;
    private byte stream_id2=0;


    static boolean sendDPLUSheader=true;
}
