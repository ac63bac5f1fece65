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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class DMRconnection extends Thread 
{
    //DMR stuff
    public static final int MESSAGE_STATE_DISCONNECTED = 10;
    public static final int MESSAGE_STATE_CONNECTED = 11;
    public static final int MESSAGE_STATE_UPDATESCREEN = 12;
    public static final int MESSAGE_STATE_MISSING_FRAME = 13;
    public static final int MESSAGE_STATE_REASON_DISCONNECT = 14;
    public static final int MESSAGE_STATE_REJECTED = 15;
    public static final int MESSAGE_STATE_RECONNECT = 16;
    public static final int MESSAGE_STATE_TRYCONNECT = 17;
    public static final int MESSAGE_STATE_LINKED_MASTER = 18;
    public static final int MESSAGE_STATE_UPDATE_VU = 19;
    private static String password;
    public static boolean running = true;
    static STATUS m_status = STATUS.DISCONNECTED ;
    private static boolean isReconnected=false;

    public static Handler DMRHandler;
    public static DatagramSocket UDPSocket; // Socket for connecting to the DMR master
    static int DMRsequencecounter = 0; // count the DMR sequence number
    public static int uniqSessionID =0; // SessionID
    static boolean streamStarted =false;
    static InetAddress addr;
    static boolean seenStart =false; // Is the first frame of the header an AMBE Voice B frame starting a stream.
    int lastSequence; // Last sequence frame number we have seen so we can detect missing frames
    private static byte cachedUniqID = 0;
    String cachedsrcID ="";

    //DMR STUFF
    static final int PORT = 62030; // UDP port of the DMR master
    private boolean startLogin = true;
    private static String salt = " ";
    private static Timert m_retryTimer ;
    private static Timert m_timeoutTimer ;

    public int receivedSessionID = 0;


    //Constructor
    public DMRconnection(String name, Handler handler)
    {
        super("DMRconnectionThread");

        DMRHandler = handler;

        running = true;

        Log.d("DMRstatus","Disconnected");

        m_retryTimer = new Timert(1000, 5, 0);
        m_timeoutTimer = new Timert(1000,60, 0);
        open();
    }

    //SHA256 salted password for authentications
    public static String sha256(String base)
    {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void run() {

        //Get the password of the DMR master
        password = MainActivity.DCSinfo.getDMRMasterPassword();

        try {
            Log.d("DMR", "Start UDP");
            DMRHandler.obtainMessage(MESSAGE_STATE_CONNECTED, 3, -1).sendToTarget();
            DMRHandler.obtainMessage(MESSAGE_STATE_TRYCONNECT, 3, -1).sendToTarget(); // Sending message to MainActivity for DialogProgressbar
            UDPSocket = new DatagramSocket(62030); // Make an UDP Socket for connection

            long lastTimestamp = System.currentTimeMillis();

            String loginString = MainActivity.DCSinfo.getDcsLoginString();

            Log.d("DCS", loginString);
            addr = InetAddress.getByName(MainActivity.DCSinfo.getDMRMasterServer());

            //This part is looped
            while (running && MainActivity.connected) {

                long currentTimestamp = System.currentTimeMillis();
                int ms = (int) (currentTimestamp - lastTimestamp);
                Log.d("DMR2", "Counter : " + Integer.toString(ms));

                UDPSocket.setSoTimeout(1000);

                Log.d("DMR", "In loop");

                byte[] buf = new byte[303]; // DMR buffer
                DatagramPacket packet = new DatagramPacket(buf, buf.length);

                //Receive DMR packet
                try {
                    Log.d("DMR", "Waiting to receive");
                    UDPSocket.receive(packet);
                } catch (Exception e) {
                    Log.d("DMR", "UDP timeout. IS OK!!");
                }

                //Lenght of message
                int length = packet.getLength();

                //Only handle packets sent by the configured DMR master
                if (packet.getAddress() != null && !packet.getAddress().equals(addr)) {
                    Log.d("DMR", "Ignoring packet from " + packet.getAddress());
                    length = 0;
                }

                //Parse incoming string and check the length
                String s = new String(packet.getData(), 0, length);
                if (length > 0) {
                    if (s.substring(0, 4).equals("DMRD") && length == 53) {

                        MainActivity.qso.txUpdate();

                        //Debug RAW data
                        StringBuilder sb = new StringBuilder();
                        byte[] dmrpacket = packet.getData();

                        for (byte b : dmrpacket) {
                            sb.append(String.format("%02X ", b));
                        }

                        Log.d("DMR", "RAW from internet : " + sb.toString()); // Debug code

                        parseDMRdata(buf);
                        //to MMDVM mode to play audio
                        DMRtoMMDVMconversion(buf);

                    } else if (s.substring(0, 6).equals("MSTNAK") ) {
                        if(m_status == STATUS.RUNNING){
                            Log.d("DMR2", "The master is restarting, logging back in");
                            m_status = STATUS.WAITING_LOGIN;
                            m_timeoutTimer.start();
                            m_retryTimer.start();
                        }
                        else {
                            Log.d("DMR2", "Login to the  master is Failed. Stopping");
                            DMRHandler.obtainMessage(MESSAGE_STATE_REJECTED, 3, -1).sendToTarget(); // Sending message to MainActivity
                            close();
                            m_status =STATUS.DISCONNECTED;
                            m_timeoutTimer.stop();
                            m_retryTimer.stop();
                        }
                    } else if ( s.substring(0, 6).equals("MSTACK")) {

                        //Login states
                        switch (m_status) {
                            case WAITING_LOGIN:
                                Log.d("DMR2", "Waiting login");
                                //Determine if the DMR Packet length is > 21 bytes
                                if (s.length() > 21) {
                                    //DMR has salt connection
                                    //Get salt
                                    salt = s.substring(14, 22);

                                    writeAuthorisation();

                                    m_status = STATUS.WAITING_AUTHORISATION;
                                    m_timeoutTimer.start();
                                    m_retryTimer.start();
                                }
                                break;

                            case WAITING_AUTHORISATION:
                                Log.d("DMR2", "Waiting Authorisation");
                                writeConfig();

                                m_status = STATUS.WAITING_CONFIG;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                                break;

                            case WAITING_CONFIG:
                                Log.d("DMR2", "Waiting Config");
                                m_status = STATUS.RUNNING; //Running with the DMR Master
                                Log.d("DMR2", "Running");
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                                MainActivity.DCSinfo.setDMRConnected(true);
                                DMRHandler.obtainMessage(MESSAGE_STATE_LINKED_MASTER, 3, -1).sendToTarget(); // Sending message to MainActivity

                                if(isReconnected){
                                    DMRreconnect.playDMR();
                                    isReconnected=false;
                                }
                                break;
                        }
                    } else if ( s.substring(0, 6).equals("RPTACK")){

                        //Login states
                        switch (m_status) {
                            case WAITING_LOGIN:
                                Log.d("DMR2", "Waiting login");
                                //Determine if the DMR Packet length is > 13 bytes
                                if (s.length() > 13) {
                                    //DMR has salt connection
                                    //Get salt
                                    salt = s.substring(6, 14);
                                }

                                writeAuthorisation();

                                m_status = STATUS.WAITING_AUTHORISATION;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                                break;

                            case WAITING_AUTHORISATION:
                                Log.d("DMR2", "Waiting Authorisation");
                                writeConfig();

                                m_status = STATUS.WAITING_CONFIG;
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                                break;

                            case WAITING_CONFIG:
                                Log.d("DMR2", "Waiting Config");
                                m_status = STATUS.RUNNING; //Running with the DMR Master
                                Log.d("DMR2", "Running");
                                m_timeoutTimer.start();
                                m_retryTimer.start();
                                MainActivity.DCSinfo.setDMRConnected(true);
                                DMRHandler.obtainMessage(MESSAGE_STATE_LINKED_MASTER, 3, -1).sendToTarget(); // Sending message to MainActivity

                                if(isReconnected){
                                    DMRreconnect.playDMR();
                                    isReconnected=false;
                                }
                                break;
                        }
                    }
                    else if ( s.substring(0, 5).equals("MSTCL")) {

                        Log.d("DRM2", "Master is sending down request");
                        /*
                         * <- MSTCL<8b DMR ID>
                         * The server has sent a close request, or we send it
                         */
                        close();
                        open();
                    }

                    else if (s.substring(0, 7).equals("RPTPONG")) {

                        //Check for connection timeout.
                        Log.d("DMR2", "PONG from BrandMeister");
                        Log.d("DMR2", "Pong from BM : " + s);

                        DebugDialog.add("Received DMR pong");

                        m_timeoutTimer.start();
                    }
                    else {Log.d("DMR2", "Pakket gevonden zonder case");Log.d("DMR2", s);}
                }

                //Check for re-try timer
                m_retryTimer.clock(ms);

                if ((m_retryTimer.isRunning() && m_retryTimer.hasExpired()) || startLogin)
                {
                    switch (m_status)
                    {
                        case WAITING_LOGIN:
                            writeLogin();
                            break;
                        case WAITING_AUTHORISATION:
                            writeAuthorisation();
                            break;
                        case WAITING_CONFIG:
                            writeConfig();
                            break;
                        case RUNNING:
                            writePing(); // ping
                            startLogin = false;
                            break;
                    }
                    m_retryTimer.start();
                }

                //Check for a connection timeout
                m_timeoutTimer.clock(ms);

                if ((m_timeoutTimer.isRunning() && m_timeoutTimer.hasExpired())){
                        Log.d("DMRlog","Connection to the master has timed out, retrying connection");
                        isReconnected=true;
                        DMRHandler.obtainMessage(MESSAGE_STATE_RECONNECT, 3, -1).sendToTarget(); // Sending message to MainActivity
                        open();
                }
                lastTimestamp = currentTimestamp;
            }
            UDPSocket.close();
            Log.d("DMR", "RUNNING = FALSE");
        }
        catch (UnknownHostException e)
        {
            DebugDialog.add("UnknownHost Except DMR");
            MainActivity.connected=false;
            MainActivity.DCSinfo.setDMRConnected(false);
            DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, 1).sendToTarget(); // Sending message to MainActivity
            DMRHandler.obtainMessage(MESSAGE_STATE_REASON_DISCONNECT, 1, 1).sendToTarget(); // Sending message to MainActivity

            close();

            e.printStackTrace();
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            if (running) { // the port is taken or the socket failed, not a close: tell the screen
                MainActivity.connected=false;
                MainActivity.DCSinfo.setDMRConnected(false);
                DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget();
            }
        }
    }

    // Builds an int by adding 1 << (position - 1) for each of the bit positions bits[1..nbits]
    private int array2int(int[] bits, int nbits) {
        long outval = 0;
        for (int i=1; i<=nbits; i++) {
            long pushval1 = 1;
            int pushval2 = bits[i];
            while (--pushval2!=0) {
                pushval1<<=1;
            }
            outval+=pushval1;
        }

        return (int )(outval & ~0L);

    }

    private static void writeLogin()
    {
        String sOut = "RPTL" + MainActivity.DCSinfo.getMyDMRidHEX();
        Log.d("DMR", "SEND : " + sOut);
        byte[] buf = sOut.getBytes();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);

        try
        {
            UDPSocket.send(packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        DebugDialog.add("Logging in to DMR");
        Log.d("DMR", "Logging in DMR");
    }

    /*
     * <- MSTPING<8b Radio ID>
     * Sent as a keepalive to ensure that the connection is still online
     */

    private static void writePing()
    {
              Log.d("DMR","Sending ping to DMR");
              DebugDialog.add("Sending ping to DMR");

            String sOut = "MSTPING" + MainActivity.DCSinfo.getMyDMRidHEX();

            byte[] buf = sOut.getBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);

        try
            {
                UDPSocket.send(packet);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        if (MainActivity.connected)
        {
            Log.d("ser2net", "Keepalive");
            MainHandler.getDeviceStatus();
        }
    }

    /*
 * <- RPTK<8b Repeater ID (hex)><SHA-256 hex of salt + password>
 * If server accepts it (RPTACK) send RPTC:
 */
    private static void writeAuthorisation() {

        Log.d("DMR", "Encrypted begin of login to DMR");

        MessageDigest sha256 = null;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException nsae) {
            Log.d("DMR", "SHA klapt eruit");
            nsae.printStackTrace();
        }
        Log.d("DMR", "Salt : " + salt);
        Log.d("DMR", "Salt length: " + salt.length());
        Log.d("DMR", "calculate hash of salt and password");

        String hashed = sha256(salt + password);

        Log.d("DMR", "SHA256 return : " + hashed);

        Log.d("arduino", sha256("6D64L1BXfwscr6eh"));

        String enc_sOut = "RPTK" + MainActivity.DCSinfo.getMyDMRidHEX() + hashed;

        byte[] buf = enc_sOut.getBytes();

        Log.d("DMR", "Encrypted login to DMR");
        Log.d("DMR", "Encrypted login to DMR tekst : " + enc_sOut);
        DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);

        try {
            UDPSocket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("DMR", "Encrypted login to DMR DONE sending");
    }

    /*
     * <- RPTC<8b repeater callsign><8b radio ID hex><9b rx frequency><9b tx frequency>
     * <2b TX power><2b colour code><8b latitude><9b longitude><3b height>
     * <20b location><20b description><124b url><40b software id><40b package id>
     */

    private static void writeConfig()
    {
        String config = "RPTC" + String.format("%-8s", MainActivity.DCSinfo.getMy()) + MainActivity.DCSinfo.getMyDMRidHEX();

        config = config + String.format("%-9s", MainActivity.DCSinfo.DVMEGAfreqDMR); //rx frequency
        config = config + String.format("%-9s", MainActivity.DCSinfo.DVMEGAfreqDMR); //tx frequency
        config = config + "01"; //5
        config = config + "01"; //6  DMR slot colorcode
        config = config + String.format("%08d", 0); //7 Latitude
        config = config + String.format("%09d", 0); //8 Longitude
        config = config + "001"; //9 Height
        config = config + String.format("%-20s", "Somewhere"); //10
        config = config + String.format("%-20s", "Description"); //11
        config = config + String.format("%-124s", "www.hotspot.example");  //12

        config += String.format("%-40s", MainActivity.DCSinfo.appVersion + "-" + MainActivity.DCSinfo.getAMBEversion() // 13
                .replaceAll(" ", "_"));
        config += String.format("%-40s", "Android" + ":" + "BlueDV"); // 14

        //Log the length of the whole configuration line
        Log.d("DMR", "Repeater configuration: " + Integer.toString(config.length()));

        Log.d("DMR", "Message : " + config);

        byte[] buf = config.getBytes();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);

        try {
            UDPSocket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


     // Open function, here we (re)start the login sequence
    private static void open() {

        Log.d("DMR", "Open funtion");
        m_status = STATUS.WAITING_LOGIN;

        m_timeoutTimer.start();
        m_retryTimer.start();

    }

    /*
     * We send RPTCL<8b our repeater id>
     * <-- RPTCL<8b repeater id>
     * Also need to make sure that all usual processes associated with shutting down are taken
     * including stopping threads
     */

    public void close() {

        Thread worker = new Thread(new Runnable() { //for network touch

            @Override
            public void run() {

                Log.d("DMR", "CLOSE FUNCTION");

                if(m_status == STATUS.RUNNING) {
                    String sOut = "RPTCL" + MainActivity.DCSinfo.getMyDMRidHEX();

                    DebugDialog.add("Sending disconnect DMR");

                    byte[] buf = sOut.getBytes();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);
                    try {
                        UDPSocket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //Close UDP connection
                UDPSocket.close();
                running = false;
                MainActivity.DCSinfo.setDMRConnected(false);
                MainActivity.connected=false;

                MainActivity.DCSinfo.setLinked(false);
                DMRHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget(); // Sending message to MainActivity

            }
        });
        worker.start();
    }

    /*
     * Send a repeater close request (RPTCL) to the master
     */
    public static void logout()
    {
        String sOut = "RPTCL" + MainActivity.DCSinfo.getMyDMRidHEX();
        DebugDialog.add("Sending disconnect DMR");
        byte[] buf = sOut.getBytes();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, addr, PORT);
        try
        {
            UDPSocket.send(packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /*
    * Receiving DMR packets:
    */

    private void parseDMRdata(byte buf[]) {

        //Start of stream?
        if ((buf[15] & 0xFF) == 0x18)  { //24
            Log.d("DMRparse", "Begin stream");
            MainActivity.DCSinfo.setIsStreamingFromInternet(true);
            MainHandler.setMMDVMmodeToDMR();

        }

        //End of stream?
        if ((buf[15] & 0xFF) == 0x28)  {  //40
            Log.d("DMRparse", "END stream");
            MainActivity.DCSinfo.setIsStreamingFromInternet(false);
        }

        //Get source ID from bytes 5,6 and 7 -> from inernet
        byte[] dmrID_src = new byte[3];
        System.arraycopy(buf, 5, dmrID_src, 0, 3);

        String srcIdHex = utils.byteArrayToHex(dmrID_src);

        Log.d("DMR","From internet dmrid: " + utils.HEXtoDMRid(srcIdHex));

        //UniqSession is new then update screen (Dont update screen forevery frame!)
        if (buf[16] != cachedUniqID) {
            cachedUniqID = buf[16];

            MainActivity.ber.start();

            byte[] dmrID_dst = new byte[3];
            System.arraycopy(buf, 8, dmrID_dst, 0, 3);

            String dstIdHex = utils.byteArrayToHex(dmrID_dst);
            String dstId = Long.toString(Long.parseLong(utils.HEXtoDMRid(dstIdHex)));

            Log.d("DMR","From internet dstdmrid: " + utils.HEXtoDMRid(dstId));

            //Get repeater ID from bytes 11 till 14
            byte[] dmrID_rpt = new byte[4];
            System.arraycopy(buf, 11, dmrID_rpt, 0, 4);

            String rptIdHex = utils.byteArrayToHex(dmrID_rpt);

            Log.d("DMR","From internet rpt: " + utils.HEXtoDMRid(rptIdHex));

            MainActivity.DCSinfo.setRecvYourCall(utils.HEXtoDMRid(srcIdHex));
            MainActivity.DCSinfo.setRecvMyCall1(utils.HEXtoDMRid(srcIdHex));
            MainActivity.DCSinfo.setRecvMyCall2(utils.HEXtoDMRid(srcIdHex));
            information.setHisDMRdest(dstId);

            Log.d("DMR",utils.HEXtoDMRid(srcIdHex));

            if(!srcIdHex.isEmpty()) {
                new JsonParser().execute(utils.HEXtoDMRid(srcIdHex));
            }

            DMRHandler.obtainMessage(MESSAGE_STATE_UPDATESCREEN, 3, -1).sendToTarget(); // Sending message to MainActivity

        }
    }

    /*
     * Checks the sequence number for missing frames and passes the 33 bytes of DMR data
     * on to the MMDVM to be played.
     */
    private void DMRtoMMDVMconversion(byte[] buf) {

        byte dmrdata[]=new byte[33];

        //Code will print the byte data from packet.getData in bit formation
        DMRdebugger(buf); //Debug code

        //Find out frame sequence number
        //Reset to 0 on redraw
        if((buf[4] & 0xFF) == 0) lastSequence=-1;
        if((buf[4] & 0xFF) != lastSequence+1) {
            //Calculate the number of missing frames
           Log.d("missingI",String.format("%02x",buf[4]));
           Log.d("missingC",String.format("%02x",(byte) lastSequence+1));

            int received = buf[4] & 0xFF;
            int expected =lastSequence+1;

            Log.d("missing","try 2 : " + Integer.toString(received) + " : " + Integer.toString(expected));
            int missing = (received - expected) & 0xFF; // sequence wraps at 255
            Log.d("missingTotal",Integer.toString(missing));

            if (missing <= 6 && missing > 0){
                MainActivity.ber.clock(missing);
            }
        }

        lastSequence = buf[4] & 0xFF; // reset to 0 on redraw

        //Copy the DMR data from pos 20
        System.arraycopy(buf, 20, dmrdata, 0, 33);

        //Send DMR data to play
        MainHandler.fromDMR(dmrdata,buf[4],buf[15]);
    }

    private void DMRdebugger(byte buf[]){
        byte[] line =new byte[1];
        line[0]=buf[15];
        StringBuilder sb = new StringBuilder();
        for(byte b :line){
            sb.append(String.format("%02X ", b));
        }
        Log.d("bit",sb.toString());
    }
      private void writetofile(byte buf[]){
        byte amb[]=new byte[33];
        //copy only AMBE data from pos 21 till pos 54
        System.arraycopy(buf, 21, amb, 0, 33);
        fileWriterReader.add(amb);
    }

    public static void makeframe(byte[] data, byte type) {
        if(type == 65 && !berCounter.getFullLC(data,type)) Log.d("DMR+","HEADER FOUT!!!!!");

        if(type == 65 && !seenStart && streamStarted && DMRsequencecounter > 4) Log.d("streamInfo","HEB HET EIND GEMIST");
        //Header of a new stream
        if(type == 65 && !seenStart) {
            seenStart=true;
            streamStarted =true;
            uniqSessionID = new Random().nextInt(254) + 1;
            DMRsequencecounter = 0;
            Log.d("streamInfo","Ja eerste gezien");
        }

        //Start of the voice stream
        if(type == 1) {seenStart=false; Log.d("streamInfo","Zo.. begin met stream seenstart is false");}

        //End of the stream
        if(type == 66) {
            Log.d("streamInfo","Zo.. EINDE GEZIEN");
            seenStart=false;
            streamStarted =false;
        }

        byte[] buf = new byte[53];

        buf[0] = 'D';
        buf[1] = 'M';
        buf[2] = 'R';
        buf[3] = 'D';

        //Sequence nr
        buf[4] = (byte) DMRsequencecounter;

        //bytes 5,6,7 our DMR ID
        System.arraycopy(utils.DMRidtoHEXbyte(MainActivity.DCSinfo.getMyDMRid(), 3), 0, buf, 5, 3);

        //bytes 8,9,10 destination talkgroup 204
        System.arraycopy(utils.DMRidtoHEXbyte("204", 3), 0, buf, 8, 3);

        //bytes 11,12,13,14 our repeater ID
        System.arraycopy(utils.DMRidtoHEXbyte4(MainActivity.DCSinfo.getMyDMRid(), 4), 0, buf, 11, 4); // repeater ID

        //Frame type
        if(type==65){buf[15] = 0x18;}
        if(type==32){buf[15] = 0x04;}

        if(type==1){buf[15] = 0x10;}
        if(type==2){buf[15] = 0x20;}
        if(type==3){buf[15] = 0x30;}
        if(type==4){buf[15] = 0x40;}
        if(type==5){buf[15] = 0x50;}

        if(type==66){buf[15] = 0x28;} //40 is end frame

        if(type==64){buf[15] = 0x08;} //8 is data frame

        if(type==67){buf[15] = 0x38;}
        if(type==68){buf[15] = 0x48;}
        if(type==69){buf[15] = 0x58;}
        if(type==70){buf[15] = 0x68;}
        if(type==71){buf[15] = 0x78;}
        if(type==72){buf[15] = (byte)0x88;}
        if(type==73){buf[15] = (byte)0x98;}
        if(type==74){buf[15] = (byte)0xa8;}
        if(type==75){buf[15] = (byte)0xb8;}
        if(type==76){buf[15] = (byte)0xc8;}
        if(type==77){buf[15] = (byte)0xd8;}
        if(type==78){buf[15] = (byte)0xe8;}
        if(type==79){buf[15] = (byte)0xf8;}

        //Update screen on first voice frame
        if(type==1){
            MainActivity.qso.rxUpdate();

            if (MainActivity.connected) {
                String rssiString = "RPTRSSI" + MainActivity.DCSinfo.getMyDMRidHEX() + ":0" + MainActivity.DCSinfo.getCellularRSSI().trim() + ".0";
                Log.d("LTE_Tag",rssiString);
                send(rssiString.getBytes());
            }
        }

        //StreamID
        buf[16] = (byte) uniqSessionID;
        buf[17] = 0x00;
        buf[18] = 0x00;
        buf[19] = 0x00;

        //bytes 21 till 53 the audio data
        System.arraycopy(data, 0, buf, 20, 33);

        //Send frame to DMR
        if (MainActivity.connected) send(buf);

        //DMR sequence counter increment by 1 and reset to 0 on 255
        DMRsequencecounter++;
        if(DMRsequencecounter == 256){ DMRsequencecounter=0;
        }
    }

    public static boolean isLinked() {
        return m_status == STATUS.RUNNING;

    }

    //Send to DMR
    public static void send(byte[] message) {

        //Create a  UDP packet
        DatagramPacket packet = new DatagramPacket(message, message.length, addr, PORT);

        //Send the packet
        new SendUDPTask().execute(packet);

    }

    static public void sendToDmr(final byte[] stream) {

        Thread worker = new Thread(new Runnable() { //for network touch

            @Override
            public void run() {
                try {
                    //Create a UDP packet and send the packet
                    DatagramPacket packet = new DatagramPacket(stream, 53, addr, PORT);
                    UDPSocket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Send UDP packet off however do it in another thread
     */

    private static class SendUDPTask extends AsyncTask<DatagramPacket, Integer, Boolean>
    {
        protected Boolean doInBackground(DatagramPacket... packets)
        {
            //Send the packet
            try
            {
                UDPSocket.send(packets[0]);
            }
            catch (IOException e)
            {
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result)
        {
            if (!result)
                Log.d("dmr", "No result");
        }
    }

    class SenderThread extends Thread
    {
        DatagramSocket socket;
        private boolean stopped = false;

        public SenderThread(DatagramSocket socket)
        {
            this.socket = socket;
        }

        public void halt()
        {
            this.stopped = true;
        }

    }
    /*
     * States for login to the MMDVMHOST DMR server
     */

    public enum STATUS
    {
        DISCONNECTED,
        WAITING_LOGIN,
        WAITING_AUTHORISATION,
        WAITING_CONFIG,
        RUNNING
    }
}
