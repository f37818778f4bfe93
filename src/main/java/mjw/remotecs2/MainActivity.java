/*
 * Runs the main screen of a remote control for a CS2 central station: it binds to
 * CanListenerService, talks to it with Messages that carry replyMessenger, and
 * ServiceMessageHandler fans the answers out to the control, keyboard, memory and layout
 * fragments. The four config files (locomotives, magnet articles, routes, track layout) are
 * fetched from the host, or read from bundled demo assets, into private storage. The load methods
 * then parse them into static maps that the fragments and selection activities read. syncFromCs2
 * chains download and parsing on a background thread and then restarts the activity, so onCreate
 * rebuilds tabs and views from the new data. Hardware keys, menu items and the navigation drawer
 * are routed to handleFunctionKey, selectTab and the selection activities. The shared flags
 * connectedToCs2 and systemStopped decide what stop actions send, and the Play Billing client
 * decides whether the ad banner loads or the pro features unlock.
 */
package mjw.remotecs2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import mjw.remotecs2.devices.SelectCs2Activity;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import unnamed.Mc2Device;
import unnamed.ScreenUtils;
import unnamed.StopButtonFragment;
import unnamed.TabsAdapter;
import unnamed.ThrottleFragment;

public class MainActivity extends AppCompatActivity  implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	static {
		// Set in the static initializer, so it is in place before any other code of this class
		// opens a connection; as a JVM-wide system property it makes Java networking in the
		// process prefer IPv4 addresses when a host name resolves to both.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	/**
	 * Host of the central station, or the literal "Demo", which makes config files and images come
	 * from bundled assets instead of HTTP; an empty value makes onCreate show the searching
	 * progress dialog until a service message dismisses it.
	 */
	protected static      String  cs2Host;
	static                boolean purchaseDialogShowing = false;
	/**
	 * Page id last accepted by selectTab (one of the *_PAGE_ID values), or -1 when the id matched
	 * no page or not all four fragments and the tab map were present.
	 */
	protected static      int     currentTabId          = -1;
	static                boolean proVersion            = false;
	public static         float   defaultScale          = 0.75f;
	public static         float   offsetX               = 0;
	public static         float   offsetY               = 0;
	/**
	 * Raised and cleared on the background thread of syncFromCs2, around the download and parse
	 * steps only, not the UI refresh that follows.
	 */
	public static         boolean syncInProgress        = false;
	protected static      boolean commandPending        = false;
	/**
	 * Mirror of the station's stop state, taken from service message bundles and kept across
	 * recreation through onSaveInstanceState; it decides whether a stop action sends the stop
	 * frame at once or first asks for confirmation.
	 */
	protected static      boolean systemStopped         = false;
	protected static      boolean haltDialogShowing     = false;
	protected static      boolean haltOnDirection       = false;
	public static         boolean hideStatusBar         = false;
	public static         boolean useStepButtons        = false;
	/**
	 * Parsed from a string preference in onCreate and after the settings screen, so "10" becomes
	 * 10; a value that is not a number throws NumberFormatException there.
	 */
	public static         int     stepPercent           = 10;
	static                boolean mc2Mode               = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and results
	 * under RESULT_SELECT_LOC2 go to leftControlFragment instead of rightControlFragment.
	 */
	private static final  int     RESULT_OPTIONS        = 3;
	private static final  int     RESULT_SELECT_LOC1    = 1;
	private static final  int     RESULT_SELECT_LOC2    = 2;
	private static final  int     RESULT_SELECT_CS2     = 4;
	/**
	 * Page ids that selectTab accepts; they are spaced by two, so when onMenuItemSelected passes
	 * drawer positions 1, 3 or 5 straight through, selectTab falls to its default case and resets
	 * currentTabId to -1.
	 */
	private static final  int     CONTROL_PAGE_ID       = 0;
	private static final  int     KEYBOARD_PAGE_ID      = 2;
	private static final  int     MEMORY_PAGE_ID        = 4;
	private static final  int     LAYOUT_PAGE_ID        = 6;
	// lokomotive
	final static          HashMap<String, String> locoAddressById = new HashMap<String, String>();
	/**
	 * With locoAddressById above, these are the static loco caches filled by loadLocomotives:
	 * label to address string, address string to Decoder, and label to Decoder. All three are
	 * cleared together and filled together, and the first loco with a given label wins.
	 */
	final static          HashMap<String, Decoder> locosByAddress = new HashMap<String, Decoder>();
	final static          HashMap<String, Decoder> locosById = new HashMap<String, Decoder>();
	/**
	 * Loco names read from the "lastUsedLocNameList" preference, split on ';' in onCreate; it is
	 * emptied when a different central station is chosen.
	 */
	final static          List<String> lastUsedLocNames = new ArrayList<String>();
	// magnetartikel
	final static          HashMap<String, Accessory> magnetArticlesByIndex = new HashMap<String, Accessory>();
	/**
	 * magnetArticlesByIndex above is keyed by an article's position in magnetartikel.cs2, as a
	 * string; this map goes from an article address to the first position that used it, and later
	 * articles with the same address get setPosition(1).
	 */
	final static          HashMap<Integer, Integer> magnetIndexByName = new HashMap<Integer, Integer>();
	// fahrstrassen
	final static          HashMap<String, Route> routesById = new HashMap<String, Route>();
	// gleisbild
	final static          HashMap<String, TrackPiece> trackElementsById = new HashMap<String, TrackPiece>();
	/**
	 * trackElementsById above holds every TrackPiece of every page by element id, the first one
	 * read winning; this map goes from a page address to its label, s88ElementsByAddress from an
	 * s88 memory id as a string to the codes of the elements showing it, and the two id lists hold
	 * s88 and route element ids without duplicates.
	 */
	final static          HashMap<Integer, String> trackElementPage = new HashMap<Integer, String>();
	final static          HashMap<String, ArrayList> s88ElementsByAddress = new HashMap<String, ArrayList>();
	final static          List<String> s88ElementIds = new ArrayList<String>();
	final static          List<String> routeElementIds = new ArrayList<String>();
	/**
	 * Set by the first back press and cleared by most other keys and by returning activities, so
	 * only two back presses in a row exit.
	 */
	public static         boolean backPressedOnce       = false;
	public static         boolean connectedToCs2        = false;
	static                boolean controlsVisible       = true;
	public static         boolean tabletLayout          = false;
	/**
	 * Model clock as reported in service message 6544 and advanced each second by timeTicker;
	 * modelFactor stays -1 until the first report, which makes updateTitle show "--:--", and a
	 * factor of 0 stops the ticker.
	 */
	static                long    modelHour             = 0;
	static                long    modelMinute           = 0;
	static                long    modelSecond           = 0;
	static                int     modelFactor           = -1;
	static                long    modelTotalSeconds     = 0;
	private               int     sdkVersion            = Build.VERSION.SDK_INT;
	/**
	 * navItemNames and navItemIcons are read by NavItemAdapter by the same list position, so they
	 * must hold one entry each per navigation row.
	 */
	String[]         navItemNames;
	ArrayList        navItemIcons;
	protected RemoteSender connection;
	private ProgressDialog connectProgress;
	public NavigationDrawerFragment navDrawer;
	private BillingClient billingClient  = null;
	/**
	 * Immersive flags applied when the status bar is hidden; setFullscreen, onWindowFocusChanged
	 * and the decor visibility listener all reapply this same set.
	 */
	final int             uiVisibilityFlags     = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
	/**
	 * Device id whose Base64 form is written to the "key" preference after an acknowledged
	 * purchase and compared with it in onCreate in MC2 mode.
	 */
	private               String  androidId        = null;
	String                requestId         = null;
	boolean               keyFlag           = false;
	/**
	 * Product id queried and bought through Play Billing; onCreate swaps it for the MC2 product
	 * when Mc2Device.isMc2() is true.
	 */
	private               String  proProductId     = "remotecs2_ads_free_1";
	AdView              adView            = null;
	SQLiteDatabase      locDb             = null;
	String              locDbName         = null;
	SQLiteDatabase      locDb2            = null;
	String              locDb2Name        = null;
	String              locDbVersion      = null;
	String              locDb2Version     = null;
	protected boolean   pendingSave       = false;
	protected boolean   stopOnShake       = false;
	protected boolean  redBackgroundOnStop   = false;
	protected boolean  useVolumeButtons      = false;
	protected int      volumeStepPercent     = 10;
	/**
	 * While non-null, showNoConnectionToast stays quiet; dismissConnectDialog cancels and clears
	 * it.
	 */
	protected Timer    connectTimer          = null;
	protected Timer reconnectTimer        = null;
	protected boolean  showModelTime      = false;
	ThrottleFragment   helper         = null;
	protected boolean  speedGaugeVisible  = false;
	protected boolean  updateThrottle     = false;
	protected String   functionKey1       = "none";
	protected String   functionKey2       = "none";
	protected String   functionKey3       = "none";
	protected String   functionKey4       = "none";
	private boolean    freshStart         = true;
	private boolean    activityRestarted  = false;
	boolean            keepScreenOn       = false;
	/**
	 * Sent as replyTo with every message to the service so its answers arrive in
	 * ServiceMessageHandler; the no-argument Handler binds to the looper of the thread that
	 * constructs the activity, the main thread, so handleMessage may touch views.
	 */
	final          Messenger                        replyMessenger = new Messenger(new ServiceMessageHandler());
	Messenger  serviceMessenger  = null;
	/**
	 * Guards bindCanService and unbindCanService so a bind or unbind is not repeated;
	 * unbindService on a connection that is not bound throws IllegalArgumentException.
	 */
	boolean    serviceBound      = false;
	Intent     serviceIntent     = null;
	private SensorManager sensorManager         = null;
	private ShakeDetector shakeDetector         = null;
	/**
	 * Filled in onCreate from index 0 of the styled attributes, which is colorBackground, and used
	 * to reset the window background when the station leaves the stop state.
	 */
	int                   defaultTextColor      = 0;
	/**
	 * The view whose keep-screen-on flag follows the keep_screen_on preference: the tab host on
	 * phones, the left control frame on tablets.
	 */
	View                  keepScreenView        = null;
	public SpeedControlFragment rightControlFragment  = null;
	public SpeedFragment        leftControlFragment   = null;
	public KeyboardFragment     keyboardFragment      = null;
	public MemoryFragment       memoryFragment        = null;
	public LayoutFragment       layoutFragment        = null;
	TabHost          tabHost          = null;
	ViewPager        viewPager        = null;
	ViewPager        tabletPager      = null;
	TabsAdapter      tabAdapter       = null;
	MenuItem         removeAdsItem    = null;
	/**
	 * Tab name ("Control", "Memory", "Keyboard" or "Layout") to its position; selectTab only
	 * switches to a tab whose name is present here.
	 */
	HashMap          tabIndexByName   = null;
	/**
	 * One Toast is reused, its text replaced, so repeated no-connection notices do not queue up.
	 */
	Toast            toast            = null;
	boolean          toastShown       = false;
	Handler         timeHandler       = null;
	Runnable        timeTicker        = null;
	/**
	 * Passes the position chosen in the action bar list straight to the tab host as a tab index,
	 * which holds because onCreate adds the list names and the tabs in the same order.
	 */
	ActionBar.OnNavigationListener navListener     = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			tabHost.setCurrentTab(itemPosition);
			return true;
		}
	};
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// Every message to the service carries replyMessenger as replyTo, so message 1 goes
			// first, before any other request on this binding.
			serviceMessenger = new Messenger(arg1);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
			}
			// When the service has no station connection yet, message 5 is sent; when it already
			// has one, only an accessory status request goes out so the views catch up with the
			// current state.
			if (!CanListenerService.isConnected()) {
				if (serviceMessenger != null) {
					try {
						Message msg = Message.obtain(null, 5);
						msg.replyTo = replyMessenger;
						serviceMessenger.send(msg);
					} catch (RemoteException e) {
					}
				}
			} else if (connection != null) {
				connection.requestAccessoryStatus();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// With the messenger cleared, every later send in this class is skipped by its null
			// check until the next bind.
			serviceMessenger = null;
		}
	};

	// function key handler
	private void handleFunctionKey(String functionKey) {
		// The key strings come from the function_key1..4 preferences and are matched exactly and
		// case-sensitively; an unknown string does nothing, and each fragment action is skipped
		// while rightControlFragment is null.
		if (functionKey.compareTo("f0") == 0) {            // toggle function F0
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(0);
			}
		} else if (functionKey.compareTo("f1") == 0) {    // toggle function F1
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(1);
			}
		} else if (functionKey.compareTo("f2") == 0) {    // toggle function F2
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(2);
			}
		} else if (functionKey.compareTo("f3") == 0) {    // toggle function F3
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(3);
			}
		} else if (functionKey.compareTo("f4") == 0) {    // toggle function F4
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(4);
			}
		} else if (functionKey.compareTo("f5") == 0) {    // toggle function F5
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(5);
			}
		} else if (functionKey.compareTo("f6") == 0) {    // toggle function F6
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(6);
			}
		} else if (functionKey.compareTo("f7") == 0) {    // toggle function F7
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(7);
			}
		} else if (functionKey.compareTo("f8") == 0) {    // toggle function F8
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(8);
			}
		} else if (functionKey.compareTo("f9") == 0) {    // toggle function F9
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(9);
			}
		} else if (functionKey.compareTo("f10") == 0) {    // toggle function F10
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(10);
			}
		} else if (functionKey.compareTo("f11") == 0) {    // toggle function F11
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(11);
			}
		} else if (functionKey.compareTo("f12") == 0) {    // toggle function F12
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(12);
			}
		} else if (functionKey.compareTo("f13") == 0) {    // toggle function F13
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(13);
			}
		} else if (functionKey.compareTo("f14") == 0) {    // toggle function F14
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(14);
			}
		} else if (functionKey.compareTo("f15") == 0) {    // toggle function F15
			if (rightControlFragment != null) {
				rightControlFragment.toggleFunction(15);
			}
		} else if (functionKey.compareTo("stepup") == 0) {    // increase speed one step
			if (rightControlFragment != null) {
				rightControlFragment.increaseSpeedStep();
			}
		} else if (functionKey.compareTo("stepdown") == 0) {    // decrease speed one step
			if (rightControlFragment != null) {
				rightControlFragment.handleSpeedButtonPress();
			}
		} else if (functionKey.compareTo("stoploco") == 0) {    // halt loco
			if (rightControlFragment != null) {
				rightControlFragment.resetSpeed();
			}
		} else if (functionKey.compareTo("stop") == 0) {    // stop/go
			if (connectedToCs2) {
				if (connection != null) connection.sendRaw((byte) 0x03, (byte) 0x00, (byte) 0xFF);
			}
		} else if (functionKey.compareTo("toogledirection") == 0) {    // toggle direction
			if (rightControlFragment != null) {
				// Direction is only toggled when the app controls the loco. A direction of 2 here
				// switches to forward, and any other value switches to backward.
				if (rightControlFragment.getCurrentLoco().hasControl()) {
					if (rightControlFragment.getCurrentLoco().getDirection() == 2) {
						rightControlFragment.setDirectionForward();
					} else {
						rightControlFragment.setDirectionBackward();
					}
				}
			}
		} else if (functionKey.compareTo("forward") == 0) {     // forward
			if (rightControlFragment != null) rightControlFragment.setDirectionForward();
		} else if (functionKey.compareTo("backward") == 0) {    // backward
			if (rightControlFragment != null) rightControlFragment.setDirectionBackward();
		} else if (functionKey.compareTo("togglestopgo") == 0) {    // stop/go toggeln
			// While stopped, a non-cancelable confirmation dialog must be answered with OK before
			// the 0x01 frame is sent; haltDialogShowing keeps another press from stacking a second
			// dialog, and only OK clears it.
			if (connectedToCs2) {
				if (systemStopped) {
					if (!this.isFinishing() && !haltDialogShowing) {
						haltDialogShowing = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(getString(R.string.text_title_nothalt));
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage(getString(R.string.text_nothalt));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connection.sendRaw((byte) 0x03, (byte) 0x01, (byte) 0xFF);
								haltDialogShowing = false;
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
				} else {
					if (connection != null) connection.sendRaw((byte) 0x03, (byte) 0x00, (byte) 0xFF);
				}
			}
		} else if (functionKey.compareTo("selectlocomotive") == 0) {    // open select locomotive dialog
			// Uses RESULT_SELECT_LOC1, so the chosen loco lands in rightControlFragment through
			// onActivityResult.
			selectLocomotive(RESULT_SELECT_LOC1);
		} else if (functionKey.compareTo("selectcs2") == 0) {    // open select CS2 dialog
			selectCs2();
		} else if (functionKey.compareTo("showcontrol") == 0) {    // display control fragment
			// The show keys reuse the page ids of selectTab with -1 for the layout page, so the
			// layout tab keeps its current page.
			selectTab(CONTROL_PAGE_ID, -1);
		} else if (functionKey.compareTo("showkeyboard") == 0) {   // display keyboard fragment
			selectTab(KEYBOARD_PAGE_ID, -1);
		} else if (functionKey.compareTo("showmemory") == 0) {     // display memory fragment
			selectTab(MEMORY_PAGE_ID, -1);
		} else if (functionKey.compareTo("showlayout") == 0) {     // display layout fragment
			selectTab(LAYOUT_PAGE_ID, -1);
		}
	}

	/**
	 * Only in MC2 mode do the LEDs follow the connection: LED 2 lit while connected, LED 1 lit
	 * while not; off MC2 only the flag changes.
	 */
	private void setConnected(boolean mode) {
		connectedToCs2 = mode;
		if (mc2Mode) {
			if (connectedToCs2) {
				Mc2Device.setLed(1, false);
				Mc2Device.setLed(2, true);
			} else {
				Mc2Device.setLed(2, false);
				Mc2Device.setLed(1, true);
			}
		}
	}

	/**
	 * Lists the activities that can take the intent with default matching; an empty list means
	 * startActivity would find no target, so the caller shows its own dialog instead.
	 */
	public static boolean isIntentHandled(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !list.isEmpty();
	}

	/**
	 * Reads gleisbild.cs2 for the list of layout pages (id and name per "seite" block) and then
	 * lets loadTrackPage parse each page file into the track maps.
	 */
	private void loadTrackLayout() {
		// The five track collections are cleared together so no element, page or s88 entry from an
		// earlier load survives a reload.
		if (!trackElementsById.isEmpty()) {
			trackElementsById.clear();
			trackElementPage.clear();
			s88ElementsByAddress.clear();
			s88ElementIds.clear();
			routeElementIds.clear();
		}
		Map<String, String> addressMap = new HashMap<String, String>();
		FileInputStream fis = null;
		BufferedReader in = null;
		File tempFile = new File(getFilesDir().getAbsolutePath() + "/gleisbild.cs2");
		// A missing file ends the load with the track maps left empty.
		if (!tempFile.exists()) return;
		try {
			fis = new FileInputStream(tempFile);
			InputStreamReader inr = new InputStreamReader(fis, "ISO-8859-1");
			in = new BufferedReader(inr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String lineStr;
		String pageId = "";
		String pageLabel = "";
		try {
			// Each "seite" line closes the page collected so far; " .id=" and " .name=" lines fill
			// it, their substring offsets skipping exactly those prefixes. A block with a name but
			// no id is stored under "0", and a later page with the same id replaces the earlier
			// label.
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.compareToIgnoreCase("seite") == 0) {
					if (pageId.length() > 0 || pageLabel.length() > 0) {
						if (pageId.length() == 0) pageId = "0";
						addressMap.put(pageId, pageLabel);
						pageId = "";
						pageLabel = "";
					}
				} else if (lineStr.startsWith(" .id")) {
					pageId = lineStr.substring(5);
				} else if (lineStr.startsWith(" .name")) {
					pageLabel = lineStr.substring(7);
				}
			}
			in.close();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// The last page has no following "seite" line, so it is stored here after the loop.
		if (pageId.length() > 0 || pageLabel.length() > 0) {
			if (pageId.length() == 0) pageId = "0";
			addressMap.put(pageId, pageLabel);
		}
		// Page ids are parsed as hexadecimal, so id "1a" with name "Bahnhof" becomes
		// loadTrackPage(26, "Bahnhof"); this parse sits outside the try, so an id that is not hex
		// throws NumberFormatException out of this method.
		for (String key : addressMap.keySet()) {
			loadTrackPage(Integer.parseInt(key, 16), addressMap.get(key));
		}
	}

	/**
	 * Parses one page file into TrackPiece items: each " .id=" line starts a new item, attribute
	 * lines are collected in newMembers2, and an "element" line or the end of the file applies
	 * them and files the item into the shared track maps.
	 */
	private void loadTrackPage(int address, String label) {
		// The name contains a backslash, not a path separator, so it is a flat file in the files
		// directory; downloadTrackImages writes it under the same "gs\" prefix, and the two names
		// must stay in step.
		String filename = "gs\\" + label + ".cs2";
		TrackPiece item = null;
		String lineStr;
		String itemUuid = "";
		String itemId = "";
		Map<String, String> newMembers2 = new HashMap<String, String>();
		FileInputStream fis = null;
		try {
			fis = openFileInput(filename);
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		}
		// A page whose file was never downloaded is skipped without touching the maps.
		if (fis == null) return;
		InputStreamReader inr = null;
		try {
			inr = new InputStreamReader(fis, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (inr == null) return;
		BufferedReader in = new BufferedReader(inr);
		try {
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.compareToIgnoreCase("element") == 0) {
					// An "element" line closes the item read so far; nothing is stored until a "
					// .id" line has given an id, so attribute lines before the first id are
					// dropped when the map is cleared at the next flush.
					if (itemId.length() > 0) {
						if (newMembers2.containsKey("typ")) {
							item.setType(newMembers2.get("typ"));
						}
						if (newMembers2.containsKey("text")) {
							item.setInfo(newMembers2.get("text"));
						}
						if (newMembers2.containsKey("artikel")) {
							if (newMembers2.containsKey("typ")) {
								if ((newMembers2.get("typ").compareTo("fahrstrasse") == 0 || newMembers2.get("typ").compareTo("pfeil") == 0 || newMembers2.get("typ").startsWith("s88"))) {
									item.setMemoryId(Integer.parseInt(newMembers2.get("artikel")));
								} else {
									int hworgValue = Integer.parseInt(newMembers2.get("artikel"));
									// Outside routes, arrows and s88 contacts, the file value
									// covers two outputs per displayed article. Example: 7 becomes
									// memory id 3 with output 1, and 6 becomes memory id 3 with
									// output 0.
									int dispValue = hworgValue / 2;
									item.setMemoryId(dispValue);
									if (hworgValue % 2 > 0) item.setOutput(1);
								}
							} else {
								// Without a typ entry the same halving rule applies: artikel 7
								// gives memory id 3 with output 1.
								int hworgValue = Integer.parseInt(newMembers2.get("artikel"));
								int dispValue = hworgValue / 2;
								item.setMemoryId(dispValue);
								if (hworgValue % 2 > 0) item.setOutput(1);
							}
						}
						if (newMembers2.containsKey("drehung")) {
							item.setRotation(Integer.parseInt(newMembers2.get("drehung")));
						}
						if (newMembers2.containsKey("zustand")) {
							item.setState(Integer.parseInt(newMembers2.get("zustand")));
						}
						// Removing the known keys and then clearing leaves newMembers2 empty for
						// the next element.
						newMembers2.remove("typ");
						newMembers2.remove("text");
						newMembers2.remove("artikel");
						newMembers2.remove("drehung");
						newMembers2.remove("zustand");
						// Across all pages the first item read with an id stays; a page address is
						// recorded once with its label.
						if (!trackElementsById.containsKey(itemId)) trackElementsById.put(itemId, item);
						if (!trackElementPage.containsKey(address)) trackElementPage.put(address, label);
						// s88 items are grouped by memory id as a string; two elements on memory
						// id 12 with codes A and B give "12" -> [A, B], and a repeated code is not
						// added again.
						if (item.getType().startsWith("s88")) {
							if (s88ElementsByAddress.containsKey(String.valueOf((item.getMemoryId())))) {
								ArrayList value = s88ElementsByAddress.get(String.valueOf((item.getMemoryId())));
								if (!value.contains(item.getCode())) value.add(item.getCode());
							} else {
								ArrayList value = new ArrayList<String>();
								value.add(item.getCode());
								s88ElementsByAddress.put(String.valueOf((item.getMemoryId())), value);
							}
							if (!s88ElementIds.contains(itemId)) s88ElementIds.add(itemId);
						}
						if (item.getType().startsWith("fahrstrasse")) {
							if (!routeElementIds.contains(itemId)) routeElementIds.add(itemId);
						}
						itemUuid = "";
						itemId = "";
						newMembers2.clear();
					}
				} else if (lineStr.startsWith(" .id")) {
					// Each item gets a fresh random UUID and carries the page address and label,
					// so the layout views can tell which page it belongs to.
					itemId = lineStr.substring(5);
					itemUuid = UUID.randomUUID().toString();
					item = new TrackPiece(itemUuid, itemId);
					item.setSubAddress(address);
					item.setLabel(label);
				} else if (lineStr.startsWith(" .typ")) {
					newMembers2.put("typ", lineStr.substring(6));
				} else if (lineStr.startsWith(" .artikel")) {
					newMembers2.put("artikel", lineStr.substring(10));
				} else if (lineStr.startsWith(" .drehung")) {
					newMembers2.put("drehung", lineStr.substring(10));
				} else if (lineStr.startsWith(" .zustand")) {
					newMembers2.put("zustand", lineStr.substring(10));
				} else if (lineStr.startsWith(" .text")) {
					newMembers2.put("text", lineStr.substring(7));
				}
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			Closeables.closeQuietly(in);
		}
		// The last element has no following "element" line, so it is flushed here with the same
		// rules as inside the loop.
		if (itemId.length() > 0) {
			if (newMembers2.containsKey("typ")) {
				item.setType(newMembers2.get("typ"));
			}
			if (newMembers2.containsKey("text")) {
				item.setInfo(newMembers2.get("text"));
			}
			if (newMembers2.containsKey("artikel")) {
				if (newMembers2.containsKey("typ")) {
					if ((newMembers2.get("typ").compareTo("fahrstrasse") == 0 || newMembers2.get("typ").compareTo("pfeil") == 0 || newMembers2.get("typ").startsWith("s88"))) {
						item.setMemoryId(Integer.parseInt(newMembers2.get("artikel")));
					} else {
						int hworgValue = Integer.parseInt(newMembers2.get("artikel"));
						int dispValue = hworgValue / 2;
						item.setMemoryId(dispValue);
						if (hworgValue % 2 > 0) item.setOutput(1);
					}
				} else {
					int hworgValue = Integer.parseInt(newMembers2.get("artikel"));
					int dispValue = hworgValue / 2;
					item.setMemoryId(dispValue);
					if (hworgValue % 2 > 0) item.setOutput(1);
				}
			}
			if (newMembers2.containsKey("drehung")) {
				item.setRotation(Integer.parseInt(newMembers2.get("drehung")));
			}
			if (newMembers2.containsKey("zustand")) {
				item.setState(Integer.parseInt(newMembers2.get("zustand")));
			}
			newMembers2.remove("typ");
			newMembers2.remove("text");
			newMembers2.remove("artikel");
			newMembers2.remove("drehung");
			newMembers2.remove("zustand");
			if (!trackElementsById.containsKey(itemId)) trackElementsById.put(itemId, item);
			if (!trackElementPage.containsKey(address)) trackElementPage.put(address, label);
			if (item.getType().startsWith("s88")) {
				if (s88ElementsByAddress.containsKey(String.valueOf((item.getMemoryId())))) {
					ArrayList value = s88ElementsByAddress.get(String.valueOf((item.getMemoryId())));
					if (!value.contains(item.getCode())) value.add(item.getCode());
				} else {
					ArrayList value = new ArrayList<String>();
					value.add(item.getCode());
					s88ElementsByAddress.put(String.valueOf((item.getMemoryId())), value);
				}
				if (!s88ElementIds.contains(itemId)) s88ElementIds.add(itemId);
			}
			if (item.getType().startsWith("fahrstrasse")) {
				if (!routeElementIds.contains(itemId)) routeElementIds.add(itemId);
			}
			itemUuid = "";
			itemId = "";
			newMembers2.clear();
		}
	}

	/**
	 * Parses lokomotive.cs2 into Decoder objects keyed by the current name, fills each one's
	 * attributes and function slots at the next "lokomotive" line or at the end of the file, and
	 * registers it in the three static loco maps.
	 */
	private void loadLocomotives() {
		String currentUuid = "";
		String currentId = "";
		String lastComment = "";
		Decoder newLoc = null;

		String lineStr;
		String newUid = "";
		// All three loco maps are cleared together so a reload never mixes old and new locos.
		if (!locosById.isEmpty()) {
			locosById.clear();
			locosByAddress.clear();
			locoAddressById.clear();
		}
		Map<String, Decoder> newLocos = new HashMap<String, Decoder>();
		Map<String, String> newMembers = new HashMap<String, String>();
		FileInputStream fis = null;
		BufferedReader in = null;
		File tempFile = new File(getFilesDir().getAbsolutePath() + "/lokomotive.cs2");
		if (!tempFile.exists()) return;
		try {
			fis = new FileInputStream(tempFile);
			InputStreamReader inr = new InputStreamReader(fis, "ISO-8859-1");
			in = new BufferedReader(inr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Without a reader there is nothing to parse and the cleared maps stay empty.
		if (in == null) return;
		int fNum = -1;
		String traction = "";
		try {
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.compareToIgnoreCase("lokomotive") == 0) {
					// A "lokomotive" line closes the block read so far; only a block that reached
					// a " .uid" line has a Decoder in newLocos and is applied.
					if (currentId.length() > 0) {
						if (newLocos.containsKey(currentId) && newLocos.get(currentId) != null) {
							if (newMembers.containsKey("name"))
								newLocos.get(currentId).setLabel(newMembers.get("name"));
							if (newMembers.containsKey("traktion"))
								newLocos.get(currentId).setTraction(newMembers.get("traktion"));
							if (newMembers.containsKey("typ"))
								newLocos.get(currentId).setProtocol(newMembers.get("typ"));
							if (newMembers.containsKey("icon"))
								newLocos.get(currentId).setImageName(newMembers.get("icon"));
							if (newMembers.containsKey("symbol"))
								newLocos.get(currentId).setSymbol(Integer.parseInt(newMembers.get("symbol")));
							if (newMembers.containsKey("adresse"))
								newLocos.get(currentId).decodeAddress(newMembers.get("adresse"));
							if (newMembers.containsKey("tachomax")) {
								newLocos.get(currentId).setMaxSpeed(Integer.parseInt(newMembers.get("tachomax")));
							}
							// The named keys are removed first because the loop below parses every
							// remaining key as an integer; a leftover key such as "name" would
							// throw NumberFormatException and end the whole parse.
							newMembers.remove("name");
							newMembers.remove("traktion");
							newMembers.remove("typ");
							newMembers.remove("icon");
							newMembers.remove("symbol");
							newMembers.remove("adresse");
							newMembers.remove("tachomax");
							// Keys below 50 are function types and keys from 50 up are durations
							// for slot key minus 50; the third " .funktionen" block gives fNum 2,
							// so " ..dauer=5" is stored under "52" and becomes
							// setFunctionDuration(2, 5).
							for (String k : newMembers.keySet()) {
								int num = Integer.parseInt(k);
								byte value = (byte) Integer.parseInt(newMembers.get(k));
								if (num < 50) {
									newLocos.get(currentId).setFunctionValue(num, value);
								} else {
									newLocos.get(currentId).setFunctionDuration(num - 50, value);
								}
							}
							Decoder newLoe = newLocos.get(currentId);
							// Every loaded loco starts with the control flag set.
							newLoe.setHasControl(true);
							// The maps are keyed by label and by the address string of getData(),
							// and the first loco with a label wins.
							if (!locosById.containsKey(newLoe.getLabel())) {
								locosById.put(newLoe.getLabel(), newLoe);

								locosByAddress.put(ScreenUtils.bytesToString(newLoe.getData()), newLoe);
								locoAddressById.put(newLoe.getLabel(), ScreenUtils.bytesToString(newLoe.getData()));
							}
						}
						newMembers.clear();
						traction = "";
						currentId = "";
						fNum = -1;
					}
				} else if (lineStr.startsWith(" .id=")) {
					// The text after " .id=" is kept and attached as comment to the Decoder
					// created at the next " .uid" line.
					lastComment = lineStr.substring(5);
				} else if (lineStr.startsWith(" .uid")) {
					// substring(8) drops two more characters after " .uid=" before the rest goes
					// to ScreenUtils.hexToBytes; the Decoder is keyed by whatever name was read
					// last, and a repeated key keeps the first Decoder.
					newUid = lineStr.substring(8);
					currentUuid = UUID.randomUUID().toString();

					if (!newLocos.containsKey(currentId)) {
						newLoc = new Decoder(ScreenUtils.hexToBytes(newUid), currentId, currentUuid);
						newLoc.setComment(lastComment);
						newLocos.put(currentId, newLoc);
					}
				} else if (lineStr.startsWith(" .name")) {
					// The " .name" line sets the key of the current block, so the next " .name"
					// branch is never reached and no "name" member is ever collected.
					currentId = lineStr.substring(7);
				} else if (lineStr.startsWith(" .name")) {
					newMembers.put("name", lineStr.substring(7));
				} else if (lineStr.startsWith(" .typ")) {
					newMembers.put("typ", lineStr.substring(6));
				} else if (lineStr.startsWith(" ..lok=")) {
					// Each " ..lok=" line appends ';' and the value with "0x" replaced by "0000",
					// so "0x12" and "0x34" give ";000012;000034".
					traction += ";" + lineStr.substring(7).replace("0x", "0000");
					newMembers.put("traktion", traction);
				} else if (lineStr.startsWith(" .icon")) {
					newMembers.put("icon", lineStr.substring(7));
				} else if (lineStr.startsWith(" .symbol")) {
					newMembers.put("symbol", lineStr.substring(9));
				} else if (lineStr.startsWith(" .adresse")) {
					newMembers.put("adresse", lineStr.substring(10));
				} else if (lineStr.startsWith(" .tachomax")) {
					newMembers.put("tachomax", lineStr.substring(11));
				} else if (lineStr.startsWith(" .funktionen")) {
					// Each " .funktionen" line moves to the next function slot, starting at 0; the
					// " ..typ" and " ..dauer" lines after it belong to that slot.
					fNum++;
				} else if (lineStr.startsWith(" ..typ")) {
					newMembers.put(String.valueOf(fNum), lineStr.substring(7));
				} else if (lineStr.startsWith(" ..dauer")) {
					newMembers.put(String.valueOf(50 + fNum), lineStr.substring(9));
				}
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} finally {
			Closeables.closeQuietly(in);
		}
		// The last block has no following "lokomotive" line; when it had a name but no " .uid"
		// line, newLocos has no entry for it, and the NullPointerException is caught so that loco
		// is simply dropped.
		try {
			if (currentId.length() > 0) {
				if (newMembers.containsKey("name"))
					newLocos.get(currentId).setLabel(newMembers.get("name"));
				if (newMembers.containsKey("traktion"))
					newLocos.get(currentId).setTraction(newMembers.get("traktion"));
				if (newMembers.containsKey("typ")) newLocos.get(currentId).setProtocol(newMembers.get("typ"));
				if (newMembers.containsKey("icon"))
					newLocos.get(currentId).setImageName(newMembers.get("icon"));
				if (newMembers.containsKey("symbol"))
					newLocos.get(currentId).setSymbol(Integer.parseInt(newMembers.get("symbol")));
				if (newMembers.containsKey("adresse"))
					newLocos.get(currentId).decodeAddress(newMembers.get("adresse"));
				if (newMembers.containsKey("tachomax")) {
					newLocos.get(currentId).setMaxSpeed(Integer.parseInt(newMembers.get("tachomax")));
				}
				newMembers.remove("name");
				newMembers.remove("traktion");
				newMembers.remove("typ");
				newMembers.remove("icon");
				newMembers.remove("symbol");
				newMembers.remove("adresse");
				newMembers.remove("tachomax");
				for (String k : newMembers.keySet()) {
					int num = Integer.parseInt(k);
					byte value = (byte) Integer.parseInt(newMembers.get(k));
					if (num < 50) {
						newLocos.get(currentId).setFunctionValue(num, value);
					} else {
						newLocos.get(currentId).setFunctionDuration(num - 50, value);
					}
				}
				Decoder newLoe = newLocos.get(currentId);
				newLoe.setHasControl(true);
				if (!locosById.containsKey(newLoe.getLabel())) {
					locosById.put(newLoe.getLabel(), newLoe);

					locosByAddress.put(ScreenUtils.bytesToString(newLoe.getData()), newLoe);
					locoAddressById.put(newLoe.getLabel(), ScreenUtils.bytesToString(newLoe.getData()));
				}
				newMembers.clear();
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * Parses fahrstrassen.cs2 into Route objects keyed by their " .id" text, applies name and
	 * s88Ein at the next "fahrstrasse" line or at the end of the file, and stores each in
	 * routesById with the first id winning.
	 */
	private void loadRoutes() {
		Map<String, Route> newRoutes = new HashMap<String, Route>();
		Map<String, String> newMembers = new HashMap<String, String>();
		if (!routesById.isEmpty()) {
			routesById.clear();
		}
		FileInputStream fis = null;
		BufferedReader in = null;
		File tempFile = new File(getFilesDir().getAbsolutePath() + "/fahrstrassen.cs2");
		if (!tempFile.exists()) return;
		try {
			fis = new FileInputStream(tempFile);
			InputStreamReader inr = new InputStreamReader(fis, "ISO-8859-1");
			in = new BufferedReader(inr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String lineStr;
		String currentUuid = "";
		String currentId = "";
		try {
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.compareToIgnoreCase("fahrstrasse") == 0) {
					// Applies the collected name and s88 input to the route created at its " .id"
					// line.
					if (currentId.length() > 0) {
						if (newMembers.containsKey("name"))
							newRoutes.get(currentId).setText(newMembers.get("name"));
						if (newMembers.containsKey("s88Ein"))
							newRoutes.get(currentId).setS88Input(Integer.parseInt(newMembers.get("s88Ein")));
						newMembers.remove("name");
						newMembers.remove("s88Ein");
						if (!routesById.containsKey(currentId)) {
							routesById.put(currentId, newRoutes.get(currentId));
						}
						newMembers.clear();
						currentUuid = "";
						currentId = "";
					}
				} else if (lineStr.startsWith(" .id")) {
					// The id text must be a decimal integer; otherwise NumberFormatException ends
					// the parse, and routes already flushed stay in routesById.
					currentId = lineStr.substring(5);
					currentUuid = UUID.randomUUID().toString();

					if (!newRoutes.containsKey(currentId)) {
						newRoutes.put(currentId, new Route(Integer.parseInt(currentId), currentUuid));
					}
				} else if (lineStr.startsWith(" .name")) {
					newMembers.put("name", lineStr.substring(7));
				} else if (lineStr.startsWith(" .s88Ein")) {
					newMembers.put("s88Ein", lineStr.substring(9));
				}
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			Closeables.closeQuietly(in);
		}
		// The last route is flushed here because no "fahrstrasse" line follows it.
		if (currentId.length() > 0) {
			if (newMembers.containsKey("name")) newRoutes.get(currentId).setText(newMembers.get("name"));
			if (newMembers.containsKey("s88Ein"))
				newRoutes.get(currentId).setS88Input(Integer.parseInt(newMembers.get("s88Ein")));
			newMembers.remove("name");
			newMembers.remove("s88Ein");
			if (!routesById.containsKey(currentId)) {
				routesById.put(currentId, newRoutes.get(currentId));
			}
			newMembers.clear();
			currentUuid = "";
			currentId = "";
		}
	}

	/**
	 * Parses magnetartikel.cs2 into Accessory objects numbered by their order in the file, applies
	 * the collected attributes at the next "artikel" line or at the end of the file, and fills
	 * magnetArticlesByIndex and magnetIndexByName.
	 */
	private void loadMagnetArticles() {
		Map<String, String> newMembers = new HashMap<String, String>();
		Accessory newArticle = null;
		int listCount = 0;
		String currentId = "";
		String currentUid = "";
		// Both accessory maps are cleared together, since their indexes must refer to the same
		// load.
		if (!magnetArticlesByIndex.isEmpty()) {
			magnetArticlesByIndex.clear();
			magnetIndexByName.clear();
		}
		FileInputStream fis = null;
		BufferedReader in = null;
		File tempFile = new File(getFilesDir().getAbsolutePath() + "/magnetartikel.cs2");
		if (!tempFile.exists()) return;
		try {
			fis = new FileInputStream(tempFile);
			InputStreamReader inr = new InputStreamReader(fis, "ISO-8859-1");
			in = new BufferedReader(inr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String lineStr;
		try {
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.compareToIgnoreCase("artikel") == 0) {
					// Applies the collected attributes through the setters the code pairs them
					// with, for instance "stellung" through setIcon and "schaltzeit" through
					// setDescription.
					if (currentId.length() > 0) {
						if (newMembers.containsKey("name")) newArticle.setDisplayName(newMembers.get("name"));
						if (newMembers.containsKey("typ")) newArticle.applyType(newMembers.get("typ"));
						if (newMembers.containsKey("stellung")) {
							newArticle.setIcon(newMembers.get("stellung"));
						}
						if (newMembers.containsKey("schaltzeit")) {
							newArticle.setDescription(newMembers.get("schaltzeit"));
						}
						if (newMembers.containsKey("dectyp")) newArticle.setProtocol(newMembers.get("dectyp"));
						if (newMembers.containsKey("ungerade")) {
							newArticle.setExtra((newMembers.get("ungerade")));
						}
						newMembers.remove("name");
						newMembers.remove("typ");
						newMembers.remove("stellung");
						newMembers.remove("schaltzeit");
						newMembers.remove("dectyp");
						newMembers.remove("ungerade");
						// The first article at an address is indexed; a later one at the same
						// address is only marked with position 1. Two articles at address 5 give
						// {5 -> 0} here, and the second one gets setPosition(1).
						if (!magnetIndexByName.containsKey(newArticle.getAddress())) {
							magnetIndexByName.put(newArticle.getAddress(), listCount);
						} else {
							newArticle.setPosition(1);
						}
						if (!magnetArticlesByIndex.containsKey(String.valueOf(listCount)))
							magnetArticlesByIndex.put(String.valueOf(listCount), newArticle);
						// listCount only grows at a flush, so the index key of an article equals
						// the uid it was given at its " .id" line.
						listCount++;
						newMembers.clear();
						currentId = "";
						currentUid = "";
					}
				} else if (lineStr.startsWith(" .id")) {
					// The Accessory gets its numeric id and the current list position as uid; a
					// non-numeric id throws NumberFormatException and ends the parse.
					currentId = lineStr.substring(5);
					currentUid = String.valueOf(listCount);
					newArticle = new Accessory(Integer.parseInt(currentId), currentUid);
				} else if (lineStr.startsWith(" .name")) {
					newMembers.put("name", lineStr.substring(7));
				} else if (lineStr.startsWith(" .typ")) {
					newMembers.put("typ", lineStr.substring(6));
				} else if (lineStr.startsWith(" .stellung")) {
					newMembers.put("stellung", lineStr.substring(11));
				} else if (lineStr.startsWith(" .schaltzeit")) {
					newMembers.put("schaltzeit", lineStr.substring(13));
				} else if (lineStr.startsWith(" .dectyp")) {
					newMembers.put("dectyp", lineStr.substring(9));
				} else if (lineStr.startsWith(" .ungerade")) {
					newMembers.put("ungerade", lineStr.substring(11));
				}
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			Closeables.closeQuietly(in);
		}
		// The last article is flushed here with the same rules but without advancing listCount,
		// since none follows.
		if (currentId.length() > 0) {
			if (newMembers.containsKey("name")) newArticle.setDisplayName(newMembers.get("name"));
			if (newMembers.containsKey("typ")) newArticle.applyType(newMembers.get("typ"));
			if (newMembers.containsKey("stellung")) {
				newArticle.setIcon(newMembers.get("stellung"));
			}
			if (newMembers.containsKey("schaltzeit")) {
				newArticle.setDescription(newMembers.get("schaltzeit"));
			}
			if (newMembers.containsKey("dectyp")) newArticle.setProtocol(newMembers.get("dectyp"));
			if (newMembers.containsKey("ungerade")) {
				newArticle.setExtra((newMembers.get("ungerade")));
			}
			newMembers.remove("name");
			newMembers.remove("typ");
			newMembers.remove("stellung");
			newMembers.remove("schaltzeit");
			newMembers.remove("dectyp");
			newMembers.remove("ungerade");
			if (!magnetIndexByName.containsKey(newArticle.getAddress())) {
				magnetIndexByName.put(newArticle.getAddress(), listCount);
			} else {
				newArticle.setPosition(1);
			}
			if (!magnetArticlesByIndex.containsKey(String.valueOf(listCount)))
				magnetArticlesByIndex.put(String.valueOf(listCount), newArticle);
			newMembers.clear();
			currentId = "";
			currentUid = "";
		}
	}

	/**
	 * Starting the same intent after finish gives a new instance whose onCreate has no saved
	 * state, so it reloads every file and rebuilds tabs and fragments.
	 */
	private void restartActivity() {
		finish();
		startActivity(getIntent());
	}

	/**
	 * Stops the connect timer first so no later tick can act on a dismissed dialog; any exception
	 * from dismiss is ignored.
	 */
	private void dismissConnectDialog() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		try {
			if (connectProgress != null) {
				connectProgress.dismiss();
				connectProgress = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * From KitKat on, the immersive system UI flags are set or cleared; before that only the
	 * window's FLAG_FULLSCREEN attribute is toggled.
	 */
	@SuppressLint("NewApi")
	private void setFullscreen(boolean fullscreen) {
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			if (fullscreen) {
				getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
			} else {
				// Only the three immersive flags are cleared; every other visibility flag already
				// set on the decor view stays as it was.
				int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
				uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
				uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			}
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			if (fullscreen) {
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			} else {
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}
			getWindow().setAttributes(attrs);
		}
	}

	/**
	 * Initializes the Mobile Ads SDK, places a banner AdView into the ad row that onCreate hid,
	 * shows the row and requests an ad; disconnectAndCleanup destroys the view.
	 */
	private void loadAdBanner() {
		// Google Mobile Ads SDK initialisieren
		MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Die AdView mit der Anzeige erzeugen
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		LinearLayout layout = (LinearLayout) findViewById(R.id.TableLayoutAd);
		layout.addView(adView);
		layout.setVisibility(View.VISIBLE);

		// Anzeige laden (Anfrage senden)
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Shows the bundled help page in a WebView dialog titled with the app's version name; when the
	 * package info cannot be read the dialog simply has no title.
	 */
	private void showHelpDialog() {
		WebView wv = new WebView(this);
		try {
			wv.loadUrl("file:///android_res/raw/remotecs2.html");
		} catch (Exception e) {
			wv.loadData("Error: can't show help.", "text/html", null);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(wv);
		PackageInfo pinfo;
		try {
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String versionName = pinfo.versionName;
			builder.setTitle("RemoteCS2 - v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * The download runs on its own thread because network access on the main thread throws
	 * NetworkOnMainThreadException.
	 */
	private void startConfigDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadConfigFiles();
			}
		}).start();
	}

	/**
	 * Fetches the four config files in a fixed order and then the per-page layout files; the file
	 * list and the load methods must name the same files.
	 */
	private void downloadConfigFiles() {
		List<String> configFiles = new ArrayList<String>();
		String configFileStr = "";
		configFiles.add("lokomotive.cs2");
		configFiles.add("magnetartikel.cs2");
		configFiles.add("fahrstrassen.cs2");
		configFiles.add("gleisbild.cs2");
		for (String filename : configFiles) {
			configFileStr = "";
			// In demo mode each file comes from the assets under demo/, otherwise over HTTP from
			// the /config/ path of the host.
			if (cs2Host.compareTo("Demo") == 0) {
				configFileStr = ScreenUtils.readAsset(this, "demo/" + filename);
			} else {
				configFileStr = ScreenUtils.downloadText("http://" + cs2Host + "/config/" + filename);
			}
			// A failed fetch returns at once, so the remaining files and all page files keep their
			// previous copies.
			if (configFileStr == null) return;
			FileOutputStream fos;
			try {
				// Each file is overwritten in private storage with ISO-8859-1 bytes, the same
				// encoding the load methods read with.
				fos = openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(configFileStr.getBytes("ISO-8859-1"));
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		downloadTrackImages();
	}

	/**
	 * Collects page names from gleisbild.cs2 and fetches one layout file per page into the "gs\"
	 * names that loadTrackPage opens.
	 */
	private void downloadTrackImages() {
		String lineStr;
		ArrayList<String> labelList = new ArrayList<String>();
		BufferedReader in = null;
		FileInputStream fis = null;
		File tempFile = new File(getFilesDir().getAbsolutePath() + "/gleisbild.cs2");
		if (!tempFile.exists()) return;
		try {
			fis = new FileInputStream(tempFile);
			InputStreamReader inr = new InputStreamReader(fis, "ISO-8859-1");
			in = new BufferedReader(inr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			// Every " .name" line counts, so any name in the file, not only a page name, is
			// fetched as a page file.
			while ((lineStr = in.readLine()) != null) {
				if (lineStr.startsWith(" .name")) {
					labelList.add(lineStr.substring(7));
				}
			}
			in.close();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		String configFileStr = "";
		for (String label : labelList) {
			configFileStr = "";
			if (cs2Host.compareTo("Demo") == 0) {
				configFileStr = ScreenUtils.readAsset(this, "demo/gleisbilder/" + label + ".cs2");
			} else {
				// The label is encoded for the URL but used raw in the file name: "Haupt Bahnhof"
				// is fetched as gleisbilder/Haupt%20Bahnhof.cs2 and saved as "gs\Haupt
				// Bahnhof.cs2".
				String url = String.format("http://" + cs2Host + "/config/gleisbilder/%s.cs2", Uri.encode(label));
				configFileStr = ScreenUtils.downloadText(url);
			}
			// A failed download leaves the cached page file as it was.
			if (configFileStr == null) continue;
			FileOutputStream fos;
			try {
				fos = openFileOutput("gs\\" + label + ".cs2", Context.MODE_PRIVATE);
				fos.write(configFileStr.getBytes("ISO-8859-1"));
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On tablets the title starts with the app name, " Pro" added for pro users, and model time
	 * follows when enabled. Example: tablet, not pro, 07:05 gives "RemoteCS2 | 07:05"; on a phone
	 * the same time gives " 07:05", and before the first clock report "--:--" is shown.
	 */
	private void updateTitle() {
		String t = "";
		if (tabletLayout) {
			if (proVersion) {
				t = "RemoteCS2 Pro";
			} else {
				t = "RemoteCS2";
			}
		}
		if (showModelTime) {
			if (tabletLayout) t += " |";
			if (modelFactor >= 0) {
				getSupportActionBar().setTitle(String.format("%s %02d:%02d", t, modelHour, modelMinute));
			} else if (modelFactor < 0) {
				getSupportActionBar().setTitle(t + " --:--");
			}

		} else {
			getSupportActionBar().setTitle(t);
		}
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher_drawer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Shared by exit, destroy and the clear-cache path: it unbinds, switches both LEDs off, saves
	 * the current tab, releases the screen, stops the service and destroys the ad view.
	 */
	private void disconnectAndCleanup() {
		unbindCanService();
		Mc2Device.setLed(1, false);
		Mc2Device.setLed(2, false);
		if (tabHost != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor ed = prefs.edit();
			// The tab tag is written to the "tab" preference, which onCreate restores when it has
			// no saved instance state.
			ed.putString("tab", tabHost.getCurrentTabTag());
			ed.commit();
		}
		if (keepScreenView != null && keepScreenView.getKeepScreenOn()) {
			keepScreenView.setKeepScreenOn(false);
		}
		if (CanListenerService.isRunning()) {
			stopService(new Intent(this, CanListenerService.class));
		}
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
	}

	/**
	 * Returns a bitmap for an image name from demo assets, from the cache under filesDir/dirName,
	 * or by HTTP download into that cache; refresh forces the download even when a cached file
	 * exists.
	 */
	public static Bitmap loadBitmap(Context context, String host, String imgName, String dirName, boolean refresh) {
		Bitmap freeIcon = null;
		// In demo mode a name longer than two characters is read from assets; if opening throws
		// IOException, the code falls through to the cache and download path below.
		if (host.compareTo("Demo") == 0) {
			try {
				if (imgName.length() > 2) {
					InputStream stream = context.getAssets().open("demo/" + imgName);
					freeIcon = ((BitmapDrawable) Drawable.createFromStream(stream, null)).getBitmap();
					stream.close();
				}
				if (freeIcon == null) {
					freeIcon = new BitmapDrawable().getBitmap();
				}
				return freeIcon;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Names shorter than two characters yield null without a file or network access.
		if (imgName.length() < 2) return null;
		Bitmap b = null;

		File f = new File(context.getFilesDir().getAbsolutePath() + "/" + dirName + "/" + imgName);
		// A name that resolves outside the cache directory, such as "../gs/x.png", is refused with
		// null before anything is read or written.
		if (!isInsideDir(new File(context.getFilesDir().getAbsolutePath() + "/" + dirName), f)) return null;

		// A downloaded bitmap is written back as PNG at quality 100, so the next call without
		// refresh finds it in the cache.
		if (!refresh && f.exists()) {
			b = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/" + dirName + "/" + imgName);
		} else {
			String url = "http://" + host + "/" + dirName + "/" + imgName;
			b = ScreenUtils.downloadBitmap(url);
			if (b != null) {
				try {
					FileOutputStream out = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/" + dirName + "/" + imgName, false);
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the separator added to the
	 * base keeps "icons2/a.png" from passing as inside "icons".
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Station icons live under the "icons" subdirectory of the cache and the host's web root.
	 */
	public Bitmap getIconBitmap(String imgName, boolean refresh) {
		return loadBitmap(this, cs2Host, imgName, "icons", refresh);
	}

	/**
	 * On a background thread, downloads and parses all config files, then on the UI thread
	 * refreshes the memory and layout views and restarts the activity.
	 */
	public void syncFromCs2(boolean showReload) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncInProgress = true;
				// Each step has its own catch, so a failure in one file still lets the others
				// download or parse.
				try {
					downloadConfigFiles();
				} catch (Exception e1) {
				}
				try {
					loadLocomotives();
				} catch (Exception e) {
				}
				try {
					loadMagnetArticles();
				} catch (Exception e) {
				}
				try {
					loadRoutes();
				} catch (Exception e) {
				}
				try {
					loadTrackLayout();
				} catch (Exception e) {
				}
				syncInProgress = false;
				// The views are touched on the UI thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (memoryFragment != null && memoryFragment.adapter != null)
							memoryFragment.adapter.notifyDataSetChanged();
						if (layoutFragment != null) layoutFragment.refreshLayout();
						restartActivity();
					}
				});
			}
		}).start();
	}

	/**
	 * Shows the purchase note and, on OK, connects a BillingClient, looks up the pro product and
	 * launches the purchase flow; purchaseDialogShowing keeps a second dialog from opening while
	 * one is up.
	 */
	public void showProVersionDialog() {
		if (purchaseDialogShowing) return;
		purchaseDialogShowing = true;
		requestId = UUID.randomUUID().toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		if (mc2Mode) {
			builder.setTitle(getString(R.string.inapp_mc2_title));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage(getString(R.string.inapp_mc2_note));
		} else {
			builder.setTitle(getString(R.string.inapp_title));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage(getString(R.string.inapp_note));
		}
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PurchasesUpdatedListener purchasesUpdatedListener =
						new PurchasesUpdatedListener() {
							@Override
							public void onPurchasesUpdated(
									BillingResult billingResult,
									List purchases) {
								// Response code 0 is BillingResponseCode.OK and purchase state 1
								// is PURCHASED; only such purchases not yet acknowledged are
								// acknowledged here.
								if (billingResult.getResponseCode() == 0 && purchases != null) {
									for (Purchase purchase : (List<Purchase>) purchases) {
										if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
											AcknowledgePurchaseParams acknowledgePurchaseParams =
													AcknowledgePurchaseParams.newBuilder()
															.setPurchaseToken(purchase.getPurchaseToken())
															.build();
											billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
												@Override
												public void onAcknowledgePurchaseResponse(
														BillingResult acknowledgedPurchaseResonpse) {
													if (acknowledgedPurchaseResonpse.getResponseCode() == 0) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																LinearLayout view = (LinearLayout) findViewById(R.id.TableLayoutAd);
																if (view != null)
																	view.setVisibility(View.GONE);
																// After a successful acknowledge the ad row is
																// hidden, pro mode switches on, and the Base64 of
																// androidId is stored as "key" so the MC2 check in
																// onCreate recognizes this device later.
																proVersion = true;
																Log.d("RemoteCS2", "onAcknowledgePurchaseResponse: proversion = true");


																SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
																SharedPreferences.Editor editor = prefs.edit();
																editor.putString("key", new String(Base64.encode(androidId.getBytes(), 0)));
																editor.commit();
																updateTitle();
															}
														});
													}
												}
											});
										}
									}
								} else {
									billingResult.getResponseCode();
								}
							}
						};
				// The client is built only when the user confirms, and its purchases listener
				// handles the result of the flow launched below.
				billingClient = BillingClient.newBuilder(MainActivity.this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
				billingClient.startConnection(new BillingClientStateListener() {
					                @Override
					                public void onBillingSetupFinished(BillingResult billingResult) {
						                if (billingResult.getResponseCode() == 0) {
							                Log.d("RemoteCS2", "BillingClient is ready.");

							                // Once setup succeeds, the in-app product with
							                // proProductId is queried, and the flow starts only
							                // when the first returned product carries that same
							                // id.
							                QueryProductDetailsParams queryProductDetailsParams =
									                QueryProductDetailsParams.newBuilder()
											                .setProductList(
													                ImmutableList.of(
															                QueryProductDetailsParams.Product.newBuilder()
																	                .setProductId(proProductId)
																	                .setProductType("inapp")
																	                .build()))
											                .build();

							                billingClient.queryProductDetailsAsync(
									                queryProductDetailsParams,
									                new ProductDetailsResponseListener() {
										                @Override
										                public void onProductDetailsResponse(
												                BillingResult billingResult,
												                List productDetailsList) {
									                        Log.d("RemoteCS2", "BillingResult: " + billingResult);
									                        Log.d("RemoteCS2", "Product Details: " + productDetailsList);
									                        if (productDetailsList.size() > 0) {
										                        ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
										                        if (productDetails != null && productDetails.getProductId().compareTo(proProductId) == 0) {
											                        Log.d("RemoteCS2", "Queried Product Details: " + productDetails.getProductId());
											                        ImmutableList productDetailsParamsList =
													                        ImmutableList.of(
															                        BillingFlowParams.ProductDetailsParams.newBuilder()
																	                        .setProductDetails(productDetails)
																	                        .build());
											                        BillingFlowParams billingFlowParams =
													                        BillingFlowParams.newBuilder()
															                        .setProductDetailsParamsList(productDetailsParamsList)
															                        .build();
											                        billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
										                        }
									                        }
										                }
									                });
						                }
					                }
					                @Override
					                public void onBillingServiceDisconnected() {
						                Log.d("RemoteCS2", "BillingClient NOT ready. Service disconnected!");
					                }
				                });
				// The flag is cleared as soon as the connection request is issued, while the
				// billing callbacks still run later.
				purchaseDialogShowing = false;
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * Both layouts show the title; on phones it is emptied first, and updateTitle then sets the
	 * final text either way.
	 */
	public void updateActionBar() {
		ActionBar ab = getSupportActionBar();
		if (tabletLayout) {
			ab.setDisplayShowTitleEnabled(true);
		} else {
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle("");

		}
		updateTitle();
	}

	/**
	 * With no locos loaded it syncs when connected, or asks for a station when not; otherwise it
	 * opens the selection activity for the layout, whose result arrives in onActivityResult under
	 * requestId.
	 */
	public void selectLocomotive(int requestId) {
		if (locosById.isEmpty()) {
			if (connectedToCs2) {
				syncFromCs2(true);
			} else {
				selectCs2();
			}
		} else {
			final Intent intent = new Intent(this, tabletLayout ? SelectLocTabletActivityEx.class : SelectLocActivityEx.class);
			startActivityForResult(intent, requestId);
		}
	}

	/**
	 * Only paints the window when the red-background preference is on, so with it off the
	 * background never changes.
	 */
	public void setWindowBackground(int color) {    // red background on stop
		if (redBackgroundOnStop) {
			getWindow().getDecorView().setBackgroundColor(color);
		}
	}

	void selectCs2() {
		final Intent intent = new Intent(this, SelectCs2Activity.class);
		startActivityForResult(intent, RESULT_SELECT_CS2);
	}

	/**
	 * Shown only while not connected and no connect timer runs; in demo mode the text is just
	 * "Demo".
	 */
	void showNoConnectionToast() {
		if (!connectedToCs2 && connectTimer == null) {
			String notice = getResources().getString(R.string.text_cs2_noconnection);
			if (cs2Host.compareTo("Demo") == 0) {
				notice = "Demo";
			}
			if (toast == null) {
				toast = Toast.makeText(MainActivity.this, notice, Toast.LENGTH_SHORT);
			} else {
				toast.setText(notice);
			}
			toast.show();
		}
	}

	/**
	 * Switches the tab host to the page for tabId and, for the layout page, to the inner page
	 * fragId when it is not -1.
	 */
	public void selectTab(int tabId, int fragId) {
		// Without all four fragments and the tab map, currentTabId becomes -1 and the switch below
		// does nothing.
		if (rightControlFragment != null && keyboardFragment != null && memoryFragment != null && layoutFragment != null && tabIndexByName != null) {
			currentTabId = tabId;
		} else {
			currentTabId = -1;
		}
		switch (currentTabId) {
			case CONTROL_PAGE_ID:
				// Tab names in tabIndexByName differ from tab tags: "Control" selects the tag
				// "control1".
				if (tabIndexByName.containsKey("Control")) tabHost.setCurrentTabByTag("control1");
				break;
			case KEYBOARD_PAGE_ID:
				if (tabIndexByName.containsKey("Keyboard")) tabHost.setCurrentTabByTag("keyboard");
				break;
			case MEMORY_PAGE_ID:
				if (tabIndexByName.containsKey("Memory")) tabHost.setCurrentTabByTag("memory");
				break;
			case LAYOUT_PAGE_ID:
				if (tabIndexByName.containsKey("Layout")) tabHost.setCurrentTabByTag("layout");
				if (fragId > -1) {
					if (layoutFragment != null) {
						layoutFragment.setSelectedPage(fragId);
					}
				}
				break;
			default:
				currentTabId = -1;
				break;
		}
	}

	/**
	 * Drawer action 0 syncs from the station (after an optional note dialog), 1 opens station
	 * selection and 2 opens settings; a sync only starts while connected.
	 */
	@Override
	public void onActionSelected(int position) {
		updateActionBar();
		if (position == 0) {
			if (connectedToCs2) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean doShow = prefs.getBoolean("keyboard_show_note", true);
				if (doShow) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.keyboard_note));
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage(getString(R.string.keyboard_sync_note));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							syncFromCs2(false);
						}
					});
					builder.setCancelable(false);
					builder.create().show();
				} else {
					syncFromCs2(false);
				}
			}
		} else if (position == 1) {
			selectCs2();
		} else if (position == 2) {
			final Intent intent = new Intent(this, MainSettingsActivity.class);
			startActivityForResult(intent, RESULT_OPTIONS);
		}
	}

	/**
	 * Drawer positions above 6 are layout pages: position 9 selects the layout tab with page 2;
	 * lower positions are passed to selectTab as page ids.
	 */
	@Override
	public void onMenuItemSelected(int position) {
		updateActionBar();
		if (position > 6) {
			selectTab(LAYOUT_PAGE_ID, position - 7);
		} else {
			selectTab(position, -1);
		}
	}

	/**
	 * Applies the result of the loco selection, settings or station selection activity that was
	 * started with requestCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		backPressedOnce = false;
		// A result without data, as when the activity was left with back, is ignored after
		// clearing backPressedOnce.
		if (data == null) return;

		switch (requestCode) {
			case RESULT_SELECT_LOC1:
				if (resultCode == RESULT_OK && rightControlFragment != null) {
					// Only a result whose "DoJob" extra is "SelectLoc" changes the loco; a missing
					// extra makes compareTo throw NullPointerException.
					if (data.getStringExtra("DoJob").compareTo("SelectLoc") == 0) {
						String locoName = data.getStringExtra("SelectedLocName");
						String locoAddress = data.getStringExtra("SelectedLocMfxUid");
						rightControlFragment.selectLocation(locoAddress, locoName);
						navDrawer.reloadItems();
					}
				}
				break;
			case RESULT_SELECT_LOC2:
				if (resultCode == RESULT_OK && leftControlFragment != null) {
					if (data.getStringExtra("DoJob").compareTo("SelectLoc") == 0) {
						String locoName = data.getStringExtra("SelectedLocName");
						String locoAddress = data.getStringExtra("SelectedLocMfxUid");
						leftControlFragment.selectLocation(locoAddress, locoName);
					}
				}
				break;
			case RESULT_OPTIONS:    //action bar with settings activity
				if (resultCode == RESULT_OK) {
					// Settings are read again with the same keys and defaults as in onCreate and
					// then applied to the window, title, control fragments and screen lock.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					haltOnDirection = prefs.getBoolean("halt_on_direction", true);
					stopOnShake = prefs.getBoolean("stop_on_shake", false);
					redBackgroundOnStop = prefs.getBoolean("redbackground_on_stop", true);
					useVolumeButtons = prefs.getBoolean("use_volume_buttons", true);
					volumeStepPercent = Integer.valueOf(prefs.getString("step_value_volume_buttons_percent", "10"));
					useStepButtons = prefs.getBoolean("use_step_buttons", false);
					stepPercent = Integer.valueOf(prefs.getString("step_value_buttons_percent", "10"));
					keepScreenOn = prefs.getBoolean("keep_screen_on", true);
					hideStatusBar = prefs.getBoolean("hide_status_bar", false);
					showModelTime = prefs.getBoolean("show_model_time", false);
					functionKey1 = prefs.getString("function_key1", "stepup");        // custom function key
					functionKey2 = prefs.getString("function_key2", "toogledirection");
					functionKey3 = prefs.getString("function_key3", "stepdown");
					functionKey4 = prefs.getString("function_key4", "selectlocomotive");
					setFullscreen(hideStatusBar);
					// With model time hidden, a running ticker is removed; modelFactor -1 means no
					// clock report came, so there is nothing to stop.
					if (!showModelTime) {
						if (modelFactor != -1) {
							if (timeHandler != null && timeTicker != null) {
								timeHandler.removeCallbacks(timeTicker);
							}
						}
					}
					updateTitle();
					if (rightControlFragment != null) {
						rightControlFragment.configureStepwise(useStepButtons, stepPercent);
					}
					if (leftControlFragment != null) {
						leftControlFragment.configureStepwise(useStepButtons, stepPercent);
					}
					if (keepScreenOn) {
						if (keepScreenView != null && !keepScreenView.getKeepScreenOn()) {
							keepScreenView.setKeepScreenOn(true);
						}
					} else {
						if (keepScreenView != null && keepScreenView.getKeepScreenOn()) {
							keepScreenView.setKeepScreenOn(false);
						}
					}
					// The "clearcache" extra "true" unbinds the service, clears the cache and all
					// preferences, then exits the process once the dialog is confirmed.
					String c = data.getStringExtra("clearcache");
					if (c != null) {
						if (c.compareTo("true") == 0) {
							unbindCanService();
							ScreenUtils.clearCache(this);
							SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
							ed.clear();
							ed.commit();
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.settings_clearcache));
							builder.setIcon(R.drawable.ic_launcher);
							builder.setMessage(getString(R.string.text_clear_cache));
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									disconnectAndCleanup();
									System.exit(0);
								}
							});
							builder.setCancelable(false);
							builder.create().show();
						}
					}
					String screenMode = prefs.getString("use_screen_mode", "auto");
					if (screenMode.compareTo("auto") == 0) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} else if (screenMode.compareTo("portrait") == 0) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (screenMode.compareTo("landscape") == 0) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					// A "reorder_controls" extra restarts the activity so onCreate builds the tabs
					// in the new order.
					if (data.getStringExtra("reorder_controls") != null) {
						finish();
						startActivity(getIntent());
					}
					if (layoutFragment != null) {
						layoutFragment.refreshLayout();
					}
					updateThrottle = prefs.getBoolean("mc2_update_throttle", false);
					speedGaugeVisible = prefs.getBoolean("mc2_speedgauge_visibility", false);
					if (rightControlFragment != null) {
						rightControlFragment.setGaugeVisible(!speedGaugeVisible);
						rightControlFragment.setThrottleUpdates(updateThrottle);
					}
				}
				break;
			case RESULT_SELECT_CS2:
				if (resultCode == RESULT_OK) {
					if (data.getStringExtra("DoJob").compareTo("SelectCS2") == 0) {
						String newIp = data.getStringExtra("textCS2IP");
						String newPort = data.getStringExtra("textCS2SN");
						// The service gets message 6 before the host changes and message 5 after
						// it, each only when its connection check allows and the messenger is
						// bound.
						if (CanListenerService.isConnected()) {
							if (serviceMessenger != null) {
								try {
									Message msg = Message.obtain(null, 6);
									msg.replyTo = replyMessenger;
									serviceMessenger.send(msg);
								} catch (RemoteException e) {
								}
							}
						}
						cs2Host = newIp;
						if (!CanListenerService.isConnected()) {
							if (serviceMessenger != null) {
								try {
									Message msg = Message.obtain(null, 5);
									msg.replyTo = replyMessenger;
									serviceMessenger.send(msg);
								} catch (RemoteException e) {
								}
							}
						}
						// All static data of the previous station is cleared before the sync, so
						// nothing from the old station remains if the download fails.
						locosById.clear();
						locosByAddress.clear();
						locoAddressById.clear();
						lastUsedLocNames.clear();
						magnetArticlesByIndex.clear();
						magnetIndexByName.clear();
						routesById.clear();
						trackElementsById.clear();
						trackElementPage.clear();
						s88ElementsByAddress.clear();
						s88ElementIds.clear();
						routeElementIds.clear();
						if (cs2Host.compareTo("Demo") == 0) {
							syncFromCs2(false);
						} else {
							syncFromCs2(true);
						}
					}
				}
				break;
		}
	}

	/**
	 * Builds the screen: restores saved flags, reads preferences, loads cached config on a fresh
	 * start, creates the phone tabs or the tablet panes, starts and binds the service, sets up
	 * shake stop, checks for the pro version and, in MC2 mode, adds the stop button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		androidId = Settings.Secure.getString(getBaseContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A null or empty device id is replaced by a fixed string, so the key check and the stored
		// key always have a non-empty value to work with.
		if (androidId == null) {
			androidId = new String("uhrefhf18348zf98h3f1");
		}
		if (androidId.length() < 1) androidId = "34rfuh2uifiu4fiu3fh3iu";
		navDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		LinearLayout layout = (LinearLayout) findViewById(R.id.TableLayoutAd);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
		proVersion = false;
		freshStart = true;
		// A saved state means a recreation: flags come back from the bundle and freshStart turns
		// false, so the config files are not parsed again.
		if (savedInstanceState != null) {
			activityRestarted = savedInstanceState.getBoolean("activityRestarted");
			systemStopped = savedInstanceState.getBoolean("systemStopped");
			proVersion = savedInstanceState.getBoolean("proversion");
			freshStart = false;
		}
		timeHandler = new Handler();
		// Each second the clock advances by 60 / modelFactor model seconds, with integer division.
		// Example: factor 4 at 10:20:50 gives 37265 seconds, which is 10:21:05; a factor above 60
		// adds nothing, and reaching hour 24 sets all fields to zero.
		timeTicker = new Runnable() {
			@Override
			public void run() {
				if (modelFactor > 0) {
					modelTotalSeconds = modelHour * 60 * 60 + modelMinute * 60 + modelSecond;
					modelTotalSeconds += (60 / modelFactor);
					modelSecond = modelTotalSeconds % 60;
					modelHour = modelTotalSeconds / 60 / 60;
					modelMinute = modelTotalSeconds / 60 - modelHour * 60;
					if (modelHour == 24) {
						modelTotalSeconds = modelHour = modelMinute = modelSecond = 0;
					}
				}
				updateTitle();
				if (timeHandler != null) {
					timeHandler.postDelayed(this, 1000);
				}
			}
		};
		// The assignment inside the condition stores the MC2 check in the static mc2Mode before
		// the product id is chosen.
		if (mc2Mode = Mc2Device.isMc2()) {
			proProductId = "remotecs2_pro_mc2_ads_free_2";
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		haltOnDirection = prefs.getBoolean("halt_on_direction", true);
		stopOnShake = prefs.getBoolean("stop_on_shake", false);
		redBackgroundOnStop = prefs.getBoolean("redbackground_on_stop", true);
		useVolumeButtons = prefs.getBoolean("use_volume_buttons", true);
		volumeStepPercent = Integer.valueOf(prefs.getString("step_value_volume_buttons_percent", "10"));
		useStepButtons = prefs.getBoolean("use_step_buttons", false);
		stepPercent = Integer.valueOf(prefs.getString("step_value_buttons_percent", "10"));
		keepScreenOn = prefs.getBoolean("keep_screen_on", true);
		cs2Host = prefs.getString("cs2_ip", "Demo");
		hideStatusBar = prefs.getBoolean("hide_status_bar", false);
		showModelTime = prefs.getBoolean("show_model_time", false);
		updateThrottle = prefs.getBoolean("mc2_update_throttle", false);
		speedGaugeVisible = prefs.getBoolean("mc2_speedgauge_visibility", false);
		functionKey1 = prefs.getString("function_key1", "stepup");
		functionKey2 = prefs.getString("function_key2", "toogledirection");
		functionKey3 = prefs.getString("function_key3", "stepdown");
		functionKey4 = prefs.getString("function_key4", "selectlocomotive");
		setFullscreen(hideStatusBar);
		// An empty host shows a non-cancelable searching dialog that service messages 6536, 6546,
		// 6547, 6548 and 6550 dismiss.
		if (cs2Host.length() == 0) {
			connectProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.text_cs2_searching), true);
		}
		String lastUsed = prefs.getString("lastUsedLocNameList", "");
		if (lastUsed.length() != 0) {
			for (String p : lastUsed.split(";")) {
				// The stored order (newest first) is kept, and duplicates are skipped.
				if (!lastUsedLocNames.contains(p)) lastUsedLocNames.add(p);
			}
		}
		// On a fresh start the cached config files are parsed before any fragment is created, so
		// the fragments find filled maps.
		if (freshStart) {
			loadLocomotives();
			loadMagnetArticles();
			loadRoutes();
			loadTrackLayout();
			navDrawer.reloadItems();
		}
		connection = new RemoteSender();
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The presence of the pager view tells the phone layout from the tablet layout.
		if (viewPager != null) {
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			viewPager.setSaveEnabled(false);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int newState) {
				}

				@Override
				public void onPageSelected(int position) {
					if (rightControlFragment != null) rightControlFragment.restoreLastLocationIfReady();
					if (leftControlFragment != null) leftControlFragment.releaseGridTouch();
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
			});
			// Keeps up to five pages on each side alive instead of destroying their views.
			viewPager.setOffscreenPageLimit(5);
			keepScreenView = tabHost;
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			tabAdapter = new TabsAdapter(this, tabHost, viewPager);
			TabHost.TabSpec tab1 = tabHost.newTabSpec("control1").setIndicator("Control 1", getResources().getDrawable(R.drawable.control_icon));
			TabHost.TabSpec tab2 = tabHost.newTabSpec("memory").setIndicator("Memory", getResources().getDrawable(R.drawable.memory_green_icon));
			TabHost.TabSpec tab3 = tabHost.newTabSpec("keyboard").setIndicator("Keyboard", getResources().getDrawable(R.drawable.keyboard_icon));
			TabHost.TabSpec tab4 = tabHost.newTabSpec("layout").setIndicator("Layout", getResources().getDrawable(R.drawable.layout_icon));
			// The stored order collapses both control entries into one "Control": the default
			// "Control 1;Control 2;Memory;Keyboard;Layout" becomes [Control, Memory, Keyboard,
			// Layout].
			navItemNames = prefs.getString("reorder_controls", "Control 1;Control 2;Memory;Keyboard;Layout")
					.replace("Control 2;", "")
					.replace("Control 1;", "Control;")
					.replace("Control 2", "")
					.replace("Control 1", "Control")
					.split(";");
			tabIndexByName = new HashMap<String, Integer>();
			navItemIcons = new ArrayList<Integer>(navItemNames.length);
			// Only the four known names add a tab and an icon; each recognized name is mapped to
			// its position in the stored list.
			for (int i = 0; i < navItemNames.length; i++) {
				if (navItemNames[i].compareTo("Control") == 0) {
					tabAdapter.addTab(tab1, SpeedControlFragment.class, null);
					navItemIcons.add(R.drawable.control_icon);
					tabIndexByName.put(navItemNames[i], i);
				} else if (navItemNames[i].compareTo("Memory") == 0) {
					tabAdapter.addTab(tab2, MemoryFragment.class, null);
					navItemIcons.add(R.drawable.memory_green_icon);
					tabIndexByName.put(navItemNames[i], i);
				} else if (navItemNames[i].compareTo("Keyboard") == 0) {
					tabAdapter.addTab(tab3, KeyboardFragment.class, null);
					navItemIcons.add(R.drawable.keyboard_icon);
					tabIndexByName.put(navItemNames[i], i);
				} else if (navItemNames[i].compareTo("Layout") == 0) {
					tabAdapter.addTab(tab4, LayoutFragment.class, null);
					navItemIcons.add(R.drawable.layout_icon);
					tabIndexByName.put(navItemNames[i], i);
				}
			}
			actionBar.setListNavigationCallbacks(new NavItemAdapter(getApplicationContext(), R.layout.nav_item, navItemNames), navListener);
		} else {
			// On tablets the speed controls sit in two fixed frames outside the pager, which then
			// only holds the memory, keyboard and layout tabs.
			tabletLayout = true;
			FrameLayout leftFragment = (FrameLayout) findViewById(R.id.frameLayoutControlLeft);
			FrameLayout rightFragment = (FrameLayout) findViewById(R.id.frameLayoutControlRight);
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			if (tabHost != null) {
				tabHost.setup();
				tabletPager = (ViewPager) findViewById(R.id.pagertablet);
				tabletPager.setSaveEnabled(false);
				tabAdapter = new TabsAdapter(this, tabHost, tabletPager);
				TabHost.TabSpec tab2 = tabHost.newTabSpec("memory").setIndicator("Memory", getResources().getDrawable(R.drawable.memory_green_icon));
				TabHost.TabSpec tab3 = tabHost.newTabSpec("keyboard").setIndicator("Keyboard", getResources().getDrawable(R.drawable.keyboard_icon));
				TabHost.TabSpec tab4 = tabHost.newTabSpec("layout").setIndicator("Layout", getResources().getDrawable(R.drawable.layout_icon));
				navItemNames = prefs.getString("reorder_tablet_controls", "Memory;Keyboard;Layout").split(";");
				tabIndexByName = new HashMap<String, Integer>();
				for (int i = 0; i < navItemNames.length; i++) {
					if (navItemNames[i].compareTo("Memory") == 0) {
						tabAdapter.addTab(tab2, MemoryFragment.class, null);
						tabIndexByName.put(navItemNames[i], i);
					} else if (navItemNames[i].compareTo("Keyboard") == 0) {
						tabAdapter.addTab(tab3, KeyboardFragment.class, null);
						tabIndexByName.put(navItemNames[i], i);
					} else if (navItemNames[i].compareTo("Layout") == 0) {
						tabAdapter.addTab(tab4, LayoutFragment.class, null);
						tabIndexByName.put(navItemNames[i], i);
					}
				}
			}
			tabletPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int newState) {
				}

				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
			});
			tabletPager.setOffscreenPageLimit(3);
			keepScreenView = leftFragment;
			// The control fragments are created only without saved state; on recreation the
			// fragment manager restores them itself, and adding them again would duplicate them.
			if (rightFragment != null && savedInstanceState == null) {
				rightControlFragment = new SpeedControlFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutControlRight, rightControlFragment).commit();
			}
			if (leftFragment != null && savedInstanceState == null) {
				leftControlFragment = new SpeedFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutControlLeft, leftControlFragment).commit();
			}
		}
		// The tab comes from the saved bundle on recreation and from the "tab" preference
		// otherwise.
		if (tabHost != null) {
			if (savedInstanceState != null) {
				// The saved tag is missing when tabHost was null at save time.
				String tag = savedInstanceState.getString("tab", "");
				if (tag.length() > 0) {
					tabHost.setCurrentTabByTag(tag);
				}
			} else {
				String tag = prefs.getString("tab", "");
				if (tag.length() > 0) {
					tabHost.setCurrentTabByTag(tag);
				}
			}
		}
		// On a real start, not a recreation, leftover databases "locdb" and "locdb2" are deleted
		// along with the cache, and the image cache directories are created.
		if (!activityRestarted) {
			if (ScreenUtils.databaseExists(this, "locdb")) {
				deleteDatabase("locdb");
				ScreenUtils.clearCache(this);
			}
			if (ScreenUtils.databaseExists(this, "locdb2")) {
				deleteDatabase("locdb2");
				ScreenUtils.clearCache(this);
			}
			File dir1 = new File(getFilesDir().getAbsolutePath() + "/fcticons");
			if (!dir1.exists()) {
				dir1.mkdirs();
			}
			File dir2 = new File(getFilesDir().getAbsolutePath() + "/icons");
			if (!dir2.exists()) {
				dir2.mkdirs();
			}
			File dir3 = new File(getFilesDir().getAbsolutePath() + "/gs");
			if (!dir3.exists()) {
				dir3.mkdirs();
			}
		}
		// The service is started and bound only when not running; onResume binds it as well, and
		// bindCanService skips a second bind.
		if (!CanListenerService.isRunning()) {
			startService(new Intent(this, CanListenerService.class));
			bindCanService();
		}
		// Orientation preference and shake stop apply only off MC2; the shake listener is
		// registered in onResume and removed in onPause.
		if (!mc2Mode) {    // not in MC2 mode
			String screenMode = prefs.getString("use_screen_mode", "auto");
			if (screenMode.compareTo("auto") == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else if (screenMode.compareTo("portrait") == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (screenMode.compareTo("landscape") == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			if (sensorManager != null) {
				shakeDetector = new ShakeDetector();
				shakeDetector.setListener(new ShakeDetector.ShakeListener() {
					@Override
					public void onShake() {
						if (stopOnShake) {
							connection.sendRaw((byte) 0x03, (byte) 0x00, (byte) 0xFF);
						}
					}
				});
			}
		}
		// Index 0 of the array is colorBackground, so getColor(0, ...) reads the theme background
		// and uses the given fallback when it is missing.
		TypedArray typedValue = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
		defaultTextColor = typedValue.getColor(0, 0x00FF00FF);
		typedValue.recycle();
		// After a recreation while stopped the red background is painted again at once.
		if (activityRestarted) {
			if (systemStopped) {
				setWindowBackground(Color.RED);
			}
		}
		// In MC2 mode a stored "key" whose Base64 decoding equals androidId turns pro mode on
		// without asking the billing service.
		if (mc2Mode) {
			if (androidId != null) {
				String key = prefs.getString("key", "Demo");
				if (key.compareTo("Demo") != 0) {
					if (androidId.length() > 0) {
						if ((new String(Base64.decode(key, 0))).compareTo(androidId) == 0) {
							proVersion = true;
						}
					}
				}
			}
		}
		// Without pro mode the owned in-app purchases are queried; a purchased pro product unlocks
		// pro mode, and if none is found the ad banner is loaded on the UI thread.
		if (!proVersion) {

			// setup billing handler
			PurchasesUpdatedListener purchasesUpdatedListener =
					new PurchasesUpdatedListener() {
						@Override
						public void onPurchasesUpdated(
								BillingResult billingResult,
								List purchases) {
						}
					};
			final BillingClient purchaseCheckClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
			purchaseCheckClient.startConnection(new BillingClientStateListener() {
				                @Override
				                public void onBillingSetupFinished(BillingResult billingResult) {
					                if (billingResult.getResponseCode() == 0) {
						                // The BillingClient is ready. Now proceed with querying for purchases
						                Log.d("RemoteCS2", "BillingClient is ready.");
						                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
								                .setProductType("inapp")
								                .build();
						                purchaseCheckClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
							                @Override
							                public void onQueryPurchasesResponse(
									                BillingResult billingResult,
									                List purchases) {
								                Log.d("RemoteCS2", "BillingResult: " + billingResult);
								                Log.d("RemoteCS2", "List of purchases: " + purchases.size());
								                for (int i = 0; i < purchases.size(); i++) {
									                Purchase purchase = (Purchase) purchases.get(i);
									                if (purchase != null) {
										                Log.d("RemoteCS2", "Purchase: " + purchase.getProducts());
										                if (purchase.getProducts().contains(proProductId)) {
											                int purchaseState = purchase.getPurchaseState();
											                Log.d("RemoteCS2", "PurchaseState (getPurchaseState) " + purchaseState);
											                if (purchase.isAcknowledged()) {
												                Log.d("RemoteCS2", "Item is Acknowledged: " + proProductId);

											                } else {
												                Log.d("RemoteCS2", "Item is NOT Acknowledged: " + proProductId);
											                }
											                Log.d("RemoteCS2", "PurchaseState (JSON) " + purchaseState);
											                // State 1 is PURCHASED; state 2 (PENDING) only logs
											                // and state 0 (UNSPECIFIED_STATE) ends the
											                // connection without unlocking.
											                if (purchaseState == 1) {
												                Log.d("RemoteCS2", "This account owns " + proProductId);
												                proVersion = true;
												                if(!purchase.isAcknowledged()){
													                Log.d("RemoteCS2", "Item is NOT Acknowledged: " + proProductId);
													                AcknowledgePurchaseParams acknowledgePurchaseParams =
															                AcknowledgePurchaseParams.newBuilder()
																	                .setPurchaseToken(purchase.getPurchaseToken())
																	                .build();
													                purchaseCheckClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
														                @Override
														                public void onAcknowledgePurchaseResponse(
																                BillingResult acknowledgedPurchaseResonpse) {
															                if (acknowledgedPurchaseResonpse.getResponseCode() == 0) {
																                Log.d("RemoteCS2", "onAcknowledgePurchaseResponse: proversion = true");
															                }
														                }
													                });
												                }
												                Log.d("RemoteCS2", "BillingClient connection state: "+purchaseCheckClient.getConnectionState());
												                purchaseCheckClient.endConnection();
												                Log.d("RemoteCS2", "BillingClient connection state: "+purchaseCheckClient.getConnectionState());
											                } else if (purchaseState == 2) {
												                Log.d("RemoteCS2", "Item in PENDING state: " + proProductId);
											                } else if (purchaseState == 0) {
												                Log.d("RemoteCS2", "Item in UNSPECIFIED_STATE: " + proProductId);
												                Log.d("RemoteCS2", "BillingClient connection state: "+purchaseCheckClient.getConnectionState());
												                purchaseCheckClient.endConnection();
												                Log.d("RemoteCS2", "BillingClient connection state: "+purchaseCheckClient.getConnectionState());
											                }
										                }
									                }
								                }
								                // proVersion is static, so pro mode already set by
								                // the MC2 key or the saved bundle also keeps the
								                // banner away here.
								                if (!proVersion) {
									                Log.d("RemoteCS2", "No valid purchase for "+proProductId);
									                runOnUiThread(new Runnable() {
										                @Override
										                public void run() {
											                loadAdBanner();
										                }
									                });
								                }
							                }
						                });

					                }
				                }

				                @Override
				                public void onBillingServiceDisconnected() {
					                Log.d("RemoteCS2", "BillingClient NOT ready. Service disconnected!");
				                }
			                });
		}
		sdkVersion = Build.VERSION.SDK_INT;
		if (hideStatusBar) {
			getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
		}

		final View decor = getWindow().getDecorView();
		// Whenever the system bars come back, the immersive flags are set again while the status
		// bar is meant to be hidden.
		decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					if (hideStatusBar) {
						decor.setSystemUiVisibility(uiVisibilityFlags);
					}
				}
			}
		});

		// The MC2 stop button is added as a fragment without a view under a tag; a press stops the
		// station or, when it is already stopped, asks for confirmation before the 0x01 frame is
		// sent.
		if (mc2Mode) {
			StopButtonFragment stopButton = StopButtonFragment.newInstance();
			stopButton.setListener(new StopButtonFragment.Listener() {
				@Override
				public void onStopPressed() {
					Log.d("RemoteCS2", "connectedToCS2 = " + connectedToCs2);
					Log.d("RemoteCS2", "systemStopped = " + systemStopped);
					if (connectedToCs2) {
						if (systemStopped) {
							if (!MainActivity.this.isFinishing() && !haltDialogShowing) {
								haltDialogShowing = true;
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setTitle(getString(R.string.text_title_nothalt));
								builder.setIcon(R.drawable.ic_launcher);
								builder.setMessage(getString(R.string.text_nothalt));
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										connection.sendRaw((byte) 0x03, (byte) 0x01, (byte) 0xFF);
										haltDialogShowing = false;
									}
								});
								builder.setCancelable(false);
								builder.create().show();
							}
						} else {
							if (connection != null) connection.sendRaw((byte) 0x03, (byte) 0x00, (byte) 0xFF);
						}
					}
				}

				@Override
				public void onStopReleased() {
				}
			});

			getSupportFragmentManager().beginTransaction().add(stopButton, "mc2:stopButton").commit();
		}
	}

	/**
	 * The menu is built only while the drawer is closed; items that do not apply to the layout or
	 * device are hidden and the stop item shows stop or go from systemStopped.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navDrawer.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main_optionsmenu, menu);
			removeAdsItem = menu.findItem(R.id.itemRemoveAds);
			if (proVersion) {
				if (removeAdsItem != null) removeAdsItem.setVisible(false);
			}
			if (!tabletLayout && !mc2Mode) {
				MenuItem showKeyboard = menu.findItem(R.id.itemShowKeyboard);
				MenuItem showMemory = menu.findItem(R.id.itemShowMemory);
				if (showMemory != null) showMemory.setVisible(false);
				if (showKeyboard != null) showKeyboard.setVisible(false);
			}
			if (mc2Mode) {
				MenuItem mi = menu.findItem(R.id.itemDoStop);
				if (mi != null) {
					mi.setVisible(false);
				}
				mi = menu.findItem(R.id.itemOrientation);
				if (mi != null) {
					mi.setVisible(false);
				}
			} else {
				MenuItem mi = menu.findItem(R.id.itemOrientation);
				if (mi != null) {
					mi.setVisible(false);
				}
			}
			// invalidateOptionsMenu in message 6544 rebuilds the menu, so this icon follows every
			// stop state change.
			MenuItem mstop = menu.findItem(R.id.itemDoStop);
			if (!systemStopped) {
				mstop.setIcon(R.drawable.stop);
			} else {
				mstop.setIcon(R.drawable.go);
			}
			updateActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cleans up the service, LEDs and ad view, and ends the purchase client only while its state
	 * is 2 (CONNECTED).
	 */
	@Override
	protected void onDestroy() {
		disconnectAndCleanup();
		// Clearing timeTicker's handler stops its rescheduling, since the ticker only posts itself
		// again while timeHandler is not null.
		timeHandler = null;
		timeTicker = null;
		navListener = null;
		if (billingClient != null) {
			if (billingClient.getConnectionState() == 2) {
				billingClient.endConnection();
			}
		}
		serviceConnection = null;
		super.onDestroy();
	}

	/**
	 * On MC2 with pro mode the volume keys and buttons 2 and 3 run the four configured function
	 * keys; without pro mode they open the purchase dialog and then fall through to the checks
	 * below.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent arg1) {
		if (mc2Mode && proVersion) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {    // function key 1
				if (functionKey1.compareTo("none") != 0) {
					handleFunctionKey(functionKey1);
				}
				backPressedOnce = false;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {    // function key 3
				if (functionKey3.compareTo("none") != 0) {
					handleFunctionKey(functionKey3);
				}
				backPressedOnce = false;
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_2) {    // function key 2
				if (functionKey2.compareTo("none") != 0) {
					handleFunctionKey(functionKey2);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_3) {    // function key 4
				if (functionKey4.compareTo("none") != 0) {
					handleFunctionKey(functionKey4);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_16) {
				return true;
			}
		} else if (mc2Mode && !proVersion) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				showProVersionDialog();
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				showProVersionDialog();
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_2)
				showProVersionDialog();
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_3)
				showProVersionDialog();
		}
		// Back must be pressed twice in a row to clean up and exit; any key not handled below
		// clears the flag.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backPressedOnce) {
				disconnectAndCleanup();
				System.exit(0);
			} else {
				backPressedOnce = true;
				Toast.makeText(this, getString(R.string.text_clicktwicetoclose), Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!mc2Mode) {    // not in MC2 mode
				if (useVolumeButtons) {
					if (tabletLayout) {
						rightControlFragment.handleSpeedButtonPress();
					} else {
						if (rightControlFragment != null) {
							rightControlFragment.handleSpeedButtonPress();
						}
					}
					backPressedOnce = false;
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (!mc2Mode) {    // not in MC2 mode
				if (useVolumeButtons) {
					if (tabletLayout) {
						rightControlFragment.increaseSpeedStep();
					} else {
						if (rightControlFragment != null) {
							rightControlFragment.increaseSpeedStep();
						}
					}
					backPressedOnce = false;
					return true;
				}
			}
		} else {
			backPressedOnce = false;
		}
		return false;
	}

	/**
	 * Releasing any key ends drag or seek state in the control fragments so later status updates
	 * redraw them again.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (rightControlFragment != null) {
			rightControlFragment.setDragging(false);
		}
		if (leftControlFragment != null) {
			leftControlFragment.setSeekActive(false);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Each menu item maps to one action and returns true; unknown items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemDoStop:
				if (!systemStopped) {
					connection.sendRaw((byte) 0x03, (byte) 0x00, (byte) 0xFF);
				} else {
					// Leaving the stop state needs confirmation, just like the togglestopgo key
					// and the MC2 stop button.
					haltDialogShowing = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.text_title_nothalt));
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage(getString(R.string.text_nothalt));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connection.sendRaw((byte) 0x03, (byte) 0x01, (byte) 0xFF);
							haltDialogShowing = false;
						}
					});
					builder.setCancelable(false);
					builder.create().show();
				}
				return true;

			case R.id.itemOrientation:
				// Portrait or unspecified turns into landscape, and every other requested
				// orientation into portrait.
				int orientation = getRequestedOrientation();
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				return true;
			case R.id.itemExit:
				disconnectAndCleanup();
				System.exit(0);
				return true;
			case R.id.itemHelp:
				showHelpDialog();
				return true;
			case R.id.itemSettings:
				final Intent intent = new Intent(this, MainSettingsActivity.class);
				startActivityForResult(intent, RESULT_OPTIONS);
				return true;
			case R.id.itemSwitchCS2:
				selectCs2();
				return true;
			case R.id.itemReloadCS2:
				// While connected, ScreenUtils.reloadCs2Data runs on its own thread and a sync
				// starts as well, after the note dialog if keyboard_show_note is still on.
				if (connectedToCs2) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ScreenUtils.reloadCs2Data(getApplicationContext());
						}
					}).start();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					boolean doShow = prefs.getBoolean("keyboard_show_note", true);
					if (doShow) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(getString(R.string.keyboard_note));
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage(getString(R.string.keyboard_sync_note));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								syncFromCs2(false);
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					} else {
						syncFromCs2(false);
					}
				}
				return true;
			case R.id.itemSupport:
				PackageInfo pinfo;
				String versionName = "";
				try {
					pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
					versionName = pinfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The mail subject carries " Pro" and the version when known, such as "RemoteCS2
				// Pro v2.1 - Feedback".
				String proSuffix = "";
				if (MainActivity.proVersion) proSuffix = " Pro";
				String versionSuffix = "";
				if (versionName.length() > 0) versionSuffix = " v" + versionName;
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@support.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RemoteCS2" + proSuffix + versionSuffix + " - Feedback");
				if (isIntentHandled(MainActivity.this, emailIntent)) {
					startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.menu_nomailclient));
					builder.setIcon(android.R.drawable.ic_dialog_email);
					builder.setMessage(getString(R.string.menu_nomailclient_desc));
					builder.setPositiveButton("OK", null);
					builder.setCancelable(false);
					builder.create().show();
				}
				return true;
			case R.id.itemShowControl:
				// On phones this shows the control tab; on tablets it toggles both control panes
				// together and redraws their container.
				if (!tabletLayout) {
					tabHost.setCurrentTabByTag("control1");
				} else {
					FrameLayout leftFragment = (FrameLayout) findViewById(R.id.frameLayoutControlLeft);
					FrameLayout rightFragment = (FrameLayout) findViewById(R.id.frameLayoutControlRight);
					RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
					if (container != null && leftFragment != null && rightFragment != null) {
						if (controlsVisible) {
							leftFragment.setVisibility(View.GONE);
							rightFragment.setVisibility(View.GONE);
							controlsVisible = false;
						} else {
							leftFragment.setVisibility(View.VISIBLE);
							rightFragment.setVisibility(View.VISIBLE);
							controlsVisible = true;
						}
						container.invalidate();
					}
				}
				return true;
			case R.id.itemShowMemory:
				tabHost.setCurrentTabByTag("memory");
				return true;
			case R.id.itemShowLayout:
				tabHost.setCurrentTabByTag("layout");
				return true;
			case R.id.itemShowKeyboard:
				tabHost.setCurrentTabByTag("keyboard");
				return true;
			case R.id.itemRemoveAds:
				showProVersionDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Releases everything tied to the foreground: connect dialog, shake listener, service binding,
	 * LEDs and the screen lock; onResume takes them back.
	 */
	@Override
	protected void onPause() {
		dismissConnectDialog();
		if (sensorManager != null) {
			sensorManager.unregisterListener(shakeDetector);
		}
		unbindCanService();
		Mc2Device.setLed(2, false);
		Mc2Device.setLed(1, false);
		if (keepScreenView != null && keepScreenView.getKeepScreenOn()) {
			keepScreenView.setKeepScreenOn(false);
		}
		super.onPause();
	}

	/**
	 * Rebinds the service, registers the accelerometer listener and sets the LEDs from the current
	 * connection state.
	 */
	@Override
	public void onResume() {
		bindCanService();
		if (sensorManager != null) {
			sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
		if (keepScreenOn) {
			if (keepScreenView != null) keepScreenView.setKeepScreenOn(true);
		}
		if (connectedToCs2) {
			Mc2Device.setLed(1, false);
			Mc2Device.setLed(2, true);
		} else {
			Mc2Device.setLed(2, false);
			Mc2Device.setLed(1, true);
		}
		super.onResume();
	}

	/**
	 * Saves the flags onCreate reads back; "activityRestarted" true makes the next onCreate skip
	 * the startup cleanup of databases and cache.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putBoolean("CanListenerServiceRunning", CanListenerService.isRunning());
		bundle.putBoolean("activityRestarted", true);
		bundle.putBoolean("systemStopped", systemStopped);
		bundle.putBoolean("proversion", proVersion);
		if (tabHost != null) {
			String tag = tabHost.getCurrentTabTag();
			bundle.putString("tab", tag);
		}
		freshStart = false;
		// The ticker is stopped here; after recreation it starts again only when message 6544
		// reports a factor above zero.
		if (timeHandler != null) {
			if (timeTicker != null) {
				timeHandler.removeCallbacks(timeTicker);
			}
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus can bring the system bars back, so the immersive flags are set again when
		// focus returns.
		if (hideStatusBar && sdkVersion >= Build.VERSION_CODES.KITKAT) {
			if (hasFocus) {
				getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
			}
		}
	}

	/**
	 * On screens above the large size class the configuration briefly reports a large screen while
	 * the menu opens; the whole screenLayout value is then restored.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int originalScreenLayout = config.screenLayout;
		if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Function icons come from the "fcticons" cache and are scaled to 48 dp square: at density 2.0
	 * that is 96 by 96 pixels.
	 */
	public Bitmap getFctIconBitmap(String imgName, boolean refresh) {
		Bitmap b = loadBitmap(this, cs2Host, imgName, "fcticons", refresh);
		if (b != null) {
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
			return Bitmap.createScaledBitmap(b, width, height, false);
		} else {
			return b;
		}
	}

	@Override
	public void onLocoButtonPressed() {
		selectLocomotive(RESULT_SELECT_LOC1);
	}

	/**
	 * Looks the favorite up by name and hands its address string and name to rightControlFragment,
	 * like a result from the selection activity.
	 */
	@Override
	public void onFavoriteSelected(int position, String locName) {    // preselect loco
		updateActionBar();
		if (locosById.containsKey(locName)) {
			Decoder loc = locosById.get(locName);
			if (loc != null) {
				String address = ScreenUtils.bytesToString(loc.getData());
				rightControlFragment.selectLocation(address, locName);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service for this binding if it is not running yet.
	 */
	void bindCanService() {
		if (!serviceBound) {
			bindService(new Intent(this, CanListenerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	/**
	 * Message 2 is sent while the messenger still works, before the binding is dropped.
	 */
	void unbindCanService() {
		if (serviceBound) {
			if (serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Dispatches each service message by its what code to connection handling, stop state, model
	 * time and fragment updates; codes not listed go to the default Handler.
	 */
	class ServiceMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			boolean found;
			// A preferences editor and a dialog builder are made for every message, though only
			// some cases use them.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor ed = prefs.edit();
			String reply;
			String key;
			int value;
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			switch (msg.what) {
				case 6536:    // can't connect - port in use
					// The dialog's OK cleans up and exits the process; cancelling it leaves the
					// app running without a connection.
					dismissConnectDialog();
					builder.setTitle(getString(R.string.text_cs2_noconnection));
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage(getString(R.string.text_cs2_portinuse));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							disconnectAndCleanup();
							System.exit(0);
						}
					});
					builder.setCancelable(true);
					builder.create().show();
					break;
				case 6548:
					// On a fresh start this opens station selection; on a recreation only the
					// connect dialog closes.
					dismissConnectDialog();
					if (MainActivity.this.freshStart) {
						selectCs2();
					}
					break;
				case 6546:    // connected to the cs2, update cs2 address
					// The host reported by the service is stored in cs2_ip and the user is offered
					// a sync; a missing "srvIP" still nulls cs2Host but skips the rest.
					dismissConnectDialog();
					data = msg.getData();
					reply = data.getString("srvIP");
					cs2Host = reply;
					if (reply != null) {
						systemStopped = data.getBoolean("systemStopped", false);
						ed.putString("cs2_ip", cs2Host);
						ed.commit();
						builder.setTitle(getString(R.string.text_cs2_gotconnection));
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage(getString(R.string.text_new_cs2_found_1) + " " + cs2Host + " " + getString(R.string.text_new_cs2_found_2));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								syncFromCs2(true);
							}
						});
						builder.setCancelable(true);
						builder.create().show();
						setConnected(true);
					}
					break;
				case 6547:    // connected to the cs2, update cs2 address
					dismissConnectDialog();
					data = msg.getData();
					reply = data.getString("srvIP");
					cs2Host = reply;
					if (reply != null) {
						systemStopped = data.getBoolean("systemStopped", false);
						ed.putString("cs2_ip", cs2Host);
						ed.commit();
						builder.setTitle(getString(R.string.text_cs2_gotconnection));
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage(getString(R.string.text_new_cs2_found_1) + " " + cs2Host + " " + getString(R.string.text_new_cs2_found_2));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								syncFromCs2(true);
							}
						});
						builder.setCancelable(true);
						builder.create().show();
						setConnected(true);
					}
					break;
				case 6550:    // connected to the cs2
					// Only on a fresh start are the connected toast, the LEDs and the changelog
					// check done; status requests, stop state and the fragments' last locos follow
					// on every connect.
					dismissConnectDialog();
					if (MainActivity.this.freshStart) {
						Toast.makeText(MainActivity.this, getString(R.string.text_cs2_connected), Toast.LENGTH_LONG).show();
						Mc2Device.setLed(1, false);
						Mc2Device.setLed(2, true);
						try {
							SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							// A stored "showChangelog" of 0 means first run and only records
							// versionCode; a stored 41 with current 42 shows help once and stores
							// 42.
							if (appPrefs.getInt("showChangelog", 0) > 0) {
								// show the help dialog once after an update
								if (appPrefs.getInt("showChangelog", 0) < getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
									SharedPreferences.Editor appEd = appPrefs.edit();
									appEd.putInt("showChangelog", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
									appEd.commit();
									showHelpDialog();
								}
							} else {
								SharedPreferences.Editor appEd = appPrefs.edit();
								appEd.putInt("showChangelog", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
								appEd.commit();
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					if (connection != null) connection.requestAccessoryStatus();
					systemStopped = msg.getData().getBoolean("systemStopped", false);
					setConnected(true);
					if (rightControlFragment != null) {
						rightControlFragment.restoreLastLocation();
						rightControlFragment.setControlsEnabled(true);
					}
					if (leftControlFragment != null) {
						leftControlFragment.restoreLastLocation();
						leftControlFragment.setControlsEnabled(true);
					}
					// Only pro users get the automatic config download after connecting.
					if (proVersion) {
						startConfigDownload();
					}
					break;
				case 8194:
					// 8194 to 8196 end a pending command; 8195 and 8196 also ask for track or loco
					// status.
					commandPending = false;
					break;
				case 8195:
					commandPending = false;
					if (connection != null) connection.requestTrackStatus();
					break;
				case 8196:
					commandPending = false;
					if (connection != null) connection.requestLocoStatus();
					break;
				case 6544:    // change stop button on systemstate response from cs2
					// Both control fragments' stop toggles and the window background follow the
					// reported stop state: stopped gives green text, a red background and LED 1
					// blinking, running restores the theme background.
					systemStopped = msg.getData().getBoolean("systemStopped", false);
					setConnected(true);
					if (rightControlFragment != null && rightControlFragment.getView() != null) {
						// set text toggle button color
						ToggleButton toggStop = (ToggleButton) rightControlFragment.getView().findViewById(R.id.ToggleButtonStop);
						if (toggStop != null) {
							toggStop.setChecked(systemStopped);
							if (systemStopped) {
								toggStop.setTextColor(Color.GREEN);
								setWindowBackground(Color.RED);
							} else {
								toggStop.setTextColor(Color.RED);
								setWindowBackground(defaultTextColor);
							}
						}
					}
					if (leftControlFragment != null && leftControlFragment.getView() != null) {
						ToggleButton toggStop = (ToggleButton) leftControlFragment.getView().findViewById(R.id.ToggleButtonStop);
						if (toggStop != null) {
							toggStop.setChecked(systemStopped);
							if (systemStopped) {
								toggStop.setTextColor(Color.GREEN);
								setWindowBackground(Color.RED);
							} else {
								toggStop.setTextColor(Color.RED);
								setWindowBackground(defaultTextColor);
							}
						}
					}
					if (systemStopped) {
						Mc2Device.setLed(2, false);
						Mc2Device.blinkLed(1, 250, 250);
					} else {
						Mc2Device.setLed(1, false);
						Mc2Device.setLed(2, true);
					}
					invalidateOptionsMenu();
					// The clock fields are taken from the message only while model time is shown;
					// factor 0 stops the ticker, and a factor above zero restarts it so exactly
					// one post is pending.
					if (showModelTime) {
						modelHour = msg.getData().getInt("mzHour", 0);
						modelMinute = msg.getData().getInt("mzMinute", 0);
						modelFactor = msg.getData().getInt("mzFactor", 0);
						ActionBar ab = getSupportActionBar();
						ab.setDisplayShowTitleEnabled(true);
						updateTitle();
						if (modelFactor == 0) {
							if (timeHandler != null) {
								if (timeTicker != null) {
									timeHandler.removeCallbacks(timeTicker);
								}
							}
						}
						if (modelFactor > 0) {
							if (timeHandler != null) {
								if (timeTicker != null) {
									timeHandler.removeCallbacks(timeTicker);
									timeHandler.postDelayed(timeTicker, 1000);
								}
							}
						}
					}
					break;
				case 8198:    // loco status response
					setConnected(true);
					systemStopped = msg.getData().getBoolean("systemStopped", false);
					found = false;
					if (rightControlFragment != null && rightControlFragment.matchesLoco(msg.getData().getString("key"))) {
						// Only values above -1 are applied, so -1 leaves that field as it is; a
						// fragment is redrawn unless the user is dragging its control.
						if (msg.getData().getInt("speed") > -1)
							rightControlFragment.setLocoSpeed(msg.getData().getInt("speed"));
						if (msg.getData().getInt("direction") > -1)
							rightControlFragment.setLocoDirection(msg.getData().getInt("direction"));
						if (msg.getData().getInt("funcindex") > -1 && msg.getData().getInt("funcvalue") > -1)
							rightControlFragment.setLocoFunction(msg.getData().getInt("funcindex"), msg.getData().getInt("funcvalue"));
						if (!rightControlFragment.isDragging()) rightControlFragment.refreshLocation(rightControlFragment.getCurrentLocName());
						found = true;
					}
					if (leftControlFragment != null && leftControlFragment.matchesLoco(msg.getData().getString("key"))) {
						if (msg.getData().getInt("speed") > -1)
							leftControlFragment.setLocoSpeed(msg.getData().getInt("speed"));
						if (msg.getData().getInt("direction") > -1)
							leftControlFragment.setLocoDirection(msg.getData().getInt("direction"));
						if (msg.getData().getInt("funcindex") > -1 && msg.getData().getInt("funcvalue") > -1)
							leftControlFragment.setLocoFunction(msg.getData().getInt("funcindex"), msg.getData().getInt("funcvalue"));
						if (!leftControlFragment.isSeekActive()) leftControlFragment.refreshLocation(leftControlFragment.getCurrentLocName());
						found = true;
					}
					// The cached Decoder is updated only when neither fragment shows that loco, so
					// each status update ends up in exactly one place.
					if (!found && locosByAddress.containsKey(msg.getData().getString("key"))) {
						Decoder loc = locosByAddress.get(msg.getData().getString("key"));
						if (loc != null) {
							// On the cached loco, the speed is stored through setSpeed and the
							// direction through setDirection.
							if (msg.getData().getInt("speed") > -1) loc.setSpeed(msg.getData().getInt("speed"));
							if (msg.getData().getInt("direction") > -1)
								loc.setDirection(msg.getData().getInt("direction"));
							if (msg.getData().getInt("funcindex") > -1 && msg.getData().getInt("funcvalue") > -1)
								loc.setFunctionState(msg.getData().getInt("funcindex"), msg.getData().getInt("funcvalue"));
						}
					}
					break;
				case 6551:
					// Switch, direction, layout and memory updates go to the matching fragment by
					// key, and each one marks the connection as up.
					key = msg.getData().getString("key");
					setConnected(true);
					if (keyboardFragment != null) keyboardFragment.refreshSwitch(key);
					break;
				case 6552:
					key = msg.getData().getString("key");
					value = msg.getData().getInt("value");
					setConnected(true);
					if (keyboardFragment != null) keyboardFragment.updateDirectionButtons(key, value);
					break;
				case 8192:
					key = msg.getData().getString("key");
					value = msg.getData().getInt("value");
					setConnected(true);
					if (layoutFragment != null) layoutFragment.updateItems(key, value);
					break;
				case 6553:
					key = msg.getData().getString("key");
					value = msg.getData().getInt("value");
					setConnected(true);
					if (memoryFragment != null) memoryFragment.updateMemoryIcon(key, value);
					if (layoutFragment != null) layoutFragment.refreshLayout();
					break;
				case 8193:
					setConnected(true);
					if (layoutFragment != null) layoutFragment.refreshLayout();
					if (memoryFragment != null) memoryFragment.refreshAdapter();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Builds every navigation row from navItemNames and navItemIcons at the same position; a new
	 * row is inflated on every call, for the drop-down and the closed view alike.
	 */
	public class NavItemAdapter extends ArrayAdapter {
		public NavItemAdapter(Context context, int resourceId, String[] items) {
			super(context, resourceId, items);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.nav_item,parent, false);
			TextView label = (TextView)row.findViewById(R.id.textNavName);
			label.setText(navItemNames[position]);
			ImageView icon = (ImageView)row.findViewById(R.id.imgNavIcon);
			icon.setImageResource((Integer) navItemIcons.get(position));
			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.nav_item,parent, false);
			TextView label = (TextView)row.findViewById(R.id.textNavName);
			label.setText(navItemNames[position]);
			ImageView icon = (ImageView)row.findViewById(R.id.imgNavIcon);
			icon.setImageResource((Integer) navItemIcons.get(position));
			return row;
		}
	}
}
