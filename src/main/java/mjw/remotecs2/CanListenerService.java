/*
 * Keeps a TCP link to a central station on port 15731 and turns the 13-byte frames it receives
 * into Messages for bound clients. Clients bind through onBind, register a reply Messenger with
 * code 1, and start or stop the link with codes 5 and 6. connect runs the reader loop on a new
 * thread, which dispatches each frame by its second byte, updates the shared MainActivity maps and
 * broadcasts the results. Multi-frame transfers are collected in receivedData and inflated by
 * parseCompressedState, which applies accessory, locomotive or track records and then signals
 * clients.
 */
package mjw.remotecs2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

import unnamed.ScreenUtils;

public class CanListenerService extends Service
{
    /**
     * Holds reply Messengers of registered clients, guarded by the service's lock; dead ones are
     * dropped while broadcasting.
     */
    ArrayList clients = new ArrayList();
    /**
     * Handed out by onBind. Its handler runs on the looper of the thread that created the service,
     * so register, unregister, connect and disconnect requests are handled one at a time.
     */
    final Messenger messenger = new Messenger(new ClientMessageHandler());
 
    /**
     * Static so that isRunning and isConnected can be read without a reference to the service.
     */
    private static boolean running = false;
	private static boolean connected = false;
    private SharedPreferences prefs = null;

    /**
     * Last stop/run state taken from frames whose byte 9 is 0 or 1; all three broadcast methods
     * copy it into their bundles.
     */
    private boolean systemStopped = false;
    
    /**
     * The current link. connect replaces it, and each reader thread keeps looping only while this
     * still points at its own socket.
     */
    private Socket socket = null;
	
	@Override
	public void onCreate()
	{
		running = true;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(CanListenerService.this);
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		running = false;
		disconnect();
		super.onDestroy();
	}

	// When we start the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service and hand back the last intent if the process is
        // killed; connecting happens only on client code 5, not here.
        return START_REDELIVER_INTENT;
    }
    
	/**
	 * Returns the next whole 13-byte frame, waiting for its parts when it arrives split; a closed
	 * link or a read error is thrown on to the reader loop.
	 */
	public byte[] readCanFrame() throws IOException {
		byte[] buf = new byte[13];
		try {
			InputStream tcpIn = socket.getInputStream();
	        // A new DataInputStream per call loses no bytes, because it reads straight from the
	        // socket stream without buffering. readFully blocks until all 13 bytes arrive, or
	        // throws EOFException if the stream ends first.
	        DataInputStream dataInput = new DataInputStream(tcpIn);
	        dataInput.readFully(buf, 0, buf.length);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return buf;
	}


    
    private void sendAccessoryStatus(long artId, byte status) {
        // Only ids present in routesById, keyed by the decimal string, are forwarded, with code
        // 6553.
        if(MainActivity.routesById.containsKey(String.valueOf(artId)) ){
            broadcastValue(String.valueOf(artId), ScreenUtils.toUnsignedInt(status), 6553);
        }
    }
    
    /**
     * Maps a decoder id to an accessory and sets its outputs from stellung. An id missing from
     * magnetIndexByName is taken as the second address of the id before it. For example, with
     * artId 7 absent and 6 present, artNumber becomes 6 and applyToNext is set, so the type
     * branches below pick the output for the second address. The accessory itself is looked up in
     * magnetArticlesByIndex by the string form of the index stored for artNumber.
     */
    private void applyAccessoryCommand(long artId, byte stellung, boolean isMagnetSignal){
        
        HashMap artArtikelById = MainActivity.magnetIndexByName;
        String artIdText = Long.toString(artId);
        
        int artNumber = Integer.parseInt(artIdText);
        
        boolean applyToNext = false;
        
        if(!artArtikelById.containsKey(artNumber)){
            //Uneven
            applyToNext = true;
            artNumber -= 1;
        }
        
        Accessory artikel = null;
        boolean doppelAusgang = false;
        
        if(artArtikelById.containsKey(artNumber) && 
           MainActivity.magnetArticlesByIndex.get(String.valueOf(artArtikelById.get(artNumber)))!=null)
        {
            artikel = MainActivity.magnetArticlesByIndex.get(String.valueOf(artArtikelById.get(artNumber)));
        }
        
        // A decoupling track or plain signal output may belong to a HP012 signal at the previous index
        if(artikel!=null && (  artikel.getType().startsWith("entkupplungsgleis") || artikel.getType().endsWith("std_rot") || artikel.getType().endsWith("std_gruen"))){
            int prevId = artNumber - 1;
            if(artArtikelById.containsKey(prevId)&& 
                    MainActivity.magnetArticlesByIndex.get(String.valueOf(artArtikelById.get(prevId)))!=null){
                Accessory tmpArtikel = MainActivity.magnetArticlesByIndex.get(String.valueOf(artArtikelById.get(prevId)));
                if(tmpArtikel!=null && tmpArtikel.getType().endsWith("HP012")){
                    // Only stellung 1 moves the command onto the HP012 signal at the previous
                    // index as its second address; other values stay with the current accessory.
                    if(ScreenUtils.toUnsignedInt(stellung)==1){
                        artNumber -= 1;
                        artikel = MainActivity.magnetArticlesByIndex.get(String.valueOf(artArtikelById.get(artNumber)));
                        applyToNext = true;
                    }
                }
            }
        }
        
        
        // Each type branch picks an output from stellung and applyToNext. For example, a
        // dreiwegweiche gets 1 for stellung 0 on its own address, 2 for stellung 0 on the next
        // address, and 0 for any other value.
        if(artikel!=null){
            
            if(artikel.getType().startsWith("dreiwegweiche") ){
                if(ScreenUtils.toUnsignedInt(stellung) == 0){
                    if(applyToNext)
                        artikel.setOutputs(2);
                    else
                        artikel.setOutputs(1);
                } 
                
                else {
                    artikel.setOutputs(0);
                }
            }else if(artikel.getType().startsWith("k84_doppelausgang")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1)
                    if(applyToNext)
                        artikel.setOutputs(0);
                    else
                        artikel.setOutputs(2);
                else
                    artikel.setOutputs(1);
            
            }else if(artikel.getType().startsWith("urc_lichtsignal_HP012_SH01")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext)
                        artikel.setOutputs(2);
                    else
                        artikel.setOutputs(1);
                }else{
                    if(applyToNext)
                        artikel.setOutputs(3);
                    else
                        artikel.setOutputs(0);
                }
            }else if(artikel.getType().startsWith("urc_lichtsignal_HP012")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                        if(applyToNext)
                            artikel.setOutputs(2);
                        else
                            artikel.setOutputs(1);
                } else{
                    artikel.setOutputs(0);
                }
            }else if((artikel.getType().startsWith("lichtsignal_HP012")||artikel.getType().startsWith("formsignal_HP012")) && !artikel.getType().contains("_SH01")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext)
                        artikel.setOutputs(1);
                    else
                        artikel.setOutputs(2);
                } else{
                    artikel.setOutputs(0);
                }
            }else if(artikel.getType().startsWith("profi_formsignal_HP012") && !artikel.getType().contains("_SH01")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext)
                        artikel.setOutputs(1);
                    else
                        artikel.setOutputs(2);
                } else{
                    artikel.setOutputs(0);
                }
            }else if (artikel.getType().startsWith("lichtsignal_HP012_SH01")||artikel.getType().startsWith("formsignal_HP012_SH01")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext)
                        artikel.setOutputs(2);
                    else
                        artikel.setOutputs(1);
                } else {
                    if(applyToNext)
                        artikel.setOutputs(3);
                    else
                        artikel.setOutputs(0);
                }
            }else if(artikel.getType().startsWith("profi_formsignal_HP012_SH01")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext)
                        artikel.setOutputs(2);
                    else
                        artikel.setOutputs(1);
                } else {
                    if(applyToNext)
                        artikel.setOutputs(3);
                    else
                        artikel.setOutputs(0);
                }
            }else if(artikel.getType().startsWith("dkw_2antriebe")){
                if(ScreenUtils.toUnsignedInt(stellung) == 1) {
                    if(applyToNext) {
                        artikel.setOutputs(0);
                    }else{
                        artikel.setOutputs(3);
                    }
                    
                }
                else{
                    if(applyToNext) {
                        artikel.setOutputs(2);
                    }else{
                        artikel.setOutputs(1);
                    }
                }
            }
            
            // Transfer tables and turntables are not switched here
            else if(artikel.getType().startsWith("schiebebuehne")){
                doppelAusgang = true;
            }else if(artikel.getType().startsWith("drehscheibe_alt")){
                doppelAusgang = true;
            }else{
                // Unlisted types take stellung directly as their output, but only on their own
                // address. A command for the second address changes nothing here, yet it is still
                // broadcast below.
                if(!applyToNext){
                    artikel.setOutputs(ScreenUtils.toUnsignedInt(stellung));
                }
            }
                
            // Transfer tables and turntables are reported under the raw id with code 6552;
            // everything else is reported under the mapped index with code 6551.
            if(doppelAusgang){
               broadcastValue(artIdText, ScreenUtils.toUnsignedInt(stellung), 6552); 
            }else{
                broadcastValue(String.valueOf(artArtikelById.get(artNumber)), ScreenUtils.toUnsignedInt(stellung), 6551);
            }
            
            // Frame commands (isMagnetSignal true) each send an extra 8193. Records from
            // parseCompressedState pass false, because that method sends 8193 once at the end.
            if(isMagnetSignal)
                broadcastValue("", 0, 8193);
        }
    }
    
    /**
     * Sends one Message per registered client, each with its own Bundle; callers in this class
     * pass -1 for fields the frame does not carry.
     */
    private synchronized void broadcastLocoState(String strKey, int velocity, int direction, int funcIdx, int funcValue, int mesg){
        // Walks from the end, so removing a dead client at i does not shift entries that have not
        // been visited yet.
        for (int i = clients.size() - 1; i >= 0; i--) {
	        try {
	    		Bundle b = new Bundle();
	       		b.putString("key", strKey);
	       		b.putInt("speed", velocity);
	       		b.putInt("direction", direction);
	       		b.putInt("funcindex", funcIdx);
	       		b.putInt("funcvalue", funcValue);
	       		b.putBoolean("systemStopped", systemStopped);
	            Message msg = Message.obtain(null, mesg);
	            msg.setData(b);
	            ((Messenger) clients.get(i)).send(msg);
	
	        } catch (RemoteException e) {
	            // The client is dead.  Remove it from the list.
	            clients.remove(i);
	        }
        }
    }

	/**
	 * Uses the same backward walk to send a key and one integer; the key is empty for pure
	 * notifications such as the end-of-parse codes.
	 */
	private synchronized void broadcastValue(String strKey, int value, int mesg){
		for (int i = clients.size() - 1; i >= 0; i--) {
            try {
        		Bundle b = new Bundle();
           		b.putString("key", strKey);
           		b.putInt("value", value);
           		b.putBoolean("systemStopped", systemStopped);
                Message msg = Message.obtain(null, mesg);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list.
                clients.remove(i);
            }
        }
	}

	
	/**
	 * Model time from the last frame with byte 1 equal to 0 and byte 9 equal to 0x20; it goes out
	 * with every connection-state broadcast.
	 */
	int mzHour=0;
	int mzMinute=0;
	int mzFactor=0;
	
	/**
	 * Used for link up, link down and stop/run/time updates. It holds the service lock while
	 * sending, so a slow client delays the reader thread.
	 */
	private synchronized void broadcastConnectionState(String srvIp, String msg, int mesg) {
		for (int i = clients.size() - 1; i >= 0; i--) {
            try {
        		Bundle b = new Bundle();
           		b.putString("srvIP", srvIp);
           		b.putString("uid", msg);
           		b.putBoolean("systemStopped", systemStopped);
           		// model time
                b.putInt("mzHour", mzHour);
                b.putInt("mzMinute", mzMinute);
                b.putInt("mzFactor", mzFactor);
        		
                Message msgS = Message.obtain(null, mesg);
                msgS.setData(b);
                ((Messenger) clients.get(i)).send(msgS);

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list.
                clients.remove(i);
            }
        }
	}
	
    /**
     * The finished transfer handed to parseCompressedState; its first four bytes are skipped
     * before inflating.
     */
    byte[] buffer = null;
    
    /**
     * Bytes added since the last start frame; it never exceeds expectedLength.
     */
    int receivedCount = 0;
    
    /**
     * Null when no transfer is in progress, so data frames that arrive without a valid start frame
     * are ignored.
     */
    private ByteArrayOutputStream receivedData = null;
    
    private int expectedLength = 0;
    
    /**
     * Needs a buffer of at least four bytes, which the reader loop ensures by only starting
     * transfers of length 4 or more. The first text line picks one section, and every later line
     * is either a record header or a field. A record is applied when the next header arrives, and
     * the last one after the loop ends.
     */
    private void parseCompressedState() {
		
		int baLen = buffer.length - 4;

		byte[] byteCtrl = new byte[baLen];
		
		// the compressed data starts after the first four bytes
		for(int i=0; i<byteCtrl.length; i++)
			byteCtrl[i] = buffer[i+4];
		
		 ByteArrayInputStream input = new ByteArrayInputStream(byteCtrl);
		 InflaterInputStream inf = new InflaterInputStream(input);
		 BufferedReader reader = new BufferedReader(new InputStreamReader(inf));
		 
        try {
			String line = reader.readLine();
			
			boolean parse=false;
			boolean artikel=false;
			boolean lokomotive=false;
			boolean trackstatus=false;

			// An empty stream gives a null line and an unknown first line matches nothing; either
			// way parse stays false and nothing is applied or broadcast.
			if(line!=null) {
				if(line.contains("magnetartikel") || line.contains("magstatus")){
					parse=true;
					artikel = true;
				}else if(line.contains("lokomotive") || line.contains("lokstatus")){
					parse=true;
					lokomotive=true;
				}else if(line.contains("gleisbild")){
					parse=true;
					trackstatus=true;
				}
			}
			
			if(parse){
				long artId=-1;
				int stellung=0;
				String line2;
				
				String decId = "";
				int speed=-1;
				
				String elId = "";
				int elState=0;
				
				
				while((line2=reader.readLine())!=null){
					if(artikel){
						// A header line closes the previous record. artId starts at -1, so the
						// first header applies nothing.
						if(line2.compareTo("artikel")==0){
							if(artId>0){
								applyAccessoryCommand(artId, (byte)stellung, false);
								artId=-1;
								stellung=0;
							}
						}
						else
						if(line2.startsWith(" .id")){
							// The key has four characters, so substring(5) skips one more
							// character before the number. A value that is not a number throws
							// NumberFormatException, which reaches the reader loop's catch.
							artId=Integer.parseInt(line2.substring(5));
						}
						else if(line2.startsWith(" .stellung")){
							stellung=Integer.parseInt(line2.substring(11));
						}
					}else if(lokomotive){
						if(line2.compareTo("lokomotive")==0){
							if(decId.length()>0){
								if(MainActivity.locosById.containsKey(decId)){
									Decoder loc = MainActivity.locosById.get(decId);
									if(loc!=null)
										loc.setSpeed(speed);
								}
								decId="";
								speed=-1;
							}
						}
						else if(line2.startsWith(" .name")){
							// The name value, taken after seven characters, is the key into
							// locosById.
							decId=line2.substring(7);
						}
						else if(line2.startsWith(" .richtung")){
							// the direction is parsed but not used
							Integer.parseInt(line2.substring(11));
						}
						else if(line2.startsWith(" .velocity")){
							speed = Integer.parseInt(line2.substring(11));
						}
					}else if(trackstatus){
						if(line2.compareTo("element")==0){
							if(elId.length()>0){
								// Track records only take effect when proVersion is set, but the
								// fields are cleared either way.
								if(MainActivity.proVersion){
									if(MainActivity.s88ElementIds.contains(elId)){
										TrackPiece el = MainActivity.trackElementsById.get(elId);
										if(el!=null){
											// The S88 state is the inverse of zustand: any
											// positive value sets 0, and zero or a negative value
											// sets 1.
											if(elState>0)
												el.setS88State(0);
											else
												el.setS88State(1);
										}
									}else if(MainActivity.routeElementIds.contains(elId)){
										TrackPiece el = MainActivity.trackElementsById.get(elId);
										if(el!=null){
											el.applyState(elState);
										}
									}
								}
								elId="";
								elState=0;
							}
						}
						else if(line2.startsWith(" .id")){
								elId=line2.substring(5);
						}
						else if(line2.startsWith(" .zustand")){
								elState = Integer.parseInt(line2.substring(10));
						}
						
					}
				}
				
				// Applies the last record of each kind, which has no following header to close it.
				if(artId>0)
					applyAccessoryCommand(artId, (byte)stellung, false);
				if(decId.length()>0){
					if(MainActivity.locosById.containsKey(decId)){
						Decoder loc = MainActivity.locosById.get(decId);
						if(loc!=null)
							loc.setSpeed(speed);
					}
				}
				if(elId.length()>0 && MainActivity.proVersion && MainActivity.trackElementsById.get(elId)!=null){
					TrackPiece el = MainActivity.trackElementsById.get(elId);
					if(MainActivity.s88ElementIds.contains(elId))
						el.setS88State(elState>0 ? 0 : 1);
					else if(MainActivity.routeElementIds.contains(elId))
						el.applyState(elState);
				}
				// Tells clients that parsing finished, with codes chosen by the section.
				if(artikel){
					broadcastValue("", 0, 8193);
					broadcastValue("", 0, 8195);
				}else if(trackstatus){
					broadcastValue("", 0, 8193);
					broadcastValue("", 0, 8196);
				}else if(lokomotive){
					broadcastValue("", 0, 8194);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Starts a new reader thread on each call. The address comes from the cs2_ip preference.
	 * "Demo", the default, skips connecting silently. An empty string also skips connecting, but
	 * reports code 6548 to clients.
	 */
	private void connect() {
		new Thread(new Runnable() {
			
		 public void run() {
			 Socket link = null;
			 try {
				String cs2Ip = prefs.getString("cs2_ip", "Demo");
				 
				boolean isDemo = (cs2Ip.compareTo("Demo")==0);
			   	
				if(cs2Ip.length() > 0 && !isDemo){
					
				 // The flag is raised before the attempt and lowered by any failure, including the
				 // 2000 ms connect timeout.
				 connected = true;
					
					try
					{
						// A link still open from an earlier connect is closed; its reader then
						// ends without touching the new one.
						Socket previous = socket;
						socket = link = new Socket();
						if(previous != null)
							previous.close();
						InetAddress inetAdrs = InetAddress.getByName(cs2Ip);
						socket.connect(new InetSocketAddress(inetAdrs, 15731), 2000);

					}
					catch (SocketTimeoutException e1)
					{
				     connected=false;
				      
				    } catch (Exception ex){
						connected=false;
					}
					
				} else {
					connected=false;
				}
				
				if(connected==true) {
                   	// With no registered clients the link is dropped: connected becomes false, the
                   	// loop is skipped and the socket is closed below.
                   	if(clients.size() > 0)
	                    broadcastConnectionState(cs2Ip, "", 6550);
                   	else
                   		connected=false;
				}

				if(connected==false && !isDemo){
					if(clients.size() > 0)
						broadcastConnectionState(cs2Ip, "", 6548);
					}
				
	        	// Loops until disconnect clears the flag or a newer connect replaces the socket; the
	        	// socket is closed only after the loop exits.
	        	while(connected==true && link==socket) {

		     	      byte[] buf = readCanFrame();
		     	      boolean locUpdate=true;
		     	      // These frames skip locomotive handling and go on to the type checks below;
		     	      // 0x42 frames only feed the transfer assembly.
		     	      if(buf[1]==0x16 || buf[1]==0x60 || buf[1]==0x61 || buf[1]==0x22 || buf[1]==0x23 || buf[1]==0x41){
		     	    	locUpdate=false;
		     	      }else if(buf[1]==0x42) {
		     	    	 // Byte 4 equal to 0x06 starts a transfer, with bytes 5 to 8 giving its
		     	    	 // length. A length outside 4 to Integer.MAX_VALUE leaves receivedData
		     	    	 // null, so the following data frames are dropped.
		     	    	 if(buf[4]==0x06){
		     	    		byte[] dat = new byte[]{buf[5], buf[6], buf[7], buf[8]};
		     	    		receivedCount=0;
		     	    		buffer = null;
		     	    		long length = ScreenUtils.bytesToLong(dat);
		     	    		if(length >= 4 && length <= Integer.MAX_VALUE){
		     	    			expectedLength = (int)length;
		     	    			receivedData = new ByteArrayOutputStream();
		     	    		} else {
		     	    			expectedLength = 0;
		     	    			receivedData = null;
		     	    		}
		     	    	 } else if(buf[4]==0x08){
		     	    		 if(receivedData != null){
		     	    			 // Each data frame adds its eight bytes from index 5 until
		     	    			 // expectedLength is reached. For a length of 20, three frames add
		     	    			 // 8, 8 and 4 bytes; the last four bytes of the third frame are
		     	    			 // discarded and parsing starts.
		     	    			 for(int i=0; i<8; i++){
		     	    				 if(receivedCount<expectedLength){
		     	    					 receivedData.write(buf[i+5]);
		     	    					 receivedCount++;
		     	    				 } 
		     	    			 }
		     	    			 
		     	    			if(receivedCount >= expectedLength){
		     	    				buffer = receivedData.toByteArray();
		     	    				receivedData = null;
		     	    				parseCompressedState();
		     	    			}
		     	    		 }
		     	    	 }
		     	    	 
		     	    	 locUpdate=false;
		     	      }
		     	      
		     	      byte[] dec = new byte[]{buf[5], buf[6], buf[7], buf[8]};
		     	      
		     	      // Messages for known locomotives
		     	      if(locUpdate && MainActivity.locosByAddress.containsKey(ScreenUtils.bytesToString(dec))) {
		     	    	  // Operation Soll
			     	      if(buf[1]==9) {		   
			     	    	  int velocity = ScreenUtils.bytesToInt(new byte[]{buf[9], buf[10]});
				     	      // Speeds of 1001 and above are not forwarded.
				     	      if(velocity < 1001){
				     	    	  broadcastLocoState(ScreenUtils.bytesToString(dec), velocity, -1, -1,-1, 8198);
				     	      }
			     	      }
			     	      
			     	     if(buf[1]==11) {		   
			     	    	  int direction = ScreenUtils.toUnsignedInt(buf[9]);
				     	      broadcastLocoState(ScreenUtils.bytesToString(dec), -1, direction, -1,-1, 8198);
			     	     }
			     	      
			     	     if(buf[1]==13) {		   
			     	    	  int funcIndex = ScreenUtils.toUnsignedInt(buf[9]);
			     	    	  int funcValue = ScreenUtils.toUnsignedInt(buf[10]);
				     	      broadcastLocoState(ScreenUtils.bytesToString(dec), -1, -1, funcIndex,funcValue, 8198);
			     	     }
			     	      
			     		  if(buf[1]==1){
			            	  // Byte 9 equal to 3 reports speed 0 for this locomotive. Values 0
			            	  // and 1 set the global stop/run flag and report it with code 6544.
			            	  if(buf[9]==3) {//stop
			     	    		  broadcastLocoState(ScreenUtils.bytesToString(dec), 0, -1, -1,-1, 8198);
			            	  }if(buf[9]==0){//stop systemStop
			            		  systemStopped = true;
		                    	  broadcastConnectionState(cs2Ip, "", 6544);
		
			            	  }if(buf[9]==1){//stop systemRun
			            		  systemStopped = false;
		                    	  broadcastConnectionState(cs2Ip, "", 6544);
			            	  }
			     		  }
			     		  // A frame for a known address ends here, so the checks below only see
			     		  // frames for other addresses or of the excluded types.
			     		  continue;
		     	      }
		     	      
		     	     //artikel
		               if(buf[1]==0x23 && MainActivity.proVersion) {
		            	  // The key is built from bytes 7 and 8 alone, zero-padded to four bytes;
		            	  // it is sent only when proVersion is set.
		            	  broadcastValue( String.valueOf(ScreenUtils.bytesToLong(new byte[]{0,0,buf[7],buf[8]})), ScreenUtils.toUnsignedInt(buf[9]), 8192);
		              }
		            	  
		            //artikel
		               if(buf[1]==0x22 && MainActivity.proVersion) {
		            	  broadcastValue( String.valueOf(ScreenUtils.bytesToLong(new byte[]{0,0,buf[7],buf[8]})), ScreenUtils.toUnsignedInt(buf[9]), 8192);
		              }
		              
		              if(buf[1]==0x61){
	     		        	sendAccessoryStatus(ScreenUtils.bytesToLong(dec), buf[9]);
		              }
		              
		            // 0x30 frames trigger RemoteSender.sendPing; 0x3A frames trigger
		            // RemoteSender.sendDiscovery only when bytes 5 to 8 are the characters R, C,
		            // S, 2.
		            if(buf[1]==0x30){
		            	RemoteSender.sendPing();
		            }
		            
		            if(buf[1]==0x3A){
		            	if(buf[5]=='R' && buf[6]=='C' && buf[7]=='S' && buf[8]=='2')
		            		RemoteSender.sendDiscovery();
		            }
		            
		            // Magnet
					if(buf[1]==0x17){ 					

		     	    	  long decId = ScreenUtils.bytesToLong(dec);
		     	    	  
		     	    	  // Shifts the address to an id starting at 1: 14336 and 12288 both become
		     	    	  // 1, and 14340 becomes 5. The result then goes through the same lookup
		     	    	  // as parsed records.
		     	    	  if(decId>=14336)
		     	    		  decId-=14336-1;
		     	    	  else
		     	    		  decId-=12288-1;
		     	    	  
		     	    	  applyAccessoryCommand(decId, buf[9], true);
					}
		     	      
		     	   if(buf[1]==0 && buf[9]==0x20){  		
		     		   		// Stores model time and sends it to clients with code 6544.
		     		   		mzHour = ScreenUtils.toUnsignedInt(buf[10]);
		     		   		mzMinute = ScreenUtils.toUnsignedInt(buf[11]);
		     		   		mzFactor = ScreenUtils.toUnsignedInt(buf[12]);
	                    	  broadcastConnectionState(cs2Ip, "", 6544);
		     	   }
		     	      
		     	      // Handles stop/run for frames that the locomotive branch above did not
		     	      // consume.
		     	      if(buf[1]==1){
	     	    	  if(buf[9]==0){//stop systemStop
	     	    		  systemStopped = true;
                    	  broadcastConnectionState(cs2Ip, "", 6544);

	     	    	  }if(buf[9]==1){//stop systemRun
	     	    		  systemStopped = false;
                    	  broadcastConnectionState(cs2Ip, "", 6544);
	     	    	  } 
		     	      }
		     	      
	            	}
	        	// Reached when disconnect cleared the flag or there were no clients. A replaced
	        	// link leaves connected true, and the newer connect call closes it instead.
	        	if(connected==false) 
	        		if(link!=null)
	        			link.close();
	        	
	        	}catch(Exception e) {
			        Log.e("RemoteCS2", "S: Error", e);
			       try {
			    	   if(link!=null)
			    		   link.close();
			       } catch(IOException e2) {
			       }
			       // Only a thread that still owns the current link clears connected and reports
			       // code 6548, with an empty address.
			       if(link==socket) {
			       connected=false;
		        		if(clients.size() > 0)
		            		broadcastConnectionState("", "", 6548);
			       }
			      }
			 }
		   }).start();
	}

	    class ClientMessageHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	                switch (msg.what) {
					case 1: // register client
						// Registration and removal take the service lock, so they cannot
						// interleave with a broadcast's backward walk over clients.
						synchronized (CanListenerService.this) { clients.add(msg.replyTo); }
		                break;
	                case 2: // unregister client
	                        synchronized (CanListenerService.this) { clients.remove(msg.replyTo); }
	                        break;
	                // Each code 5 starts another reader thread; an older one stops once it sees
	                // its socket replaced.
	                case 5:
	    				connect();
	                        break;
	                case 6:
	    				disconnect();
	                    break;
	                default:
	                        super.handleMessage(msg);
	                }
	        }
	    }
	 
	    public static boolean isRunning()
	    {
	    	return running;
	    }

		public static boolean isConnected() {
			return connected;
		}
		
	    @Override
	    public IBinder onBind(Intent intent) {
	        return messenger.getBinder();
	    }

		/**
		 * Only clears the flag. The reader thread notices after its blocking read returns a frame
		 * or fails, and closes the socket then.
		 */
		public void disconnect() {
			connected = false;
		}


}
