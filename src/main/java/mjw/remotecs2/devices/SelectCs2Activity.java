/*
 * Lets the user pick a CS2 station from a list that holds a demo entry, the saved station, an "add
 * new" placeholder and stations found on the network. While Wi-Fi is connected, a thread listens
 * for UDP datagrams on port 15730 and probes each new sender over HTTP for /config/prefs.cs2 to
 * read its serial number. Worker threads and a 20-second timer report to the main-thread handler
 * through numeric message codes. Choosing a station first tests a TCP connection to port 15731,
 * then stores the address and serial in shared preferences and returns them in the result intent.
 * onResume starts discovery and onPause stops it.
 */
package mjw.remotecs2.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import mjw.remotecs2.MainActivity;
import mjw.remotecs2.R;

import unnamed.DeviceItem;
import unnamed.ScreenUtils;

public final class SelectCs2Activity extends Activity {
    /**
     * Static flag read by the discovery loop; onResume and the discovery thread set it, and
     * onPause clears it.
     */
    private static boolean listening;
    /**
     * Acquired in onResume only when Wi-Fi is connected, and released in onPause if held.
     */
    WifiManager.MulticastLock multicastLock = null;
    boolean wifiAvailable = false;
    /**
     * Host addresses already listed or probed. The saved station, the discovery loop and the
     * manual-entry thread all add to it, so each host is probed and listed at most once.
     */
    ArrayList seenAddresses = new ArrayList();
    /**
     * The local address text, set in onResume and shown in the timeout messages. It stays
     * "<unknown>" if the lookup throws.
     */
    String lastHost = "<unknown>";
    /**
     * Filled from the clicked row and sent back by message 8193 in the result intent.
     */
    String selectedIp = "";
    String selectedSerial = "";
    /**
     * Preferences as read in onCreate. Choosing the same address and serial again finishes without
     * rewriting preferences.
     */
    String savedIp = "";
    String savedSerial = "";
    ListView listView = null;
    TextView titleView = null;
    TextView descView = null;
    ProgressBar progressBar = null;
    DeviceAdapter adapter = null;
    List devices;
    boolean busy = false;
    /**
     * Created by the discovery thread when null, and closed and cleared by onPause.
     */
    DatagramSocket socket = null;
    private Timer timeoutTimer = null;
    final String ipRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
               "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
               "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
               "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Created on the main thread, so its messages arrive there and may touch views. Each message
     * first cancels the timeout. Codes: 8192 adds a found station, 8193 returns the selection,
     * 8194 reports a single unreachable host, 8195 the search timeout, 8196 opens the manual-entry
     * dialog, 8197 an invalid address, and 8198 a busy UDP port.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            cancelTimeout();
            switch (message.what) {
                // Sent by the 20-second timer when the search found nothing.
                case 8195:
                    showError(getString(R.string.text_cs2_noconnection), getString(R.string.text_timeout_with_wifi_0) + getString(R.string.text_timeout_with_wifi_1) + " " + lastHost + " " + getString(R.string.text_timeout_with_wifi_2));
                    break;
                // Sent when a chosen station refuses the TCP test or a manually entered host
                // returns no prefs file.
                case 8194:
                    showError(getString(R.string.text_cs2_noconnection), getString(R.string.text_timeout_with_wifi_0_single) + getString(R.string.text_timeout_with_wifi_1) + " " + lastHost + " " + getString(R.string.text_timeout_with_wifi_2));
                    break;
                // Skipped while the activity is finishing, so no dialog is opened for a closing
                // window.
                case 8196:
                    if (!isFinishing()) {
                        cancelTimeout();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SelectCs2Activity.this);
                        builder.setTitle(SelectCs2Activity.this.getString(R.string.text_add_new_cs2));
                        builder.setMessage(SelectCs2Activity.this.getString(R.string.text_add_new_cs2_note));
                        final EditText input = new EditText(SelectCs2Activity.this);
                        input.setText("");
                        String s = ScreenUtils.getLocalIp(SelectCs2Activity.this);
                        // prefill with the network prefix of the local address
                        input.append(s.substring(0, s.lastIndexOf(".", s.length()) + 1));
                        builder.setView(input);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // The text is read on the main thread, and the check and HTTP
                                // fetch run on a new thread.
                                final String enteredIp = input.getText().toString();
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A malformed address leads to 8197. An address already in
                                        // seenAddresses ends without any message. A non-empty
                                        // reply leads to 8192, and an empty one to 8194.
                                        if (Pattern.compile(SelectCs2Activity.this.ipRegex).matcher(enteredIp).matches()) {
                                            String SerialNumber = "Unknown";
                                            if (!SelectCs2Activity.this.seenAddresses.contains(enteredIp)) {
                                                String str = ScreenUtils.fetchUrl("http://" + enteredIp + "/config/prefs.cs2");
                                                if (str.length() > 0) {
                                                    // The address is recorded only after a non-empty
                                                    // reply, so a failed manual attempt can be tried
                                                    // again.
                                                    SelectCs2Activity.this.seenAddresses.add(enteredIp);
                                                    try {
                                                        boolean found = false;
                                                        BufferedReader br = new BufferedReader(new StringReader(str));
                                                        // Looks for the exact line " ..key=SerNum" and takes
                                                        // the line after it minus its first nine characters.
                                                        // If that line is shorter than nine characters, the
                                                        // exception is swallowed and the serial stays
                                                        // "Unknown".
                                                        while (true) {
                                                            String line = br.readLine();
                                                            if (line == null) {
                                                                break;
                                                            }
                                                            if (found) {
                                                                SerialNumber = line.substring(9);
                                                                break;
                                                            } else if (line.compareTo(" ..key=SerNum") == 0) {
                                                                found = true;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    Message message = new Message();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ip", enteredIp);
                                                    bundle.putString("sn", SerialNumber);
                                                    message.setData(bundle);
                                                    message.what = 8192;
                                                    SelectCs2Activity.this.handler.sendMessage(message);
                                                    return;
                                                }
                                                Message message = new Message();
                                                message.setData(new Bundle());
                                                message.what = 8194;
                                                SelectCs2Activity.this.handler.sendMessage(message);
                                                return;
                                            }
                                            return;
                                        }
                                        Message message = new Message();
                                        message.setData(new Bundle());
                                        message.what = 8197;
                                        SelectCs2Activity.this.handler.sendMessage(message);
                                    }
                                })).start();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        builder.show();
                    }
                    break;
                case 8197:
                    showError("", getString(R.string.text_add_new_cs2_ip_not_valid));
                    break;
                case 8198:
                    showError("", getString(R.string.text_cs2_portinuse));
                    break;
                // Appends a discovered or manually added station as a normal (not in-use) row,
                // after any rows already in the list.
                case 8192:
                    Bundle data = message.getData();
                    if (data != null && data.getString("ip") != null && data.getString("sn") != null) {
                        devices.add(new DeviceItem("Märklin CS2", data.getString("sn"), data.getString("ip"), false));
                        adapter.setItems(devices);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Returns the selection with RESULT_OK; the DoJob extra is set to "SelectCS2".
                case 8193:
                    Intent intent = new Intent();
                    intent.putExtra("DoJob", "SelectCS2");
                    intent.putExtra("textCS2IP", selectedIp);
                    intent.putExtra("textCS2SN", selectedSerial);
                    // The intent carries the chosen address and serial number back to the caller.
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Adds at most one placeholder, because onResume calls this on every resume. Its address of
     * three spaces is what the click handler uses to recognise it.
     */
    private void addNewCs2Item() {
        for (Object item : devices) {
            if (((DeviceItem) item).addNew) {
                return;
            }
        }
        DeviceItem adder = new DeviceItem(getResources().getString(R.string.text_add_new_cs2), "", "   ", false);
        adder.addNew = true;
        adder.description = getResources().getString(R.string.text_add_new_cs2_desc);
        devices.add(adder);
        adapter.setItems(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Safe to call repeatedly; clearing the field makes later calls do nothing until startTimeout
     * runs again.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Binds a reusable, broadcast-enabled UDP socket to port 15730 on a new thread. If binding
     * fails, the socket is closed and 8198 reports the port as busy. Only the sender's address is
     * used from each received datagram.
     */
    private void startDiscovery() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramPacket packet;
                try {
                    try {
                        if (socket == null) {
                            // The socket is created unbound so that address reuse can be enabled
                            // before bind.
                            socket = new DatagramSocket(null);
                        }
                        socket.setReuseAddress(true);
                        socket.setBroadcast(true);
                        socket.bind(new InetSocketAddress(15730));
                        // A 13-byte buffer; longer datagrams are cut off, which does not matter
                        // because their content is never read.
                        packet = new DatagramPacket(new byte[13], 13);
                        listening = true;
                    } catch (SocketException e) {
                       cancelTimeout();
                       if (socket != null) {
                           if (socket.isConnected()) {
                               socket.disconnect();
                           }

                           if (!socket.isClosed()) {
                               socket.close();
                           }
                       }

                       Message msg = new Message();
                       msg.setData(new Bundle());
                       msg.what = 8198;
                       handler.sendMessage(msg);
                       return;
                    }

                    // The thread keeps the socket it bound, as onResume may put a new one in the field
                    // before this loop ends.
                    DatagramSocket socket = SelectCs2Activity.this.socket;
                    // Loops until onPause clears the flag and closes the socket; a receive error ends
                    // the loop. Each new sender address is probed once over HTTP and recorded even
                    // if the probe fails.
                    while (listening) {
                        try {
                            // Blocks until a datagram arrives. When onPause closes the socket,
                            // this throws and ends the loop.
                            socket.receive(packet);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            break;
                        }
                        final InetAddress address = packet.getAddress();
                        // The address is recorded before probing, so a host that fails the probe
                        // is never probed again.
                        if (!seenAddresses.contains(address.getHostAddress())) {
                            seenAddresses.add(address.getHostAddress());
                            String str = ScreenUtils.fetchUrl("http://" + address.getHostAddress() + "/config/prefs.cs2");
                            if (str.length() > 0) {
                                // Any new sender cancels the 20-second timer, whether its probe
                                // succeeds (here) or fails (else branch).
                                cancelTimeout();
                                String sn = "Unknown";
                                try {
                                    boolean found = false;
                                    BufferedReader br = new BufferedReader(new StringReader(str));

                                    while (true) {
                                        String line = br.readLine();
                                        if (line == null) {
                                            break;
                                        }

                                        if (found) {
                                            sn = line.substring(9);
                                            break;
                                        }

                                        if (line.compareTo(" ..key=SerNum") == 0) {
                                            found = true;
                                        }
                                    }
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }

                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("ip", address.getHostAddress());
                                bundle.putString("sn", sn);
                                message.setData(bundle);
                                message.what = 8192;
                                handler.sendMessage(message);
                            } else {
                                cancelTimeout();
                            }
                        }
                    }

                    // Closes the socket this thread bound; the isClosed check skips it if onPause
                    // already closed it.
                    if (socket != null) {
                        if (socket.isConnected()) {
                            socket.disconnect();
                        }

                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    }

                } catch (Exception e) {
                   // any other failure ends the discovery silently
                }
            }
        })).start();
    }

    /**
     * Hides the spinner and title and shows the text in the description view. The title argument
     * is not displayed.
     */
    private void showError(String title, String text) {
        progressBar.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        descView.setText(text);
    }

    /**
     * Posts 8195 after 20000 ms (20 s). The TimerTask runs on the timer's own thread and only
     * hands the message to the handler.
     */
    private void startTimeout() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 8195;
                handler.sendMessage(message);
            }
        }, 20000);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_cs2selection);
        progressBar = (ProgressBar) findViewById(R.id.waitCursor);
        listView = (ListView) findViewById(R.id.listView);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        descView = (TextView) findViewById(R.id.textViewDesc);
        descView.setText(getResources().getString(R.string.text_search_new_cs2_desc));
        if (MainActivity.hideStatusBar) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        devices = new ArrayList();
        devices.add(new DeviceItem("Märklin CS2 (DEMO)", "Demo", "Demo", false));
        String ip = prefs.getString("cs2_ip", "");
        String serial = prefs.getString("cs2_sn", "");
        savedIp = ip;
        savedSerial = serial;
        if (ip.length() <= 0 || serial.length() <= 0) {
            startTimeout();
        } else if (ip.compareTo("Demo") != 0) {
            seenAddresses.add(ip);
            StringBuilder sb = new StringBuilder();
            sb.append("Märklin CS2 (");
            sb.append(getResources().getString(R.string.select_cs2_in_use));
            sb.append(")");
            devices.add(new DeviceItem(sb.toString(), serial, ip, true));
        } else {
            startTimeout();
        }
        // The list is handed over before setAdapter because the adapter's getCount reads it.
        adapter = new DeviceAdapter(this, R.layout.selectcs2_item, null);
        adapter.setItems(devices);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                cancelTimeout();
                TextView ipTextView = (TextView) itemView.findViewById(R.id.textCS2IP);
                TextView snTextView = (TextView) itemView.findViewById(R.id.textCS2SN);
                if (!(ipTextView == null || snTextView == null)) {
                    selectedIp = ipTextView.getText().toString();
                    selectedSerial = snTextView.getText().toString();
                }
                if (selectedIp.length() > 0) {
                    // The demo choice is stored and returned without any connection test.
                    if (selectedIp.compareTo("Demo") == 0) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("cs2_ip", selectedIp);
                        editor.putString("cs2_sn", selectedSerial);
                        editor.putString("lastUsedLocName", "");
                        editor.putString("lastUsedLocUid", "");
                        editor.putString("lastUsedLocName2", "");
                        editor.putString("lastUsedLocUid2", "");
                        editor.putString("lastUsedLocNameList", "");
                        editor.commit();
                        Message message = new Message();
                        message.what = 8193;
                        handler.sendMessage(message);
                    } else if (selectedIp.compareTo("   ") == 0) {
                        Message message = new Message();
                        message.what = 8196;
                        handler.sendMessage(message);
                    } else {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean connected = false;
                                try {
                                    Socket socket = new Socket();
                                    InetAddress address = InetAddress.getByName(selectedIp);
                                    socket.connect(new InetSocketAddress(address, 15731), 2000);
                                    connected = socket.isConnected();
                                    socket.close();
                                } catch (Exception e) {
                                }
                                if (connected) {
                                    // Re-choosing the saved station finishes without setResult, so
                                    // the caller gets the default cancelled result and preferences
                                    // stay unchanged.
                                    if (savedSerial.compareTo(selectedSerial) == 0 && savedIp.compareTo(selectedIp) == 0) {
                                        finish();
                                        return;
                                    }
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                    editor.putString("cs2_ip", selectedIp);
                                    editor.putString("cs2_sn", selectedSerial);
                                    // A new station clears the lastUsedLoc keys along with storing
                                    // the new address and serial.
                                    editor.putString("lastUsedLocName", "");
                                    editor.putString("lastUsedLocUid", "");
                                    editor.putString("lastUsedLocName2", "");
                                    editor.putString("lastUsedLocUid2", "");
                                    editor.putString("lastUsedLocNameList", "");
                                    editor.commit();
                                    Message message = new Message();
                                    message.what = 8193;
                                    handler.sendMessage(message);
                                    return;
                                }
                                Message message = new Message();
                                message.what = 8194;
                                handler.sendMessage(message);
                            }
                        })).start();
                    }
                }
            }
        });
        // The window takes the width its content needs and the full height.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onPause() {
        cancelTimeout();
        // Clearing the static flag and closing the socket stop the discovery loop; onResume starts
        // it again on a new socket.
        listening = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // The lock is not reference-counted, so this single release frees it.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        wifiAvailable = ScreenUtils.isWifiConnected(this);
        try {
            lastHost = ScreenUtils.getLocalInetAddress(getApplicationContext()).toString().substring(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        getBaseContext();
        WifiManager wm = (WifiManager) getSystemService("wifi");
        if (wifiAvailable) {
            // A new lock is made on each resume; after acquire it is switched to
            // non-reference-counted.
            multicastLock = wm.createMulticastLock("multicastLockRemoteCS2");
            multicastLock.acquire();
            multicastLock.setReferenceCounted(false);
            addNewCs2Item();
            // Set before the thread starts so that the loop runs; the thread sets it again once
            // binding succeeds.
            listening = true;
            startDiscovery();
        } else {
            // Without Wi-Fi, no discovery runs and only the no-connection text is shown.
            showError(getString(R.string.text_cs2_noconnection), getString(R.string.text_timeout));
        }
        super.onResume();
    }
}
