/*
 * Runs one link to a D-STAR reflector over UDP as its own thread. run binds local port 20002,
 * resolves the reflector, sends the connect packets, then loops over incoming datagrams and
 * handles each one by its length: pings, login, headers, voice frames, end frames and the connect
 * ack. Received voice goes to fromInternetHandler, wrapped in BOT and EOT, and any gaps in the
 * 0-to-20 frame counter are filled with null frames. The static methods build outgoing header,
 * voice, end and unlink packets and send them on the static socket and address, so they depend on
 * run having set those up first. Link state lives in MainActivity.connected and
 * MainActivity.DCSinfo. The loop ends when the static running flag clears, and state changes are
 * posted to the constructor's Handler.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DEXTRA extends Thread {
    /**
     * Used both as the thread name and as the log tag.
     */
    public static final String TAG = "DPLUS";
	
    /**
     * The what-code posted when a header starts a new stream for the linked reflector, with arg1
     * set to 3.
     */
    public static final int UPDATE_SCREEN = 2;
    /**
     * Static so that makeFrame, sendEndFrame and unlink_DPLUS can send on the socket that run
     * opens. It stays null until some run has bound it.
     */
    private static DatagramSocket UDPSocket = null;
    
    /**
     * Remote reflector port; every outgoing packet goes here.
     */
    private static final int DSTPORT = 20001;
    /**
     * Local port bound by run. A second bind while it is still open raises SocketException.
     */
    private static final int SRCPORT = 20002;

    // temp variables that need to be global
    private long session_counter=0;
    /**
     * Counts voice frames played in the current received stream. A value above 0 turns on gap
     * detection in the voice case. EOT sets it to -1, so the increment in the same pass brings it
     * back to 0.
     */
    public static long session_counter_from_AMBE=0;
    /**
     * Loop flag shared by every instance, because it is static. The constructor sets it, and
     * kick_DPLUS, login expiry and UnknownHostException clear it.
     */
    private static boolean running = true;

    /**
     * Receives the state and screen-update messages that this thread posts.
     */
    private final Handler dplusHandler;	
    private final String  Msg;
    /**
     * Reflector address set by run. Incoming packets from any other address are ignored, and the
     * static senders use it too.
     */
    private static InetAddress addr = null;

    /**
     * Outgoing voice frame counter. It cycles 0 to 20 across makeVoiceFrame calls, and
     * sendEndFrame resets it to 0.
     */
    private static byte smallCounter = 0;
    
    /**
     * Timer behind the link watchdog. Each receive timeout clocks it, each ping restarts it, and
     * the loop tears the link down once hasExpired reports true.
     */
    TimerNew loginCounter=new TimerNew(2);

    static boolean sendDPLUSheader = true;
    private String received_dplusReflector ="";
    private String received_departure = "";
    /**
     * Stream id from bytes 14 and 15 of the last header accepted for the linked reflector. End and
     * voice frames are only handled when their id matches it.
     */
    private byte stream_id1=0;
    private byte stream_id2=0;
    /**
     * Stream id for which BOT was last raised. This makes BOT fire once per stream even though
     * every voice frame carries the id.
     */
    private byte uniq_ses1;
    private byte uniq_ses2;
       
    // Messages to update the screen
    public static final int MESSAGE_STATE_DISCONNECTED	= 10;
    /**
     * Posted with arg1 3 when the reflector acknowledges the login with an 8-byte packet.
     */
    public static final int MESSAGE_STATE_CONNECTED     = 11;
    public static final int MESSAGE_STATE_UPDATE_SCREEN = 12;
    
    /**
     * Resetting the static running flag here re-arms the loop for every thread created. A kick
     * from an earlier instance therefore does not stop a new one.
     */
    public DEXTRA(String msg, Handler h)  {
    	super(TAG);
        Msg=msg;
        dplusHandler=h;
        running = true;
    }

    /**
     * Handles every received packet on this thread. Outgoing audio does not pass through here; it
     * uses the static methods.
     */
    @Override
    public void run() {
        byte[] recvBuf= new byte[1024];
        byte[] sendBuf = new byte[1024];
        byte[] receiveBuf = new byte[1024];
        DatagramPacket sendPacket = null;
        DatagramPacket receivePacket = null;
        // Next counter value expected in a voice frame. It is local, so each run starts from 0; it
        // is set from the first frame of a stream before any gap check uses it.
        byte expected_counter=0;

        Log.i(TAG, "MainActivity.connected : "+Boolean.toString(MainActivity.connected));
        Log.i(TAG, "MainActivity.DCSinfo.getLinked() : "+Boolean.toString(MainActivity.DCSinfo.getLinked()));
        Log.i(TAG, "Start DPLUS");
      
        // Lets a stop requested between construction and start end the thread before a new socket
        // is bound.
        if (running == false) {
            Log.i(TAG, "Running variable : "+Boolean.toString(running));
            UDPSocket.close();
            return;
        }
        // ------------------------------
        // make the UDP connection
        // ------------------------------
        try {
            // If the port is already taken, the SocketException ends the thread with the link reset.
            UDPSocket = new DatagramSocket(SRCPORT);

            Log.i(TAG, "Selected Reflectortype : " + MainActivity.DCSinfo.getReflectorType() );
            Log.i(TAG, "Selected ReflectorNumer : " + MainActivity.DCSinfo.getReflectorNumber() );
            Log.i(TAG, "Selected ReflectorModule : " + MainActivity.DCSinfo.getReflectorModule() );
            // Any reflector type other than XRF or REF leaves addr as it was.
            if (MainActivity.DCSinfo.getReflectorType().equals("XRF")){
                addr = InetAddress.getByName(downloadHosts.search_XRF(MainActivity.DCSinfo.getReflectorNumber()));
                Log.i(TAG, "Gekozen XRF host : " + downloadHosts.search_XRF(MainActivity.DCSinfo.getReflectorNumber()));
            }
            if (MainActivity.DCSinfo.getReflectorType().equals("REF")){
                addr = InetAddress.getByName(MainActivity.DCSinfo.getReflectorHost()+".dstargateway.org");
                Log.i(TAG, "Connecting to host" + MainActivity.DCSinfo.getReflectorHost()+".dstargateway.org");
            }

            // First connect packet. The reflector echoes these same five bytes back, and the
            // length-5 case answers that echo with the login.
            sendBuf = new byte[5];
            sendBuf[0] = (byte) 0x05;
            sendBuf[1] = (byte) 0x00;
            sendBuf[2] = (byte) 0x18;
            sendBuf[3] = (byte) 0x00;
            sendBuf[4] = (byte) 0x01;
            sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, DSTPORT);
            UDPSocket.send(sendPacket);

            // ------------------------------
            //  connect 
            // ------------------------------

            receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
            Log.i(TAG, "From DPLUS login "+new String(receivePacket.getData(), 0, receivePacket.getLength()));

            // Second, 4-byte connect packet, sent right after the first without waiting for a
            // reply.
            sendBuf = new byte[4];
            sendBuf[0] = (byte) 0x05;
            sendBuf[1] = (byte) 0x00;
            sendBuf[2] = (byte) 0x18;
            sendBuf[3] = (byte) 0x01;
            sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, DSTPORT);
            UDPSocket.send(sendPacket);

            while (running) {

                // A fresh buffer each pass keeps leftover bytes from a longer earlier packet out
                // of the fixed-offset checks below.
                receiveBuf = new byte[1024];
                receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
                // receive blocks for at most 20 seconds. The timeout then lands in the catch
                // below, where it counts toward the login watchdog.
                UDPSocket.setSoTimeout(20000);
                try {
                	UDPSocket.receive(receivePacket);
                	// A packet from any host but the reflector gets length 0. No case matches 0,
                	// so it falls to default.
                	if (!receivePacket.getAddress().equals(addr)) {
                	    Log.i(TAG, "Ignoring packet from " + receivePacket.getAddress());
                	    receivePacket.setLength(0);
                	}
                } catch (Exception e) {
                	Log.i(TAG, "UDP Timed out");
               		// Any exception from receive lands here, not only the timeout, and the loop
               		// carries on. The fresh packet then keeps its full 1024-byte length, so the
               		// switch takes the default case.
               		loginCounter.clock();
                }
                // Packets are told apart by length alone: 3 ping, 5 connect echo or disconnect, 8
                // login ack, 29 voice, 32 end of stream, 58 header.
                switch (receivePacket.getLength()) {
                case 3:	//ping
                    Log.i(TAG, "Ping back");
                    sendBuf = new byte[3];
                    sendBuf[0] = (byte) 0x03;
                    sendBuf[1] = (byte) 0x60;
                    sendBuf[2] = (byte) 0x00;
                    sendPacket = new DatagramPacket(sendBuf, sendBuf.length, addr, DSTPORT);
                    UDPSocket.send(sendPacket);
                    // Each ping restarts the watchdog, so only timeouts with no ping in between
                    // can expire it.
                    loginCounter.start();
                   if (MainActivity.connected) {
                       Log.i(TAG, "Keepalive to ser2net");
                	   MainHandler.getDeviceStatus();
                    }
                    break;
                case 5: // (login)---------------------------
                    Log.i(TAG, "Send login");
                    // The reflector echoing the first connect packet triggers the login.
                    if ((receiveBuf[0] & 0xFF) == 0x05 && (receiveBuf[1] & 0xFF) == 0x00 && (receiveBuf[2] & 0xFF) == 0x18 && (receiveBuf[3] & 0xFF) == 0x00 && (receiveBuf[4] & 0xFF) == 0x01) //at connect
                    {
                        // Bytes 4 to 19 are zero and hold the callsign. The trailing bytes from 20
                        // on are fixed, so a callsign longer than 16 characters would overwrite
                        // them.
                        byte login_bytes[] = {0x1C, (byte) 0xC0, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x44, 0x56, 0x30, 0x31, 0x39, 0x39, 0x39, 0x39};
                        String mycall = MainActivity.DCSinfo.getMy().trim();
                        Log.i("DPLUScall", mycall);
                        Log.i("DPLUScall", Integer.toString(mycall.length() - 1));
                        // Copies the trimmed callsign one character per byte. For example,
                        // "N0CALL" fills bytes 4 to 9 and bytes 10 to 19 stay zero.
                        for (int i = 0; i <= mycall.length() - 1; i++) {
                            login_bytes[4 + i] = (byte) mycall.charAt(i);
                        }
                        DatagramPacket myPaket = new DatagramPacket(login_bytes, login_bytes.length, addr, DSTPORT);
                        UDPSocket.send(myPaket);

                    } 
                    // This is the same five-byte pattern that unlink_DPLUS sends.
                    if ((receiveBuf[0] & 0xFF) == 0x05 && (receiveBuf[1] & 0xFF) == 0x00 && (receiveBuf[2] & 0xFF) == 0x18 && (receiveBuf[3] & 0xFF) == 0x00 && (receiveBuf[4] & 0xFF) == 0x00) //disconnect
                    {
                    	Log.i(TAG, "Received Disconnect from reflector");
                    	MainActivity.connected = false;
                    	kick_DPLUS();
                    }
                    break;
                case 32: // (end of stream frame)---------------------------
                StringBuilder hex10 = new StringBuilder( 1024 * 2 );
                // Dumps the whole 1024-byte buffer, not only the 32 bytes received.
                for( int i = 0; i < 1024; i++ )
                    hex10.append(String.format("%02x ", receiveBuf[i]&0xFF ));
                Log.i(TAG + "10", hex10.toString());
                        Log.i(TAG, "stream11 : "+Integer.toHexString(stream_id1)+" stream22 : "+Integer.toHexString(stream_id2));
                        Log.i(TAG, "stream12 : "+Integer.toHexString(receiveBuf[14])+" stream22 : "+Integer.toHexString(receiveBuf[15]));
                    // An end frame counts only if it is DSVT-tagged and its stream id matches the
                    // last accepted header. The end of any other stream is ignored.
                    if ((receiveBuf[0] & 0xFF) == 0x20 && (receiveBuf[1] & 0xFF) == 0x80 && (receiveBuf[2] & 0xFF) == 0x44 && (receiveBuf[3] & 0xFF) == 0x53 && (receiveBuf[4] & 0xFF) == 0x56 && (receiveBuf[5] & 0xFF) == 0x54 && ((receiveBuf[14] & 0xFF) == (stream_id1 & 0xFF) && (receiveBuf[15] & 0xFF) == (stream_id2 & 0xFF))) {   // end of stream
                        MainActivity.ber.start();
                        fromInternetHandler.EOT();
                        Log.i(TAG, "END PAKKET onvangen van DPLUS");
                        // Resetting to 0 turns off gap checks until frames of a stream are counted
                        // again.
                        session_counter = 0;
                    }
                    break;
                case 58: // header frame
                    if ((receiveBuf[0] & 0xFF) == 0x3a && (receiveBuf[1] & 0xFF) == 0x80 && (receiveBuf[2] & 0xFF) == 0x44 && (receiveBuf[3] & 0xFF) == 0x53 && (receiveBuf[4] & 0xFF) == 0x56 && (receiveBuf[5] & 0xFF) == 0x54) {
                        // The header uses fixed 8-byte fields: destination at 20, departure at 28,
                        // your call at 36, my call at 44, then a 4-byte extension at 52. This is
                        // the same layout that makeControlFrame writes.
                        received_dplusReflector = new String(receivePacket.getData(), 20, 8);
                        Log.i(TAG, "Destination : " + received_dplusReflector);
                        MainActivity.DCSinfo.setRecvRptCall2(received_dplusReflector);
                        String hiscall = new String(receivePacket.getData(), 44, 8);
                        Log.i(TAG, "Hiscall : " + hiscall);
                        MainActivity.DCSinfo.setRecvMyCall1(hiscall);
                        received_departure = new String(receivePacket.getData(), 28, 8);
                        Log.i(TAG, "departure : " + received_departure);
                        MainActivity.DCSinfo.setRecvRptCall1(received_departure);
                        String companion = new String(receivePacket.getData(), 36, 8);
                        Log.i(TAG, "companion : " + companion);
                        MainActivity.DCSinfo.setRecvYourCall(companion);
                        String hisid = new String(receivePacket.getData(), 52, 4);
                        Log.i(TAG, "HisID : " + hisid);
                        MainActivity.DCSinfo.setRecvMyCall2(hisid);
                        Log.i(TAG, "HisCall: " + hiscall + " Destination: " + received_dplusReflector + " Depart: " + received_departure + " Compan: " + companion + " Uniq1: " + Integer.toString(receiveBuf[14]) + " Uniq2: " + Integer.toString(receiveBuf[15]));
                        // Built in the same format as the outgoing destination. For example, type
                        // "REF", number "001" and module "C" give "REF001 C", the 8 characters
                        // held in the field.
                        String reflector = MainActivity.DCSinfo.getReflectorType() + MainActivity.DCSinfo.getReflectorNumber() + " " + MainActivity.DCSinfo.getReflectorModule();
                        // only accept streams for the linked reflector
                        if (reflector.equals(received_dplusReflector) || reflector.equals(received_departure)) {
                            // Repeated headers of the same stream skip this block, so a caller is
                            // added to last-heard and the screen is refreshed once per new stream
                            // id.
                            if (receiveBuf[14] != stream_id1 || receiveBuf[15] != stream_id2) {
                                Log.i(TAG, "ja nieuw uniq ID");
                                // RecvMyCall1 already holds hiscall from the setter above, so this
                                // adds the current caller.
                                LastHeardDialog.add(MainActivity.DCSinfo.getRecvMyCall1());
                                MainActivity.DCSinfo.setRecvMyCall1(hiscall);
                                MainActivity.DCSinfo.setRecvRptCall1(received_dplusReflector);
                                dplusHandler.obtainMessage(UPDATE_SCREEN, 3, -1).sendToTarget();
                            }
                            // Headers that do not match the linked reflector never reach here.
                            // Their stream ids are not stored, so their voice frames are dropped
                            // in the voice case.
                            stream_id1 = receiveBuf[14];
                            stream_id2 = receiveBuf[15];
                            Log.i(TAG, "stream1 : " + Integer.toString(stream_id1) + "stream2 : " + Integer.toString(stream_id2));
                        }
                    } else {
                        StringBuilder hex = new StringBuilder( 1024 * 2 );
                        // A 58-byte packet without the DSVT tag is only logged, as hex.
                        for( int i = 0; i < 1024; i++ )
                            hex.append(String.format("%02x", receiveBuf[i]&0xFF ));
                        Log.i(TAG, hex.toString());
                    }
                    break;
                case 29: // DATA frame
                    Log.d(TAG, "VOICEEEEE");
                    // Only frames of the stream whose header was accepted are played.
                    if (stream_id1 == receiveBuf[14] && stream_id2 == receiveBuf[15]) {
                        // A stream id different from the one last announced raises BOT and
                        // restarts the frame count.
                        if (receiveBuf[14]!= uniq_ses1 || receiveBuf[15]!= uniq_ses2) {
                            Log.d(TAG, "NEW QSO ");
                            uniq_ses1 = receiveBuf[14];
                            uniq_ses2 = receiveBuf[15];
                            session_counter=0;
                            fromInternetHandler.BOT();
                        }
                        // Bytes 26 to 28 all equal to 0x55 mark the last frame. It raises EOT, and
                        // its 12 bytes are still passed on below.
                        if ((receiveBuf[26] & 0xFF) == 0x55 && (receiveBuf[27] & 0xFF) == 0x55 && (receiveBuf[28] & 0xFF) == 0x55) {
                            Log.i(TAG, "Einde pakket");
                            fromInternetHandler.EOT();
                            MainActivity.ber.start();
                            session_counter=-1;
                        }
                        if ((receiveBuf[26] & 0xFF) == 0x55 && (receiveBuf[27] & 0xFF) == 0x2d && (receiveBuf[28] & 0xFF) == 0x16) {	
                            Log.i(TAG, "SYNC IS AT BYTE : "+String.format("%02x ", receiveBuf[16] ));
                        }
                        // Byte 16 is the frame counter, cycling 0 to 20. No check runs while
                        // session_counter is 0 or below, so the first frame of a stream only sets
                        // expected_counter.
                        byte received_counter1 = (receiveBuf[16]);
                        if (received_counter1!=expected_counter && session_counter > 0 ) {
                            Log.i(TAG, "Missing packet : " + Integer.toString(received_counter1&0xFF) + " tot pakket : " + Integer.toString(expected_counter&0xFF));
                            // For example, with expected 19 and received 2, the counter wrapped
                            // past 20, and calculate_missing gives 2 - 19 + 21 = 4 lost frames.
                            int packets_missing=calculate_missing(received_counter1,expected_counter);
                            Log.i(TAG, "Mist DPLUS totaal : " + Integer.toString(packets_missing));
                            // Gaps of 17 or more are neither filled nor counted in the error rate;
                            // the frame is just played as it comes.
                            if (packets_missing < 17) {
                                MainActivity.ber.clock(packets_missing);
                                // Inserts one null frame per lost frame, so the audio timing is
                                // kept.
                                for (int i = 1; i <= packets_missing; i++) {
                                    fromInternetHandler.addDSTAR(dcsInfo.NULL_FRAME_DATA_BYTES);
                                    Log.i("missing", "Filling up missing frame");
                        	    }
                            }
                        }
                        // The next expected value is received + 1, with 21 wrapping to 0. For
                        // example, a frame with counter 20 makes the next expected value 0.
                        received_counter1++;
                        expected_counter = received_counter1;
                        if ((expected_counter&0xFF)==0x15) expected_counter=0;
                           MainActivity.qso.txUpdate();
                            // The 12 bytes after the counter, 17 to 28, are the payload handed on
                            // for playback.
                            byte[] b = new byte[12];
                            System.arraycopy(receiveBuf, 17, b, 0, 12);
                            fromInternetHandler.addDSTAR(b);
                            session_counter++;
                    }
                    break;
                // An 8-byte packet is taken as the login ack without checking its content.
                case 8:	//Ack for Connect
                    Log.i("DPLUS", "Gefeliciteerd DPLUS ingelogd");
                    MainActivity.DCSinfo.setDcsConnected(true);
                    MainActivity.DCSinfo.setLinked(true);
                    dplusHandler.obtainMessage(MESSAGE_STATE_CONNECTED, 3, -1).sendToTarget();
                    MainActivity.ber.start();
                    break;
        			default:
        				Log.i(TAG, new String(receiveBuf));
        				break;
                }
                // Expiry does the same teardown as kick_DPLUS and also asks for a screen refresh.
                // Clearing connected means the check below runs in this same pass too.
                if (loginCounter .hasExpired()) {
                	Log.i("DPLUS", "Login expired close everything");
                    running = false;
                    UDPSocket.close();
                    MainActivity.connected = false;
                    MainActivity.DCSinfo.setReflectorHost("       ");
                    MainActivity.DCSinfo.setReflectorNumber("   ");
                    MainActivity.DCSinfo.setReflectorModule(" ");
                    MainActivity.DCSinfo.setDcsConnected(false);
                    MainActivity.DCSinfo.setLinked(false);
                    dplusHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget();
                    dplusHandler.obtainMessage(MESSAGE_STATE_UPDATE_SCREEN, 0, 0).sendToTarget();
                }
    		   
                // Clearing MainActivity.connected from outside this loop is how a disconnect
                // reaches it. A disconnect packet is sent first, and then the link is kicked.
                if (MainActivity.connected == false) {
                    Log.i(TAG, "unlink_DPLUS aangeroepen, found NOT connect var ");
                    unlink_DPLUS();
                    kick_DPLUS();
                };
            }
                    
        } catch (SocketException e) {
            e.printStackTrace();
            // the port is taken or the link failed: close it and tell the screen (a kick has
            // cleared connected before it closes the socket); there is no socket to close if none
            // was ever bound
            if (MainActivity.connected && UDPSocket != null) kick_DPLUS();
        } catch (UnknownHostException e) {
            // Raised by getByName before the loop starts. State is cleared here directly, because
            // kick_DPLUS would only run if connected were already set.
            Log.i(TAG, "Unknown Host exception");
            MainActivity.connected = false;
            running = false;
            MainActivity.DCSinfo.setReflectorHost("       ");
            MainActivity.DCSinfo.setReflectorNumber("   ");
            MainActivity.DCSinfo.setReflectorModule(" ");
            MainActivity.DCSinfo.setDcsConnected(false);
            MainActivity.DCSinfo.setLinked(false);
            loginCounter.stop();
            UDPSocket.close();
            dplusHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget();
            dplusHandler.obtainMessage(MESSAGE_STATE_UPDATE_SCREEN, 0, 0).sendToTarget();
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            if (MainActivity.connected) kick_DPLUS();
        }
    }

    // -------------------------------
    // Send the actual data to the reflector

	public static void makeFrame(byte[] voicedata) {
		// Each call sends exactly one 29-byte voice frame with the next counter value.
		makeVoiceFrame(voicedata);
	}


	// ------------------------------
	// make a control frame (header)
    // ------------------------------

	private static void makeControlFrame() {
        Log.i(TAG, "Make Control frame");
		// Builds the 58-byte stream header. Its field offsets match those the receive loop reads
		// from incoming headers.
		byte data[] = new byte[58];

		data[0] = (byte) 0x3a;	//58
		data[1] = (byte) 0x80;
		data[2] = (byte) 0x44;  //D
		data[3] = (byte) 0x53;	//S
		data[4] = (byte) 0x56;	//V
		data[5] = (byte) 0x54;	//T

		data[6] = (byte) 0x10;
		data[7] = (byte) 0x00;
		data[8] = (byte) 0x00;
		data[9] = (byte) 0x00;	

		data[10] = (byte) 0x20;
		data[11] = (byte) 0x00;
		data[12] = (byte) 0x02; 

		data[13] = (byte) 0x01; 
		// The stream id comes from fromAMBEHandler, so header, voice and end frames of one
		// transmission share it as long as that value is unchanged.
		data[14] = fromAMBEHandler.session_id_byte()[0]; //streamid
		data[15] = fromAMBEHandler.session_id_byte()[1]; //streamid

		data[16] = (byte) 0x80;
		data[17] = (byte) 0x00;
		data[18] = (byte) 0x00;
		data[19] = (byte) 0x00;
		// Must be at least 8 characters long, or charAt in the loop below throws. Only IOException
		// is caught here.
		String destinationcallsign = MainActivity.DCSinfo.getReflectorType() + MainActivity.DCSinfo.getReflectorNumber() + " " + MainActivity.DCSinfo.getReflectorModule();
		// For example, "N0CALL" with repeater module "B" gives "N0CALL B". getMy must be at least
		// 6 characters long and the module one character, to give the 8 bytes copied below.
		String departurecallsign = MainActivity.DCSinfo.getMy().substring(0, 6) + " " + MainActivity.DCSinfo.getRepeaterModule();
		Log.i(TAG, destinationcallsign);
		Log.i(TAG, departurecallsign);
		for (int i=0; i<= 7; i++) {
			data[20+i] = (byte) (destinationcallsign.charAt(i)); //20-27 destination
			Log.i(TAG, "Destination ["+destinationcallsign+"]");
		}
		for (int i=0; i<= 7; i++) {
			data[28+i] = (byte) (departurecallsign.charAt(i)); //28-35 departure
			Log.i(TAG, "Departure XXXXX G ["+departurecallsign+"]");
		}

		// The your-call field is fixed, so every outgoing header is a CQ call.
		for (int i=0; i<= 7; i++) {
			data[36 + i] = (byte) ("CQCQCQ  ".charAt(i)); //36-43 your call
		}
		// getDynamicMy must supply at least 8 characters, and getDynamicShortText at least 4.
		for (int i=0; i<= 7; i++) {
		    data[44+i] = (byte) (MainActivity.DCSinfo.getDynamicMy().charAt(i));				//44-51 My Callsign
			Log.i(TAG, "My name from ICOM ["+MainActivity.DCSinfo.getDynamicMy()+"]");
		}
		for (int i=0; i<= 3; i++) {
		    data[52+i] = (byte) (MainActivity.DCSinfo.getDynamicShortText().charAt(i));
		}         // 52-55 my call extension
		data[56] = (byte) 0x0; 
		data[57] = (byte) 0x0;
		
		try {
			DatagramPacket SendPacket =	new DatagramPacket(data, data.length, addr, DSTPORT);
			UDPSocket.send(SendPacket);
				
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}

    // ------------------------------
	// make a voice frame
    // ------------------------------

	private static void makeVoiceFrame(byte[] voicedata) {
                        MainActivity.qso.rxUpdate();
		   	Log.d(TAG, "Make VOICE frame");
			Log.i("rrr", "Create Voice Frame");
			// The voice frame shares the header's first bytes and stream id. It then adds the
			// counter and the 12 payload bytes.
			byte[] voicedataframe = new byte[29];
			voicedataframe[0] = (byte) 0x1d; 	//29
			voicedataframe[1] = (byte) 0x80;
			voicedataframe[2] = (byte) 0x44; 	//D
			voicedataframe[3] = (byte) 0x53;	//S
			voicedataframe[4] = (byte) 0x56;	//V
			voicedataframe[5] = (byte) 0x54;	//T

			voicedataframe[6] = (byte) 0x20;
			voicedataframe[7] = (byte) 0x00;
			voicedataframe[8] = (byte) 0x00;

			voicedataframe[9] = (byte) 0x00;
			voicedataframe[10] = (byte) 0x20;
			voicedataframe[11] = (byte) 0x00;
			voicedataframe[12] = (byte) 0x02; 

			voicedataframe[13] = (byte) 0x01;
			voicedataframe[14] = fromAMBEHandler.session_id_byte()[0]; //streamid
			voicedataframe[15] = fromAMBEHandler.session_id_byte()[1]; //streamid

			voicedataframe[16] = smallCounter; // Pack counter

			// voicedata must hold at least 12 bytes; only the first 12 are sent.
			System.arraycopy(voicedata, 0, voicedataframe, 17, 12);

			try {
				DatagramPacket SendPacket =	new DatagramPacket(voicedataframe, voicedataframe.length, addr, DSTPORT);
				UDPSocket.send(SendPacket);

			} catch (IOException e) {
				e.printStackTrace();
				Log.i(TAG, "IO Exception");
			}
                // Incremented after the send and wrapped at 21, so the frames carry 0 to 20 in
                // turn. This is the same cycle the receive side expects.
                if (((++smallCounter)&0xFF) == 0x15) smallCounter = 0;
		}

/**
 * Sends the same header five times in a row, before any voice frame.
 */
public static void sendControlStartFrame() { for ( int i = 0; i < 5; i++) makeControlFrame(); };

	/**
	 * Closes an outgoing transmission with a 32-byte end frame, the length the receive loop treats
	 * as end of stream.
	 */
	public static void sendEndFrame() {
		Log.i(TAG, "Einde Frame DPLUS");

        // header, stream id, packet counter with end flag, AMBE and slow data bytes
        byte[] buf = {0x20, (byte) 0x80, 0x44, 0x53, 0x56, 0x54, 0x20, 0x00, 0x00, 0x00, 0x20, 0x00, 0x02, 0x01, fromAMBEHandler.session_id_byte()[0], fromAMBEHandler.session_id_byte()[1],
                      (byte) (smallCounter | 0x40), (byte) 0xe9, (byte) 0x8d, 0x32, (byte) 0x88, 0x26, 0x1a, 0x3f, 0x61, (byte) 0x8e, 0x55, 0x55, 0x55, 0x55, (byte) 0xc8, 0x7a};

           // buf has already captured the counter with the end flag, so this reset only affects
           // the next transmission, which starts at 0 again.
           smallCounter = 0;
			try {
				DatagramPacket SendPacket =	new DatagramPacket(buf, buf.length, addr, DSTPORT);
				UDPSocket.send(SendPacket);
				Log.i(TAG, "BLAAAAAAAAAAAAAAAAAAAA");

			} catch (IOException e) {
				e.printStackTrace();
			}
    }



	/**
	 * Sends the five-byte pattern that the receive loop also treats as a disconnect from the
	 * reflector.
	 */
	public static void unlink_DPLUS() {
        // The send runs on its own thread, so this can be called from the Android main thread,
        // where network I/O is refused. It returns once the send is done, so a kick that follows
        // cannot close the socket first.
        Thread t1 = new Thread(new Runnable() {
            public void run() {
               Log.i(TAG, "Sent Disconnect");
			   int len = 5;
			   byte[] sendBuf = new byte[5];  
			   sendBuf[0] = (byte) 0x05;
			   sendBuf[1] = (byte) 0x00;
			   sendBuf[2] = (byte) 0x18;
			   sendBuf[3] = (byte) 0x00;
			   sendBuf[4] = (byte) 0x00;	
               DatagramPacket sendPacket = new DatagramPacket (sendBuf, len, addr, DSTPORT); 
               try {
   			       UDPSocket.send(sendPacket);
               } catch (IOException e) {
               	Log.i(TAG, "Sent Disconnect ERROR");
                  e.printStackTrace();
               }
            }
         });

        t1.start();
        try {
            t1.join();
        } catch (InterruptedException e) {
        }
		return;
	}

    /**
     * Clears the link state and the login watchdog, then closes the shared socket. Any thread
     * blocked in receive on that socket gets an exception. running is cleared last, which ends the
     * loop for every instance.
     */
    public void kick_DPLUS() {
    	MainActivity.DCSinfo.setLinked(false);
        MainActivity.connected = false;
        MainActivity.DCSinfo.setReflectorHost("       ");
        MainActivity.DCSinfo.setReflectorNumber("   ");
        MainActivity.DCSinfo.setReflectorModule(" ");
        MainActivity.DCSinfo.setDcsConnected(false);
        MainActivity.DCSinfo.setLinked(false);
        loginCounter.stop();
        UDPSocket.close();
        dplusHandler.obtainMessage(MESSAGE_STATE_DISCONNECTED, 3, -1).sendToTarget();
        UDPSocket.close();
        running =false;
	}
	
    // ----------------------------------
	// calculate missing packets so far
    // ----------------------------------

	private static int calculate_missing(byte max, byte min) {
        int difference=0;
        if (max != min) difference=max - min;
		if (difference<0) difference=difference+21;
		return difference;
	}
}
