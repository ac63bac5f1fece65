/*
 * Reassembles and unmasks slow-data bytes from a digital voice stream along two independent paths.
 * slowDavid takes 3-byte blocks and uses a block counter, reset by marker blocks, to tell which
 * block opens a 6-byte unit. It routes the payload by type byte to headerData, textData or
 * gpsData. textData posts a 20-character message to the UI handler, and gpsData checks a CRC and
 * may forward the text over the shared TCP client. query_data instead scans a raw byte stream into
 * a static buffer and, when it finds a frame pattern, unmasks that frame in place with the
 * decrypt_* methods, whose results are logged. Each path keeps counters and flags across calls, so
 * calls must arrive in stream order.
 */
package com.norlara.BlueDV;

import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class SlowData
{
	byte[] eerste_header_gps = new byte[50];
	byte[] tweede_header_gps = new byte[50];
	byte[] header_output = new byte[150];
	byte[] freeText1 =  new byte[40];
	byte[] freeText2 =  new byte[20];
	byte[] headerData2 = new byte[45];
	byte[] gpsDataValue = new byte[100];
	/**
	 * Write positions into freeText2, gpsDataValue and headerData2; each is reset to 0 once its
	 * buffer is nearly full.
	 */
	int textDataCounter = 0;
	int gpsDataCounter = 0;
	int headerDataCounter = 0;
	/**
	 * Set when a type byte opened a unit, so that the next block is appended with all three of its
	 * bytes; cleared after that one block.
	 */
	boolean firstText = false;
	boolean firstGPS = false;
	boolean firstHeader = false;
	boolean endGPS = false;
    public static final int MESSAGE_UPDATE_INFO = 20;
	long oldmillis = 0;

	private final Handler slowDataHandler;
	
	public SlowData(Handler handler)
	{
		slowDataHandler = handler;
	}
	
	/**
	 * Static, so it is shared by all instances; slowDavid overwrites it on every call and gpsData
	 * reads it to decide whether to forward APRS text.
	 */
	public static boolean fromInternetGlobal = false;
	/**
	 * Record which of the text type bytes 0x30 to 0x33 have been seen; textData posts a message
	 * only when all four are set, and then clears them.
	 */
	boolean found30 = false;
	boolean found31 = false;
	boolean found32 = false;
	boolean found33 = false;
	/**
	 * Blocks since the last 0x55 0x2d 0x16 or 0x55 0x55 0x55 block; odd values from 1 to 27 mark a
	 * block whose first byte is a type byte.
	 */
	int total_counter = 0;

	/**
	 * Expects at least 3 bytes per call. Example: a 0x55 0x2d 0x16 block sets the counter to 0,
	 * falls into the else branch and leaves the counter at 1, so the next block is read as a type
	 * block and the one after it (count 2) supplies the second half of that unit.
	 */
	public void slowDavid(byte[] data, boolean fromInternet)
	{

		fromInternetGlobal = fromInternet;

		
		
		// Resets the counters and the text and GPS flags, but not firstHeader or the found flags.
		if(data[0]==0x55 && data[1]==0x55 && data[2]==0x55)
		{
			total_counter=0;
			textDataCounter = 0;
			gpsDataCounter = 0;
			headerDataCounter = 0;
			firstGPS = false;
			firstText = false;
	    	Log.d("textData2", "EINDE SLOW DATA");

		}
		
		if(data[0]==0x55 && data[1]==0x2d && data[2]==0x16)
		{
			total_counter=0;
		}

		
		// From count 28 on, every block goes to the else branch until the next reset.
		if(total_counter==1 || total_counter==3 || total_counter==5 || total_counter==7  || total_counter==9|| total_counter==11 || total_counter==13 || total_counter==15 || total_counter==17 || total_counter==19 || total_counter==21 || total_counter==23 || total_counter==25 || total_counter==27)
		{
			switch(data[0])
			{
				//start header data
				case 0x21:
					// The type byte itself is not stored: with firstByte true, only data[1] and
					// data[2] are kept.
					headerData(data, true);
					firstHeader=true;
					break;
				case 0x22:
					headerData(data, true);
					firstHeader=true;
					break;
				case 0x23:
					headerData(data, true);
					firstHeader=true;
					break;
				case 0x24:
					headerData(data, true);
					firstHeader=true;
					break;
				case 0x25:
					headerData(data, true);
					firstHeader=true;
					break;
				//einde header data
	 			case 0x30: textDataCounter = 0; textData(data, true); firstText = true; found30=true; Log.d("textData2", "Found 30"); Log.d("textData2", "Totalcounter 30 : " + Integer.toString(total_counter));
	 			break;
		        case 0x31: textData(data, true);  firstText = true; found31=true; Log.d("textData2", "Found 31");  Log.d("textData2", "Totalcounter 31 : " + Integer.toString(total_counter)); ;break;
		        case 0x32: textData(data, true); firstText = true;  found32=true; Log.d("textData2", "Found 32");  Log.d("textData2", "Totalcounter 32 : " + Integer.toString(total_counter));;break;
		        case 0x33: textData(data, true);  firstText = true;found33=true;  Log.d("textData2", "Found 33");  Log.d("textData2", "Totalcounter 33 : " + Integer.toString(total_counter)); ;break;
		        //einde free form text

				case 0x41:
	 			{
	 				
	 				endGPS = true;
	 				gpsData(data, true);
					firstGPS = true;
					break;
				}
		        case 0x42: endGPS = true; gpsData(data, true);  firstGPS = true; break;
		        case 0x43: endGPS = true; gpsData(data, true); firstGPS = true; break;
		        case 0x44: endGPS = true; gpsData(data, true); firstGPS = true; break;
		        case 0x45:  gpsData(data, true);  firstGPS = true; endGPS = false;;break;
		        //einde GPS data
		        
	 		}
		} // einde if first of found frame
		
		else 
		{
			// Second half of a unit: all three bytes are stored, so each unit yields 2 + 3 = 5
			// payload bytes.
			if(firstText == true)
			{
				textData(data, false);
				firstText=false;
				Log.d("textData2", "Found SECOND");
			}
			
			if(firstGPS == true)
			{
				gpsData(data, false);
				firstGPS=false;
				Log.d("gpsData", "Found SECOND");
			}
			
			if(firstHeader == true)
			{
				headerData(data, false);
				firstHeader=false;
				Log.d("headerData", "Found SECOND");
			}
			
		}
		total_counter ++;
	}

	    /**
	     * Unmasks each byte by XOR with a constant chosen by its position in the block and appends
	     * it to headerData2; once the count passes 42 the buffer is logged and writing restarts at
	     * 0.
	     */
	    public  void headerData(byte data[], boolean firstByte)
	    //data must always be of size 3
	    {
	    	  if(firstByte==false)
			  {
				  headerData2[headerDataCounter] = (byte)((data[0]&0xFF) ^ 0x70);
				  headerDataCounter++;
			  }
			 headerData2[headerDataCounter] = (byte)((data[1]&0xFF) ^ 0x4f);
			 headerDataCounter++;
			 headerData2[headerDataCounter] = (byte)((data[2]&0xFF) ^ 0x93);
			 headerDataCounter++;
			 if(headerDataCounter > 42)
			 {
				 Log.d("headerData3", new String(headerData2));
			 }
			 if(headerDataCounter>= 43)
			 {
				 headerDataCounter =0;
			 }
	    }

	    public void gpsData(byte data[], boolean firstByte)
	    //data must always be of size 3
	    {
	    	 // A 0x45 0x6b 0xb7 block arriving with more than 50 bytes buffered closes the current
	    	 // message; the marker block itself is then appended below as the start of the next
	    	 // one.
	    	 if((data[0]&0xFF)==0x45 && (data[1]&0xFF)==0x6b && (data[2]&0xFF)==0xb7){
	    		Log.d("gps", "FOUND New header");
	    		if(gpsDataCounter >50)
				 {

					Log.d("gps","FOUND START");
					Log.d("gps7", "Ditte:  " +new String(gpsDataValue));
					Log.d("gpsData3", new String(gpsDataValue).substring(10, gpsDataCounter));
					Log.d("gpsData4", "["+new String(gpsDataValue).substring(10, gpsDataCounter).replace("f", " ")+"]");
					String davidtest1 = new String(gpsDataValue).substring(10, gpsDataCounter);
					String davidgr = davidtest1.replace("f", "");
					Log.d ("davidgr", davidgr);


					Log.d("gpsData3", "yoyoyo : "+ Integer.toHexString(MainActivity.calcCCITTCRC(davidgr.getBytes(), 0, davidgr.length())));
					Log.d("gpsdata3", "String lengte  :"+Integer.toString(gpsDataCounter));
					Log.d("gpsData3",    Integer.toHexString(MainActivity.calcCCITTCRC(gpsDataValue,10,gpsDataCounter-10)));
					Log.d("gpsData3",    Integer.toString(MainActivity.calcCCITTCRC(gpsDataValue,10,gpsDataCounter-10)));

					Log.d("gpsData3",  new String(gpsDataValue).substring(5, 9));

					// The CRC is computed over the payload from index 10 with every 'f' removed
					// and formatted as four uppercase hex digits; it is compared with characters 5
					// to 8, also upper-cased, so 0x1a2b gives "1A2B" and matches a received
					// "1a2b".
					String daveIs = String.format("%04X", MainActivity.calcCCITTCRC(davidgr.getBytes(), 0, davidgr.length()));
					String receivedCrc = new String(gpsDataValue).substring(5, 9).toUpperCase();
					
					// only forward packets whose CRC matches
					if(receivedCrc.equals(daveIs))
					{
						Log.d("gpsData3", "The best!!!!!!!!!!!!!!!!!!!!!!");
						String stringTest = new String(gpsDataValue).substring(10, gpsDataCounter);
						Log.d("gpsData33",  "APRSdata : " + stringTest);
						long millis = System.currentTimeMillis();		
						// At most one send per 6000 ms; oldmillis advances only when a message is
						// actually sent.
						if(millis-oldmillis >= 6000)
						{
							if(MainActivity.enableAPRS == true)
							{
								if(fromInternetGlobal==false){
									if(MainActivityFragment.mTcpClient != null)
									{
										String stringsplit = new String(gpsDataValue).substring(10, gpsDataCounter);
										
										MainActivityFragment.mTcpClient.sendMessage(stringsplit);
										oldmillis = millis;
										Log.d("aprs","Stuurt nu APRS");
									}
								}
							
							}
						}
					}
			    	Log.d("gpsData3",  "Wondertje : [" + receivedCrc+"]  ["+daveIs+"]");
					// Parsing and logging happen whether or not the CRC matched.
					SampleStringParser aprsparser = new SampleStringParser(new String(gpsDataValue).substring(10, gpsDataCounter));
					 String parse = new String(aprsparser.parse(new String(gpsDataValue).substring(10, gpsDataCounter)));
					Log.d("aprsparse", parse);
					Log.d("gps7", "Dit:  " +new String(gpsDataValue));
					// A fresh array, so the next message starts from zeros rather than from the
					// old bytes.
					gpsDataValue = new byte[100];
					gpsDataCounter = 0;
				 }

	    	}

	    	if(firstByte==false)
			  {
				  gpsDataValue[gpsDataCounter] = (byte)((data[0]&0xFF) ^ 0x70);
				  gpsDataCounter++;
			  }
			 gpsDataValue[gpsDataCounter] = (byte)((data[1]&0xFF) ^ 0x4f);
			 gpsDataCounter++;
			 gpsDataValue[gpsDataCounter] = (byte)((data[2]&0xFF) ^ 0x93);
			 gpsDataCounter++;
			 // If no closing marker has come by 97 bytes, the partial message is dropped; an entry
			 // count of at most 96 plus 3 bytes keeps writes within the 100 slots.
			 if(gpsDataCounter>=97)
			 {
				 gpsDataCounter =0;
				 gpsDataValue = new byte[100];
			 }

	    }

	    public void textData(byte data[], boolean firstByte)
	    //data must always be of size 3
	    {	    	
	    	// Shorter blocks are ignored without touching the counter.
	    	if(data.length < 3)
	    	{
	    		return;
	    	}
	    	
	    	// If this block would run past the 20-byte buffer, writing restarts at 0; for example,
	    	// count 19 with a 2-byte opener needs 21 > 20.
	    	if(textDataCounter + (firstByte ? 2 : 3) > freeText2.length)
	    	{
	    		textDataCounter = 0;
	    	}
	    	
			 if(firstByte==false)
			 {
				  freeText2[textDataCounter] = (byte)((data[0]&0xFF) ^ 0x70);
				  textDataCounter++;
		     }

			  freeText2[textDataCounter] = (byte)((data[1]&0xFF) ^ 0x4f);
			  textDataCounter++;
			  freeText2[textDataCounter] = (byte)((data[2]&0xFF) ^ 0x93);
			  textDataCounter++;
			  Log.d("textData2", "COUNTER: " + Integer.toString(textDataCounter));
			  // Trace for one message: 0x30 gives 2, 5; 0x31 gives 7, 10; 0x32 gives 12, 15; 0x33
			  // gives 17, 20. Only then is it posted, and only if no character is above 0x7F.
			  // setRecvInfo runs before the handler message is sent.
			  if(textDataCounter > 19 && found30 == true && found31 == true && found32 == true && found33 == true)
			  {
				 Log.d("textData3", new String(freeText2));
				 if(isAllASCII(new String(freeText2, 0,20)))
				 {
					 MainActivity.DCSinfo.setRecvInfo(new String(freeText2, 0,20));
					 slowDataHandler.obtainMessage(MESSAGE_UPDATE_INFO, 1, -1).sendToTarget();
					 
				 }
				 found30 = false;found31 = false;found32 = false;found33 = false;
			  }

			  if(textDataCounter>= 20)
			  {
				  textDataCounter =0;
			  }
			

	    }
	    
	    /**
	     * Returns true for an empty string and stops at the first char above 0x7F.
	     */
	    private static boolean isAllASCII(String input) 
	    {
	        boolean isASCII = true;
	        for (int i = 0; i < input.length(); i++) 
	        {
	            int c = input.charAt(i);
	            if (c > 0x7F) 
	            {
	                isASCII = false;
	                break;
	            }
	        }
	        return isASCII;
	    }
	    /**
	     * Static, so one assembly buffer and position are shared by every SlowData instance; the
	     * buffer has 91 slots and the position is clamped at 90.
	     */
	    static int ser3_in_buf_len = 90;
	    static byte[] serial3_buffer = new byte [ser3_in_buf_len + 1];
	    static int serial3_buffer_input_pointer = 0;
		private static int mOffset;
	    
	    /**
	     * Copies one byte at a time to the current position, then resyncs: whenever index 0 is not
	     * 0x55 the position returns to 0, so the next byte overwrites index 0 until a 0x55 lands
	     * there.
	     */
	    public void query_data(byte[] bufferUSB) {
			mOffset = bufferUSB.length;
			int z = 0;
			while (z < mOffset) {
				System.arraycopy(bufferUSB, z, serial3_buffer, serial3_buffer_input_pointer, 1);
				serial3_buffer_input_pointer++;
				if (serial3_buffer_input_pointer > ser3_in_buf_len) {
					serial3_buffer_input_pointer = ser3_in_buf_len;
				}
				if((serial3_buffer[0] & 0xFF)!=0x55){
					serial3_buffer_input_pointer = 0;
				}
				
				// A buffer with 0x2d at 1, 0x30 at 3 and 0x31 at 9 is consumed here at 23 bytes,
				// so it never reaches the 62-byte branch below; its first eight triples are
				// unmasked in place.
				if ((((serial3_buffer[0]) & 0xFF) == 0x55 ) && (((serial3_buffer[1]) & 0xFF) == 0x2d)  && (((serial3_buffer[3]) & 0xFF) == 0x30)  && (((serial3_buffer[9]) & 0xFF) == 0x31) && (serial3_buffer_input_pointer > 22)) {
					Log.d("tttt","FOUND");

					serial3_buffer_input_pointer = 0;
					decrypt_headerText(serial3_buffer);

					 try {
						 Log.d("tttt", new String(serial3_buffer, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}

				// Any other buffer starting with 0x55 is handled at 62 bytes; the position is
				// reset first, and the byte at index 3 selects the decoder.
				if ((((serial3_buffer[0]) & 0xFF) == 0x55 ) && (serial3_buffer_input_pointer > 61)) {

					Log.d("jo","Length" + Integer.toString(serial3_buffer_input_pointer));
					Log.d("jo","groter dan 60");
					Log.d("jo", Integer.toString( ((serial3_buffer[3]) & 0xFF)));
					serial3_buffer_input_pointer = 0;
					serial3_buffer[0]=0;
					
					if ((((serial3_buffer[1]) & 0xFF) == 0x2d ) && (((serial3_buffer[2]) & 0xFF) == 0x16)  && (((serial3_buffer[3]) & 0xFF) == 0x25) ) {
						Log.d("jo","Found HEADER");
						
						decrypt_header(serial3_buffer);

					}
						
					if ((((serial3_buffer[1]) & 0xFF) == 0x2d ) && (((serial3_buffer[2]) & 0xFF) == 0x16)  && (((serial3_buffer[3]) & 0xFF) == 0x30) ) {
						Log.d("slowdatafreeform","Found Free Form Text");
						decrypt_Free_Form_text(serial3_buffer);
					}		
					if ((((serial3_buffer[1]) & 0xFF) == 0x2d ) && (((serial3_buffer[2]) & 0xFF) == 0x16)  && (((serial3_buffer[3]) & 0xFF) == 0x45) ) {
						Log.d("jo","Found 35 is slow GPS");
						decrypt_GPS(serial3_buffer);
					}		
					
					if ((((serial3_buffer[1]) & 0xFF) == 0x2d ) && (((serial3_buffer[2]) & 0xFF) == 0x16)  && (((serial3_buffer[3]) & 0xFF) == 0x55) ) {
						Log.d("jo","Found 25 is slow text");
						decrypt_Free_Form_text(serial3_buffer);
					}								
				}
				
				z++;

			}
			mOffset = 0;

		}	

		private void decrypt_Free_Form_text(byte[] data) {
			int i;
			// For type 0x55 the text is copied before unmasking, so freeText1 holds still-masked
			// bytes: five from each of 4, 10, … 40, then four from 46, 39 bytes in all.
			if (((data[3]) & 0xFF) == 0x55 ) {

				System.arraycopy(data, 4, freeText1,0, 5);
				System.arraycopy(data, 10, freeText1,5, 5);
				System.arraycopy(data, 16, freeText1,10, 5);
				System.arraycopy(data, 22, freeText1,15, 5);
				System.arraycopy(data, 28, freeText1,20, 5);
				System.arraycopy(data, 34, freeText1,25, 5);
				System.arraycopy(data, 40, freeText1,30, 5);
				System.arraycopy(data, 46, freeText1,35, 4);				
				
			}
			// Unmasks 22 triples, indices 3 to 68, in place; the caller's buffer is changed.
			for (i = 0; i <= 21; i++) {
				data[i * 3 + 3] = (byte) ((data[i * 3 + 3]) ^ 0x70);
				data[i * 3 + 4] = (byte) ((data[i * 3 + 4]) ^ 0x4f);
				data[i * 3 + 5] = (byte) ((data[i * 3 + 5]) ^ 0x93);
			}
			
			byte[] freeText12;
			freeText12 = new byte[20];
			// After unmasking, type bytes 0x40 to 0x43 are expected every 12 bytes (3, 15, 27,
			// 39), each followed by 5 text bytes that fill freeText12 at 0, 5, 10 and 15.
			if ((((data[3]) & 0xFF) == 0x40 )&& (((data[15]) & 0xFF) == 0x41)&& (((data[27]) & 0xFF) == 0x42)&& (((data[39]) & 0xFF) == 0x43)) {
				
				System.arraycopy(data, 4, freeText12,0, 5);
				System.arraycopy(data, 16, freeText12,5, 5);
				System.arraycopy(data, 28, freeText12,10, 5);
				System.arraycopy(data, 40, freeText12,15, 5);
				try {
					Log.d("slowdatafreeform4", "KOMT: " +new String(freeText12, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}					
			
		}

		private void decrypt_GPS(byte[] data) {
			int i;
			for (i = 0; i <= 21; i++) {
				data[i * 3 + 3] = (byte) ((data[i * 3 + 3]) ^ 0x70);
				data[i * 3 + 4] = (byte) ((data[i * 3 + 4]) ^ 0x4f);
				data[i * 3 + 5] = (byte) ((data[i * 3 + 5]) ^ 0x93);
			}
			// j runs 4, 10, … 58, so the loop copies 10 blocks of five bytes (50 bytes) into
			// header_output and reads up to index 62.
			int j = 4;
			int k = 0;
			do {
				
				header_output[k] = data[j];
				k++;
				j++;
				header_output[k] = data[j];
				k++;
				j++;
				header_output[k] = data[j];
				k++;
				j++;
				header_output[k] = data[j];
				k++;
				j++;
				header_output[k] = data[j];
				k++;
				j++;
				// skip the leading byte of the next 6-byte block
				j++;
				
				
			} while (j < 63);
		    Log.d("joj", new String(header_output));
			Log.d("jo", new String(data));
			
		}

		private void decrypt_header(byte[] data) {
			int i;
			// Unmasks 21 triples, indices 3 to 65, in place and leaves the result in the caller's
			// buffer.
			for (i = 0; i <= 20; i++) {
				data[i * 3 + 3] = (byte) ((data[i * 3 + 3]) ^ 0x70);
				data[i * 3 + 4] = (byte) ((data[i * 3 + 4]) ^ 0x4f);
				data[i * 3 + 5] = (byte) ((data[i * 3 + 5]) ^ 0x93);
			}
				
			
		}

		private void decrypt_headerText(byte[] data) {
			int i;
			// Unmasks 8 triples, indices 3 to 26, in place.
			for (i = 0; i <= 7; i++) {
				data[i * 3 + 3] = (byte) ((data[i * 3 + 3]) ^ 0x70);
				data[i * 3 + 4] = (byte) ((data[i * 3 + 4]) ^ 0x4f);
				data[i * 3 + 5] = (byte) ((data[i * 3 + 5]) ^ 0x93);
			}
			Log.d("rrrr",new String(data));	
		}
		
}
