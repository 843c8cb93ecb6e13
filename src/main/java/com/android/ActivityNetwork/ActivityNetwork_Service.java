/*
 * Runs packet capture through a native daemon reached over a socket named "netdiag", writing logs
 * either to phone storage (/data) or to an SD card path. onStartCommand reads the boot and button
 * flags from its intent, connects with up to two attempts, and posts MSG_INIT (start) or MSG_STOP
 * to mHandler. The handler checks mount state and free space, then sends tcpdump command strings.
 * Results from the daemon come back into the same handler as bit-coded messages, which update the
 * persisted status, the notification and the broadcasts to the logger UIs. Broadcast receivers for
 * media, storage, deletion and tag events, plus a polling thread on eng builds, feed MSG_CHECK,
 * MSG_INIT, MSG_STOP or MSG_TAG into that handler, and all of them share the Properties read
 * through NetworkSetting.
 */
package com.android.ActivityNetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Started service with no binding; its state is kept both in fields and in the config file that
 * NetworkSetting loads and saves on almost every step.
 */
public class ActivityNetwork_Service  extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; while it is null the handler logs and drops every
     * message, so work posted after destruction is ignored.
     */
    protected static ActivityNetwork_Service Aservice;
    public static final String BROADCAST_KEY_FOLDERPATH = "";

	private static final boolean DBG = true;
	
	private static final String TAG = "ActivityNetwork_Service";
    public static final String EXTRA_FILESIZE = "com.android.ActivityNetwork.LOGSIZE";
	public final static String EXTRA_LOGPATH = "com.android.ActivityNetwork.LOGPATH";
	public static final String EXTRA_LOGPATHTYPE = "com.android.ActivityNetwork.LOGPATHTYPE";

    public static final String EXTRA_Update_UI = "com.android.ActivityNetwork.Update_UI";
    public static final String EXTRA_Device_Bootup = "com.android.ActivityNetwork.DEVICEBOOTUP";
    public static final String EXTRA_COMMON_UI  = "com.mediatek.syslogger.action";
    public static final String LOW_STORAGE = "com.android.ActivityNetwork.LOW_STORAGE";
    public static final String FILE_DELETE = "com.mediatek.filemanager.ACTION_DELETE";
    public static final String FILE_TAG = "com.mediatek.log2server.EXCEPTION_HAPPEND";
    public static final int MAX_LOG_SIZE = 1024;

    public static final String SDCARD_DAMAGE = "com.android.ActivityNetwork.SDCARD_DAMAGE";
    
    static final String SERVICE_START_ACTION = "com.android.ActivityNetwork.ActivityNetwork_Service";
    private Thread mfilemonitorThread = null;
    private Button mButtonStart;
    private Button mButtonStop;
    private boolean mStatusOn = false;

    /**
     * Socket name handed to each new NlConnection; every connect attempt in this class targets it.
     */
    final String network_service = "netdiag";
    private static int MSG_TYPE = 0;
    private static final int MSG_CLEARLOG = 1;
    private static final int MSG_RUNCOMMAND   = 2; 
    private static final int MSG_DIE  = 3;
    private static final int MSG_INIT  = 4;	
	private static final int MSG_CONN_FAIL    = 5;
    private static final int MSG_STOP    = 6;
    private static final int MSG_SD    = 7;
    private static final int MSG_STOPCOMMAND   = 8; 
    private static final int MSG_ALIVE = 9;
    private static final int MSG_REJECT  = 10;
    private static final int MSG_LOW  = 11;	
	private static final int MSG_STOPDIAG    = 12;
	private static final int MSG_CHECK    = 13;
	private static final int MSG_TAG    = 14;
	/**
	 * 136 is 0x88, so it passes the handler's "what >= 32" test with the stop bit 0x8 and the OK
	 * bit 0x80 set; posting it runs the same path as a successful stop reply from the daemon.
	 */
	private static final int MSG_STOPCOMMAND_SUCCESS = 136;
	private static final int MSG_STOP_TCPDUMP_COMMAND = 16;
	/**
	 * Field rather than local because the digit check in MSG_INIT compares it with the string
	 * length after the loop ends.
	 */
	int i;
	private IntentFilter mIntentFilterSDCard;
	private IntentFilter mIntentFilterStorage;
	/**
	 * Requested log size in MB, compared directly against the MB figure from
	 * getAvailableExternalMemorySize.
	 */
	private long log_size_lng=0;
	private String mLogSize = null;
	private NotificationManager mNM;
	String prop_logpath;
    
	/**
	 * Cleared when the logging SD card is removed while capture is running and set again on
	 * MEDIA_MOUNTED; the file monitor thread polls only while it is true.
	 */
	static boolean mount_sd = true;
	/**
	 * Directory passed to NetworkSetting, whose loadConfig and saveConfig hold the keys and values
	 * declared below.
	 */
	private String mNetworkSetting_path = "/data/data/com.android.ActivityNetwork/files";
    /**
     * Each key below has a pair of string values; the code compares with equals against these
     * exact strings, so any other stored value matches neither state.
     */
    private String mServiceBootOptionTag = "service_boot_option";
    private String mServiceOnBootEnabled = "true";
    private String mServiceOnBootDisabled  = "false";

    private String mLogPathTag  = "log_path";
    private String mLogPathPhone  = "/data";
    private String mLogPathSdCard = "/sdcard";
    
    private String mServiceStatusTag  = "service_status";
    private String mServiceRunning    = "service_running";
    private String mServiceStopped    = "service_stopped";
    private String mServiceSync = "UI_prop_sync";
    private String mServiceSyncYes = "yes";
    private String mServiceSyncNo = "no";
    private String mServiceLogSizeTag = "input_log_size";
    
    private String log_size = "0";
    /**
     * Kept as the strings "true" or "false". MSG_INIT only sends the start command while it is
     * "true" and then resets it to "false".
     */
    private String isBootup = "false";
    private String isButtonEnable = "false";
    
    private int notify_id = 54321;
    private NetworkSetting mNetworkSetting;
    private NlConnection mNlConnection = null;
    private boolean curWriteToPhone = true;
    StorageManager extStorageManager = null;
    
    /**
     * Commands sent to the daemon; the two start commands get "_" plus the size appended, for
     * example "tcpdump_sdcard_start_200".
     */
    final String tcpdump_data_start = "tcpdump_data_start";
    final String tcpdump_data_stop = "tcpdump_data_stop";
    final String tcpdump_sdcard_start = "tcpdump_sdcard_start";
    final String tcpdump_sdcard_stop = "tcpdump_sdcard_stop";
    final String tcpdump_sdcard_check = "tcpdump_sdcard_check";
    final String tcpdump_sdcard_tag = "tcpdump_sdcard_tag";

    private String clear_data = "clear_data_start";
    private String clear_sdcard = "clear_sdcard_start";
    private String kill_data = "kill_data_start";

    private String Clear_log_title = "Clear log:";
    /**
     * The four titles that the handler compares against are Tcpdump_title, Stop_tcpdump_title,
     * Tag_title and Check_stop_tcpdump_title; the handler uses them to classify daemon results.
     */
    private String Run_command_title = "Run command:";
    private String Stop_command_title = "Stop command:";
    private String Check_stop_tcpdump_title = "Stop tcpdump_check:";
    private String Tcpdump_title = "Tcpdump:";
    private String Stop_tcpdump_title = "Stop tcpdump:";
    private String Tag_title = "Tag log:";

    //sd card
    private String mNetworkSetting_config_path = "/system/etc";
    /**
     * Fallback source of the log path: getSDPATH reads this file only when the
     * persist.radio.log2sd.path system property is empty.
     */
    private String mNetworkSetting_config_name = "mtklog-config.prop";
    File mdir = new File(mNetworkSetting_config_path);
    File mFile = new File(mNetworkSetting_config_path, mNetworkSetting_config_name);
    Properties properties_config = new Properties();
    FileInputStream mfileInputStream = null;
	/**
	 * Set in onDestroy so that the file monitor loop ends after its next 2 s sleep.
	 */
	boolean stopflag=false;

    
	/**
	 * Reacts only to media events for the volume that getSDPATH currently names, pausing or
	 * restarting capture as that card leaves or returns.
	 */
	private BroadcastReceiver mIntentReceiverSDCard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			Properties prop = mNetworkSetting.loadConfig();
			Log.e(TAG, "receive intent: " + action);
			// The volume comes from the "storage_volume" extra; without it, or without a path, the
			// intent is logged and ignored.
			StorageVolume sv = (StorageVolume)intent.getExtra("storage_volume");
			if ( sv == null ) {
				Log.e(TAG, "StorageVolume is null!");
			}
			else{
				String SD_PATH = sv.getPath();
				if( (SD_PATH == null) || (SD_PATH.equals("")) ){
					Log.e(TAG, "Can not get sdcard path!");
				}
				else{
					String SDpath = getSDPATH();
					// Events from other volumes are dropped; for example, a mount of /mnt/sdcard2
					// is ignored while the log path is /mnt/sdcard.
					if(SD_PATH.equals(SDpath) == false){
						Log.d(TAG, "Ignore intent: The intent is sent by " + SD_PATH);
					}
					else{
						Log.e(TAG, "onReceive SDpath changed to "+SDpath);
						if (action.equals("android.intent.action.MEDIA_BAD_REMOVAL") || action.equals("android.intent.action.MEDIA_REMOVED") || action.equals("android.intent.action.MEDIA_EJECT")) {	//Make sdcard when disk exception
							Log.d(TAG, "runtime receive " + intent.getAction());
							// Acts only when capture is running, the boot option is enabled and
							// the saved log path is the SD card; otherwise only a log line is
							// written.
							if ((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning)
									&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled) 
									&& prop.getProperty(mLogPathTag, mLogPathPhone).equals(mLogPathSdCard) ) {
								// MSG_CHECK asks the daemon for a check-stop; if there is no
								// socket the handler posts MSG_STOPCOMMAND_SUCCESS, which ends in
								// the stopped state.
								mHandler.sendEmptyMessage(MSG_CHECK);
								// Stops the file monitor from treating the vanished card's files
								// as deleted.
								mount_sd = false;
								Intent itCommonUI = new Intent("com.android.ActivityNetwork.APLogger_START");
								itCommonUI.putExtra("Return", "NoSDCard");
								sendBroadcast(itCommonUI);
								showNotification(android.R.drawable.star_big_off, false);
								Log.d(TAG, "sendBroadcast(itCommonUI) Utils.RETURN_NOSD ");	
							} else {
								Log.e(TAG, "handler == null");
							}
						} 
						if (action.equals("android.intent.action.MEDIA_MOUNTED")) { //SD card is ready again
							Log.d(TAG, "runtime receive " + intent.getAction());
							if( extStorageManager == null ) {
								extStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
							}  
							String Mount_who = "mounted";
							SDpath = getSDPATH();
							// Mount state comes from Environment for /mnt/sdcard and from
							// StorageManager for /mnt/sdcard2; any other path keeps the preset
							// "mounted".
							if( SDpath.equals("/mnt/sdcard") ){
								Mount_who = Environment.getExternalStorageState();
							}
							else if(SDpath.equals("/mnt/sdcard2")){
								Mount_who = extStorageManager.getVolumeState(SDpath);
								Log.e(TAG,"SDpath changed to "+SDpath);
							}
							if (Mount_who.equals("mounted")) {
								mount_sd=true;
								Log.d(TAG, "SDCARD has readyyyyyyyyyyy");

								if (mHandler == null) {
									Log.e(TAG, "handler == null");
								} else {

									String buildType = SystemProperties.get("ro.build.type");
									// Running with boot enabled means capture was on before the
									// card left, so MSG_INIT restarts it.
									if(prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning)
											&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)){
										Log.d(TAG, "Because SD is ready, so continue starting tcpdump");
										mHandler.sendEmptyMessage(MSG_INIT);  								
										// The receiver and mHandler both run on the main thread,
										// so this assignment is done before MSG_INIT is handled,
										// and MSG_INIT then sends the start command.
										isBootup = "true";

									}
									else if(prop.getProperty(mServiceStatusTag, mServiceRunning).equals(mServiceStopped)
											&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled).equals(mServiceOnBootDisabled)){
										Log.d(TAG, "Because SD is ready, so continue stopping tcpdump");
										mHandler.sendEmptyMessage(MSG_STOP);  								
										isBootup = "true";
									}
								}
							}
						}	
					}
				}
			}
		}
	};

	/**
	 * Registered with two filters in onCreate: one with the file scheme for deletions, and one
	 * without data for low storage and tagging.
	 */
	private BroadcastReceiver mIntentReceiverStorage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			Log.d(TAG, "runtime receive intent: " + action);
			String SDpath ;
			// Low storage only requests a check-stop, and only when capture is running with the
			// boot option enabled.
			if (action.equals("android.intent.action.DEVICE_STORAGE_LOW")) {  //Storage is low
				Log.d(TAG, "Low Storage!");
				Log.d(TAG, "Currnet write to sdcard!");
				Properties prop = mNetworkSetting.loadConfig();
				if ((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning) 
						&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)){
					mHandler.sendEmptyMessage(MSG_CHECK);
				} else {
					Log.e(TAG, "handler == null");
				}
			} 	
			else if (action.equals(FILE_DELETE)) {	//File is deleted				
				Log.d(TAG, "File Deleted");	
				// The data string is the file URI of the deleted item, compared below against the
				// netlog folder under the log path.
				String File_deleted = intent.getDataString();
				Log.d(TAG, "File Deleted: " + File_deleted);
				
				String FILE_delete_cmp = "";
				SDpath = SystemProperties.get("persist.radio.log2sd.path");
				if( (SDpath == null) || (SDpath.equals("")) ){
					Log.d(TAG, "persist.radio.log2sd.path has not set!");
					SDpath="/mnt/sdcard";
				}
				if(SDpath.equals("/mnt/sdcard")){
					FILE_delete_cmp = "file:///mnt/sdcard/mtklog/netlog/";
				}
				else{
					FILE_delete_cmp = "file://" + SDpath + "/mtklog/netlog/";
				}
				// The comparison uses the prefix minus its last character, so deleting the netlog
				// folder itself, a URI with no trailing slash, also matches.
				if (File_deleted.regionMatches(0, FILE_delete_cmp,0,FILE_delete_cmp.length() - 1)) {
					Log.d(TAG, "File Deleted is " + SDpath + "/mtklog/netlog/");
					Properties prop = mNetworkSetting.loadConfig();					
					if ((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning) 
							&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)){
						// Deleting the capture files while running stops capture, tells the UI it
						// stopped normally, and saves stopped and boot disabled so it does not
						// restart at boot.
						mHandler.sendEmptyMessage(MSG_CHECK);

						Intent itCommonUI = new Intent("com.android.ActivityNetwork.APLogger_STOP");
						itCommonUI.putExtra("Return", "Normal");
						sendBroadcast(itCommonUI);
						prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
						prop.put(mServiceStatusTag, mServiceStopped);	
						// A saveConfig result of 1 is handled as the device being out of space:
						// showStorageFull("Device") broadcasts NandFull.
						if (mNetworkSetting.saveConfig(prop) == 1) {
							showStorageFull("Device");
						}
						showNotification(android.R.drawable.star_big_off, false);
					} 
					else if((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceRunning).equals(mServiceStopped) 
							&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled).equals(mServiceOnBootDisabled)){
						Log.d(TAG, "File Deleted has been processed, stop button is pressed");
					}
				}															
			} 
			else if (action.equals(FILE_TAG) && (mHandler != null)) {	//Exception happened: tag the log
				mHandler.sendEmptyMessage(MSG_TAG);
			}
			
		}
	};

	/**
	 * Central dispatcher on the main thread. Commands from onStartCommand and the receivers arrive
	 * here, and so does anything NlConnection posts, because each connection is built with this
	 * handler.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One Properties object is loaded per message; branches change it and save it back
			// with saveConfig.
			Properties prop = mNetworkSetting.loadConfig();
            Intent itCommonUI = new Intent(EXTRA_COMMON_UI); 

			if(Aservice == null ) {
				Log.d(TAG,String.format("Unhandle message %d\n", msg.what));
				super.handleMessage(msg);
			} else {

				Log.e(TAG, "receive message type is " + msg.what);

				// Start path: reconnect if needed, save the log path, check mount and space, then
				// send the start command only when isBootup is "true".
				if(msg.what == MSG_INIT) {  //isBootup=true and readConfig sucessfully, connect to activitynetwork and start tcpdump
					itCommonUI.putExtra("From", "ActivityNetworkLog");
					itCommonUI.putExtra("To", "CommonUI");
					itCommonUI.putExtra("Command", "Start");
					Log.d(TAG, "send intent to commonUI: readConfig() sucess");
					Log.d(TAG, "Current write to sdcard!");
					
					// With 2, connect() is tried at most twice with a 2 s sleep after each
					// failure, blocking the main thread up to about 4 s.
					int retrynum = 2;
					if (mNlConnection == null || mNlConnection.socket == null) {
						mNlConnection = new NlConnection(network_service,mHandler);
						try {
							while(retrynum !=0 && ! mNlConnection.connect()){
								Thread.sleep(2000);
								Log.e(TAG, "Connection retry");
								retrynum--;
							}
						} catch (Exception ex) {
							Log.e(TAG, "thread " + ex.toString());
						}  
					}
					Log.d(TAG, "mNlConnection "+ mNlConnection.socket);  

					// Failure needs both conditions; a socket obtained on the last attempt still
					// counts as connected.
					if(retrynum == 0 && mNlConnection.socket == null) {
						// Clearing the boot option keeps a daemon that is unreachable from being
						// retried at the next start.
						if(prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)) {
							prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);	
							prop.put(mServiceStatusTag, mServiceStopped);	
							if (mNetworkSetting.saveConfig(prop) == 1) {
								showStorageFull("Device");
							}
						}
						Log.e(TAG, "Unable connect to activitynetwork, exit");
						itCommonUI.putExtra("Return", "DaemonUnable");
						sendBroadcast(itCommonUI);
						Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
						sendBroadcast(ActivityIt_FAIL);    // update ActivityNetwork UI as start fail
						Log.d(TAG, "send intent to commonUI: Connect to Daemon error!");
					} 
					else{
						if( extStorageManager == null ) {
							extStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
						}
						String SDpath = getSDPATH();
						// The saved log path follows the resolved path: "/data" maps to the phone
						// value, and every other path maps to the SD card value.
						if(SDpath.equals("/data")){
							prop.put(mLogPathTag, mLogPathPhone);
						}
						else{
							prop.put(mLogPathTag, mLogPathSdCard);
						}					
						mNetworkSetting.saveConfig(prop);						

						String Mount_who = "mounted";
						if( SDpath.equals("/mnt/sdcard") ){
							Mount_who = Environment.getExternalStorageState();
						}
						else if(SDpath.equals("/mnt/sdcard2")){
							Mount_who = extStorageManager.getVolumeState(SDpath);
							Log.e(TAG,"SDpath changed to "+SDpath);
						}
						if (Mount_who.equals("mounted")) {	//SD card ready
							// A missing key falls back to "200"; the next check also replaces an
							// empty string or "0".
							mLogSize = prop.getProperty(mServiceLogSizeTag, "200");	//Current tcpdump write log size, default is 200MB. Adjust here can change it
							if(mLogSize == null  || mLogSize.equals("") || mLogSize.equals("0")) {
								mLogSize = "200";
							}
							// fall back to the default size when the value is not purely numeric
							for(i=0;i<mLogSize.length();i++) {
								if(!(Character.isDigit(mLogSize.charAt(i)))) {
									Log.e(TAG,"text has not only digital numbers but other "+mLogSize.charAt(i));
									break;
								}
							}
							// If the loop stopped early, i is smaller than the length. For
							// example, "15a" breaks at i=2 and falls back to 200, while "150" runs
							// to i=3 and parses as 150.
							if (i != mLogSize.length()){
								mLogSize = "200";
								log_size_lng = 200;
							}
							else{
								log_size_lng = Long.parseLong(mLogSize);
							}
							Log.d(TAG, "Log size " + mLogSize + "parse long:" + String.valueOf(log_size_lng));					
							// Needs more than 50 MB free and more than the log size. For example,
							// a size of 200 with 180 MB free fails, and 300 MB free passes.
							if((getAvailableExternalMemorySize() > 50) &&
									getAvailableExternalMemorySize() > log_size_lng) {  //There is enough space on sdcard
								// When this is not a boot or button start, nothing is sent,
								// because no start was requested.
								if (isBootup.equals("true")) {
									Log.d(TAG, "Boot up!");
									// Mount state is read a second time just before sending, so a
									// card removed during the checks above falls to the waiting
									// branch.
									if( SDpath.equals("/mnt/sdcard") ){
										Mount_who = Environment.getExternalStorageState();
									}
									else if(SDpath.equals("/mnt/sdcard2")){
										Mount_who = extStorageManager.getVolumeState(SDpath);
										Log.e(TAG,"SDpath changed to "+SDpath);
									}
									if (Mount_who.equals("mounted")) {	//SD card ready	
										Log.d(TAG, "sdcard is already mounted,send tcpdump_sdcard_start");
										if ((mNlConnection != null) && mNlConnection.socket != null) {
											try {
												// The "/data" path uses the phone start command;
												// every other path uses the SD card command with the
												// same size suffix.
												if(SDpath.equals("/data")){
													mNlConnection.sendCmd(tcpdump_data_start+"_"+mLogSize);
											    }
											    else{
											    	mNlConnection.sendCmd(tcpdump_sdcard_start+"_"+mLogSize);
											    }
											} catch (Exception ex) {
												Log.e(TAG, "thread mNlConnection.sendCmd(tcpdump_sdcard_start)" + ex.toString());
											}   
										}
									}
									else{
										Log.d(TAG,"sdcard is not ready, waiting...");
										sendEmptyMessage(MSG_CHECK);

										Intent ActivityIt_NO = new Intent("com.android.ActivityNetwork.APLogger_START");
										ActivityIt_NO.putExtra("Return", "SDCardFull");
										sendBroadcast(ActivityIt_NO);    // update ActivityNetwork UI as start fail if sdcard has been removed
									}
									// Reset so that later MSG_INIT messages without a new request
									// do not send another start.
									isBootup = "false";
								}
							} 
							else {	//There is no enough space on sdcard
								// Out of space: a running status is saved as stopped, and the UI
								// and logger UI are told the SD card is full.
								if (prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning)) {
									prop.put(mServiceStatusTag, mServiceStopped);	
									if(mNetworkSetting.saveConfig(prop) == 1) {
										showStorageFull("Device");
									}
								}
								Log.e(TAG, "No Enough Space on SD card");
								itCommonUI.putExtra("Return", "SDCardFull");
								sendBroadcast(itCommonUI);
								Log.d(TAG, "send intent to commonUI: No Enough Space on SD card");
								showStorageFull("SDcard");
								// showStorageFull above has already posted one MSG_CHECK, so the
								// daemon gets two check requests in this branch.
								sendEmptyMessage(MSG_CHECK);
								Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
								ActivityIt_FAIL.putExtra("Return", "SDCardFull");
								sendBroadcast(ActivityIt_FAIL);	    // update ActivityNetwork UI as start fail due to no enough space
							}                
						} 
						else{	//SD card is not ready or SD card is removed
							// This branch is reached only for /mnt/sdcard or /mnt/sdcard2 that are
							// not mounted, because other paths are preset to "mounted".
							Log.e(TAG, "No SD Card");
							itCommonUI.putExtra("Return", "NoSDCard");
							sendBroadcast(itCommonUI);
							Log.d(TAG, "send intent to commonUI: NoSDCard");
							sendEmptyMessage(MSG_CHECK);
							Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START");
							ActivityIt_FAIL.putExtra("Return", "NoSDCard");
							sendBroadcast(ActivityIt_FAIL);    // update ActivityNetwork UI as start fail if sdcard has been removed
						}
					}
				} 
				else if(msg.what == MSG_DIE) {
					// Stops the connection only when a socket exists; the log line after stop() is
					// written in that case as well.
					if ((mNlConnection != null) && mNlConnection.socket != null) {
						try {
							mNlConnection.stop();
						} catch (InterruptedException e) {
							Log.e(TAG, "mNlConnection stop failed: " + e);
						}
						Log.e(TAG, "die mNlConnection == null");
					}
				} 			
				else if(msg.what == MSG_CONN_FAIL) {
					// Connection failure saves the stopped status, removes the notification and
					// tells the UI the start failed.
					updateServiceStatus(false);
					Intent ActivityIt_fail = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
					sendBroadcast(ActivityIt_fail);
				} 			
				else if(msg.what == MSG_ALIVE) {
					// Saves the running status and shows the persistent notification.
					updateServiceStatus(true);
				} 
				else if(msg.what == MSG_CHECK) {	//check tcpdump is running
					Log.d(TAG, "check tcpdump running!");					
					// Asks the daemon to check and stop capture; the reply returns as a result
					// message with bit 0x40.
					if ((mNlConnection != null) && mNlConnection.socket != null) {
						try {
							mNlConnection.sendCmd(tcpdump_sdcard_check);
						} catch (Exception ex) {
							Log.e(TAG, "thread mNlConnection.sendCmd(tcpdump_sdcard_check)" + ex.toString());
						}    
					} 
					else {
						Log.d(TAG, "check mNlConnection == null");
						// With no connection, MSG_STOPCOMMAND_SUCCESS (136) takes the successful
						// stop path, so the state still ends as stopped.
						sendEmptyMessage(MSG_STOPCOMMAND_SUCCESS);
					}
				} 
				else if(msg.what == MSG_STOP) {
					// Stop path: reconnect with the same two-attempt loop as MSG_INIT, save the
					// log path, then send the stop command that matches the path.
					Log.d(TAG, "stop!");	//stop tcpdump
					String SDpath = getSDPATH();
					int retrynum = 2;
					if (mNlConnection == null || mNlConnection.socket == null) {
						mNlConnection = new NlConnection(network_service,mHandler);
						try {
							while(retrynum != 0 && !mNlConnection.connect()){
								Thread.sleep(2000);
								Log.e(TAG, "Connection retry");
								retrynum--;
							}
						} catch (Exception ex) {
							Log.e(TAG, "thread " + ex.toString());
						}
					}

					if(SDpath.equals("/data")){
						prop.put(mLogPathTag, mLogPathPhone);
					}
					else{
						prop.put(mLogPathTag, mLogPathSdCard);
					}					
					mNetworkSetting.saveConfig(prop);	

					if ((mNlConnection != null) && mNlConnection.socket != null) {
						try {
							if(SDpath.equals("/data")){
								mNlConnection.sendCmd(tcpdump_data_stop);
							}
							else{
								mNlConnection.sendCmd(tcpdump_sdcard_stop);
							}
						} catch (Exception ex) {
							Log.e(TAG, "thread mNlConnection.sendCmd(tcpdump_sdcard_stop)" + ex.toString());
						}    
					} 
					else {
						Log.d(TAG, "stop mNlConnection == null");
						// As in MSG_CHECK, a missing connection is turned into a successful stop
						// so the UI and config still reach the stopped state.
						sendEmptyMessage(MSG_STOPCOMMAND_SUCCESS);
					}
				}
				else if(msg.what == MSG_LOW) {
				        // Low storage: broadcasts LOW_STORAGE, saves stopped and boot disabled,
				        // then sends the stop command if connected.
				        prop = mNetworkSetting.loadConfig();
				        Intent intent = new Intent(LOW_STORAGE);
				        intent.putExtra("msg", "Low Storage, activitynetwork service stop");
				        sendBroadcast(intent);
				        Log.d(TAG, "lwo storage,send intent");
					prop.put(mServiceStatusTag, mServiceStopped);  //set UI status as stop;
					prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);  //dontt set next boot start logging
					if(mNetworkSetting.saveConfig(prop) == 1) {  						
						showStorageFull("Device");
					}
					
					String SDpath = getSDPATH();
					if(SDpath.equals("/data")){
						prop.put(mLogPathTag, mLogPathPhone);
					}
					else{
						prop.put(mLogPathTag, mLogPathSdCard);
					}					
					mNetworkSetting.saveConfig(prop);	
	
					if ((mNlConnection != null) && mNlConnection.socket != null) {
					    try {
					        if(SDpath.equals("/data")){
					            mNlConnection.sendCmd(tcpdump_data_stop);
					        }
					        else{
					            mNlConnection.sendCmd(tcpdump_sdcard_stop);
					        }
					    } catch (Exception ex) {
					        Log.e(TAG, "thread mNlConnection.sendCmd(tcpdump_sdcard_stop)" + ex.toString());
					    }   
					    // The start-fail broadcast is sent only when a socket existed and the stop
					    // command was attempted.
					    Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
	                    sendBroadcast(ActivityIt_FAIL);    // update ActivityNetwork UI as start fail
					} 

				}
				else if(msg.what == MSG_TAG) {	//tag the log file
					// Sent only over an existing connection; without one the tag request is
					// dropped.
					if ((mNlConnection != null) && mNlConnection.socket != null) {
						try {
							mNlConnection.sendCmd(tcpdump_sdcard_tag);
						} catch (Exception ex) {
							Log.e(TAG, "thread mNlConnection.sendCmd(tcpdump_sdcard_tag)" + ex.toString());
						}    
					} 
				}
				else if(msg.what >= 32) {	//tcpdump command result
					String MSG_TYPE = "other";
					String ERROR_TYPE = "some error has happened!";
					if((msg.what & 0x4) > 0 ){	//Start
						MSG_TYPE = Tcpdump_title;
					} 
					else if((msg.what & 0x8) > 0 ){		//Stop
						MSG_TYPE = Stop_tcpdump_title;
					} 
					else if((msg.what & 0x20) > 0){	//Tag
						MSG_TYPE = Tag_title;
					} 
					else if((msg.what & 0x40) > 0){	//Check stop
						MSG_TYPE = Check_stop_tcpdump_title;
					}

					// If none of the outcome bits is set, the default "some error" text remains,
					// so the result counts as a failure.
					if((msg.what & 0x80) > 0) {
						ERROR_TYPE = "OK!";
					} 
					else if((msg.what & 0x100) > 0) {
						ERROR_TYPE = "some error has happened!";
					} 
					else if((msg.what & 0x200) > 0) {
						ERROR_TYPE = "there is no deamon pid running!";
					} 
					// Any result that is not OK, tag results included, tells the UI that the start
					// failed.
					if(!ERROR_TYPE.equals("OK!")){						
						Intent ActivityIt_fail = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
						sendBroadcast(ActivityIt_fail);
					}
					else{

						itCommonUI.putExtra("From", "ActivityNetworkLog");
						itCommonUI.putExtra("To", "CommonUI");
						// Inflates the main layout to get start and stop button views for
						// updateUItoStart and the check branch to enable or disable.
						LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = layoutInflater.inflate(R.layout.main, null);
						if(layout == null){Log.d(TAG, "R.layout.main");}
						mButtonStart = layout.findViewById(R.id.start);
						mButtonStop = layout.findViewById(R.id.stop);

						if(MSG_TYPE.equals(Tcpdump_title)){
							// updateUItoStart returns 1 when saving the config fails. The start is
							// then reported as NandFull and the status is saved as stopped.
							if(updateUItoStart(true) == 1) {
								Intent ActivityIt = new Intent("com.android.ActivityNetwork.APLogger_STOP");
								ActivityIt.putExtra("Return", "NandFull");
								sendBroadcast(ActivityIt);  //close ActivityNetwork
								itCommonUI.putExtra("Command", "Stop");
								itCommonUI.putExtra("Return", "NandFull");
								sendBroadcast(itCommonUI);  //close ActivityNetwork
								Log.d(TAG, "sendBroadcast(itCommonUI)  STOP");
								Log.d(TAG, "send intent to ActivityNetwork: ACTION_ACTIVITY_STOP");
								updateServiceStatus(false);

							} 
							else {
								// A successful start saves running and boot enabled through
								// updateUItoStart, shows the notification, and tells both UIs.
								Intent ActivityIt = new Intent("com.android.ActivityNetwork.APLogger_START");
								ActivityIt.putExtra("Return", "Normal");
								sendBroadcast(ActivityIt);
								itCommonUI.putExtra("Command", "Start");
								itCommonUI.putExtra("Return", "Normal");
								sendBroadcast(itCommonUI);
								Log.d(TAG, "sendBroadcast(itCommonUI)  ");
								Log.d(TAG, "send intent to ActivityNetwork: ACTION_ACTIVITY_START");
								updateServiceStatus(true);
							}  
						}
						else if(MSG_TYPE.equals(Stop_tcpdump_title)){							
							Intent ActivityIt = new Intent("com.android.ActivityNetwork.APLogger_STOP");
							// A successful stop saves stopped and boot disabled, and reports
							// SDCardFull instead of Normal only if that save fails.
							if(updateUItoStart(false) == 1) {
								itCommonUI.putExtra("Command", "SDCardFull");
								ActivityIt.putExtra("Return", "SDCardFull");
							}
							else{
								itCommonUI.putExtra("Command", "Normal");
								ActivityIt.putExtra("Return", "Normal");
							}
							sendBroadcast(ActivityIt);  //close ActivityNetwork
							Log.d(TAG, "send intent to ActivityNetwork: ACTION_ACTIVITY_STOP");
							updateServiceStatus(false);
							itCommonUI.putExtra("Return", "Stop");
							sendBroadcast(itCommonUI);  
							Log.d(TAG, "sendBroadcast(itCommonUI)  ");
						}
						else if(MSG_TYPE.equals(Check_stop_tcpdump_title)){
							// A successful check-stop resets the buttons and sets the sync flag to
							// "no"; updateUItoStart sets it back to "yes".
							if ((mButtonStart != null) && (mButtonStop != null)) {
								Log.d(TAG, "Check_stop_tcpdump_title OK  ");
								mButtonStart.setEnabled(true);
								mButtonStop.setEnabled(false);
								prop.put(mServiceSync, mServiceSyncNo);	
								if (mNetworkSetting.saveConfig(prop) == 1) {
									showStorageFull("Device");
								}
								Log.d(TAG, "Check_stop_tcpdump_title mButtonStart.setEnabled(true)  ");
							}
							// The notification is removed even when no buttons were obtained.
							showNotification(android.R.drawable.star_big_off, false);
							Log.d(TAG, "MSG_CHECK return successfully ");
						}
					}
				} 
				else {
					super.handleMessage(msg);
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		Log.d(TAG, "ActivityNetwork_Service onCreate" );
		Aservice = this;
        
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);    
		mNetworkSetting = new  NetworkSetting(mNetworkSetting_path); 
        mIntentFilterSDCard = new IntentFilter();
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_REMOVED);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_EJECT);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_MOUNTED);        
        // Media intents carry a file: URI, so the filter needs this scheme or they would not
        // match.
        mIntentFilterSDCard.addDataScheme("file");     
        registerReceiver(mIntentReceiverSDCard, mIntentFilterSDCard);        

        mIntentFilterStorage = new IntentFilter();
        mIntentFilterStorage.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        mIntentFilterStorage.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        mIntentFilterStorage.addAction(FILE_DELETE);
        // The scheme lets FILE_DELETE intents with file URIs match; the actions that carry no data
        // are registered separately below.
        mIntentFilterStorage.addDataScheme("file");     
        registerReceiver(mIntentReceiverStorage, mIntentFilterStorage);        
        // Low storage and the exception tag carry no data, so they match only a filter without a scheme.
        IntentFilter mIntentFilterNoData = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        mIntentFilterNoData.addAction(FILE_TAG);
        registerReceiver(mIntentReceiverStorage, mIntentFilterNoData);

		// The deletion monitor runs only on builds whose ro.build.type is "eng".
		String buildType = SystemProperties.get("ro.build.type");
        if (buildType.equals("eng")) {
            mfilemonitorThread = new Thread() {
			    public void run() {
					// The log path is resolved once, when the thread starts, and is not read again
					// inside the loop.
					String SDpath = getSDPATH();
					String mFilepath="";
					String dir_deleted = null;
					File dir_start=null;
					Properties prop = mNetworkSetting.loadConfig();
					// Polls every 2 s until onDestroy sets stopflag.
					while(!stopflag) {
					    try {
					        Thread.sleep(2000);
					    } catch(Exception ex) {
					        Log.e(TAG, "thread " + ex.toString());
					    }
					    if( extStorageManager == null ) {
						    extStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
					    } 
					    String Mount_who = "mounted";
					    if( SDpath.equals("/mnt/sdcard") ){
						   Mount_who = Environment.getExternalStorageState();
					    }
					    else if(SDpath.equals("/mnt/sdcard2")){
						   Mount_who = extStorageManager.getVolumeState(SDpath);						
                           Log.e(TAG,"mfilemonitorThread SDpath changed to "+SDpath+" Mount state:" + Mount_who);
					    }
					    // Polls only while the card is mounted and mount_sd is true, so a removed
					    // card is not mistaken for deleted files.
					    if(Mount_who.equals("mounted") && mount_sd) {      					
					        // The daemon publishes the path of the file it is writing in this
					        // property; if that path disappears, it is handled like a deletion.
					        mFilepath = SystemProperties.get("persist.radio.writtingpath");        //get current writting file's path
							dir_start = new File(mFilepath);
							// dir_deleted remembers the last path already handled, so one missing
							// file triggers a single stop and not a stop every 2 s.
							if((dir_start.exists() == false) && (!(mFilepath.equals(dir_deleted)))){
								Log.e(TAG, "dir:" + mFilepath + " has not exist,maybe has been deleted");
								prop = mNetworkSetting.loadConfig();
								if ((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning) 
										&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)){
									mHandler.sendEmptyMessage(MSG_CHECK);

									Intent itCommonUI = new Intent("com.android.ActivityNetwork.APLogger_STOP");
									itCommonUI.putExtra("Return", "Normal");
									sendBroadcast(itCommonUI);
									prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
									prop.put(mServiceStatusTag, mServiceStopped);	
									if (mNetworkSetting.saveConfig(prop) == 1) {
										showStorageFull("Device");
									}
									showNotification(android.R.drawable.star_big_off, false);
									// Recorded only when a stop was actually triggered, so a
									// missing path seen while stopped is checked again on the next
									// poll.
									dir_deleted = mFilepath;
								} 
								else if((mHandler != null) && prop.getProperty(mServiceStatusTag, mServiceRunning).equals(mServiceStopped) 
										&& prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled).equals(mServiceOnBootDisabled)){
									Log.d(TAG, "File Deleted has been processed, stop button is pressed");
								}
							}	
						}					
					}
				}
			};
			mfilemonitorThread.start();
        }
        Log.d(TAG,"Start mfilemonitorThread over");
        
    }

	@Override
	public void onDestroy() {
		Log.d(TAG, "ActivityNetwork_Service onDestroy" );
        unregisterReceiver(mIntentReceiverSDCard);
        unregisterReceiver(mIntentReceiverStorage);
		
		// The monitor thread sees this only after its current sleep, so it can run one more poll
		// after destruction.
		stopflag = true;
		if (mNlConnection != null && mNlConnection.socket != null) {
			try {
				// Sends a check-stop to the daemon as the service goes away, waits 100 ms, then
				// closes the connection.
				mNlConnection.sendCmd(tcpdump_sdcard_check);
			} catch (Exception ex) {
				Log.e(TAG, " mNlConnection.sendCmd(tcpdump_sdcard_check)" + ex.toString());
			}   
			
			try {
				Thread.sleep(100);
				mNlConnection.stop();
			} catch(Exception ex) {
				Log.e(TAG, "thread " + ex.toString());
			}
		} 
		else {
			Log.e(TAG, "stop mNlConnection == null");
		}
		
		// Cancel the persistent notification.
		Log.d(TAG, "cancel(R.string.activitynetworklog_service_start)"); 
		// Cancels the id tied to the start string, then everything else, including id 0 used by
		// showNotification.
		mNM.cancel(R.string.activitynetworklog_service_start);
		mNM.cancelAll();
		// After this the handler drops all pending and new messages.
		Aservice = null;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand " + intent + " flags " + flags);	

		// A null intent, which is how START_STICKY restarts arrive, sets both flags to "false";
		// the service then only reconnects.
		if(intent == null){
			isBootup = "false";
		    isButtonEnable = "false";
			
		}
		else{
			if(intent.getExtras() == null){
				isBootup = "false";
		        isButtonEnable = "false";
			}
			else{
				// Both extras are strings; a missing one becomes "false", so only the exact string
				// "true" enables a branch.
				isBootup = intent.getExtras().getString(EXTRA_Device_Bootup);
		        isButtonEnable = intent.getExtras().getString(EXTRA_Update_UI);	 
		    
		        if( (isBootup == null) ) {
		            isBootup = "false";
			   	}
			   	else{
			   		Log.d(TAG, "isBootup is " + isBootup);
			   	}
		   
		   	    if( (isButtonEnable == null) ) {
			   	    isButtonEnable = "false";
			    }
		   	    else{
		    		Log.d(TAG, "isButtonEnable is " + isButtonEnable);
	    	    }
			}  
		}

		// Runs the same two-attempt connect as the handler, blocking up to about 4 s before
		// returning.
		int retrynum = 2;
		if (mNlConnection == null || mNlConnection.socket == null) {
			mNlConnection = new NlConnection(network_service,mHandler);
			try {
					while(retrynum !=0 && !mNlConnection.connect()){
					Thread.sleep(2000);
					Log.e(TAG, "Connection retry");
					retrynum--;
				}
			} catch (Exception ex) {
				Log.e(TAG, "thread " + ex.toString());
			}  
		}
			Log.d(TAG, "mNlConnection "+ mNlConnection.socket);

        // The button flag selects the start request; the boot flag then decides whether MSG_INIT
        // is actually posted.
        if(isButtonEnable.equals("true")){    //Click start button from ActivityNetwork       	   	

		    Intent itCommonUI = new Intent(EXTRA_COMMON_UI);
		    itCommonUI.putExtra("From", "ActivityNetworkLog");
		    itCommonUI.putExtra("To", "CommonUI");
		    itCommonUI.putExtra("Command", "Start");

		    Properties prop = mNetworkSetting.loadConfig();
			// Unreachable daemon: clears a set boot option and reports DaemonUnable and a start
			// failure, and does not post MSG_INIT.
			if(retrynum == 0 && mNlConnection.socket == null) {
				if(prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled).equals(mServiceOnBootEnabled)) {
					prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);	
					prop.put(mServiceStatusTag, mServiceStopped);	
					if (mNetworkSetting.saveConfig(prop) == 1) {
						showStorageFull("Device");
					}
				}
				Log.e(TAG, "Unable connect to activitynetwork, exit");
		        itCommonUI.putExtra("Return", "DaemonUnable");
                sendBroadcast(itCommonUI);

				Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START_FAIL");
		        sendBroadcast(ActivityIt_FAIL);    // update ActivityNetwork UI as start fail

				Log.d(TAG, "send intent to commonUI: Connect to Daemon error!");
			} 

		    else{
			
		        if(isBootup.equals("true")){ 	

				// readConfig only tests whether the log path's volume is mounted; an unmounted
				// card gives the ConfigFile error and a check-stop.
				if(readConfig() == false){
					Log.e(TAG, "readConfig() fails");
					
					itCommonUI.putExtra("Return", "ConfigFile");
					sendBroadcast(itCommonUI);
					Log.d(TAG, "send intent to commonUI: readConfig() fails");														
					mHandler.sendEmptyMessage(MSG_CHECK);					

					Intent ActivityIt_FAIL = new Intent("com.android.ActivityNetwork.APLogger_START");
					ActivityIt_FAIL.putExtra("Return", "ConfigFile");
					sendBroadcast(ActivityIt_FAIL);    // update ActivityNetwork UI as start fail
				    
			    } 
				 else{	
				    // isBootup is still "true" here, so MSG_INIT goes on to send the start
				    // command.
				    mHandler.sendEmptyMessage(MSG_INIT);
				    Log.d(TAG, "MSG_INIT ");
			    }
		    }
        }
        }
        else{   	
		    // With the button flag off and the boot flag on, a stop is requested.
		    if(isBootup.equals("true")){   //Click stop button in notifycation list
		        mHandler.sendEmptyMessage(MSG_STOP);
		        Log.d(TAG, "MSG_STOP ");
		    }
        }
        
        // START_STICKY makes the system restart the service with a null intent, which leaves both
        // flags "false".
        return START_STICKY;
	}
    
    /**
     * Moves the buttons to the started or stopped state and saves the matching status and boot
     * option with sync "yes". It returns 1 when the save fails and 0 otherwise.
     */
    public int updateUItoStart(boolean isStart) {
    	if ((mButtonStart != null) && (mButtonStop != null)) {
			mButtonStart.setEnabled(!isStart);
			mButtonStop.setEnabled(isStart);
    	}
    	// Replaces the shared mNetworkSetting with a new instance on the same path, so every later
    	// load and save uses it.
    	mNetworkSetting = new  NetworkSetting(mNetworkSetting_path); 
    	Properties prop = mNetworkSetting.loadConfig();
        
    	if (isStart) {
	    	prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);	
	    	prop.put(mServiceStatusTag, mServiceRunning);	
    	}
    	else{
    		prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);	
	    	prop.put(mServiceStatusTag, mServiceStopped);	
    	}
    	prop.put(mServiceSync, mServiceSyncYes);

    	if (mNetworkSetting.saveConfig(prop) == 1) {	
    		showStorageFull("Device");
    		return 1;
    	}
    	else{
    		return 0;
    	}
    }
    
    /**
     * Saves running or stopped, shows or removes the notification, and returns 1 when the save
     * fails, after raising the storage-full notice.
     */
    public int updateServiceStatus(boolean serviceStatus) {
    	Properties prop = mNetworkSetting.loadConfig();
    	if (serviceStatus) {
	    	prop.put(mServiceStatusTag, mServiceRunning);
	    	showNotification(android.R.drawable.star_big_on, true);
    	}
    	else{
    		prop.put(mServiceStatusTag, mServiceStopped);	
		    showNotification(android.R.drawable.star_big_off, false);
    	}
    	if (mNetworkSetting.saveConfig(prop) == 1)	{
    		showStorageFull("Device");
    		return 1;
    	}
    	else{
    	    Log.d(TAG, "leave updateServiceStatus:" + serviceStatus);
    		return 0;
    	}
    }
    
    /**
     * true posts a persistent running notification; false removes every notification from this
     * service.
     */
    private void showNotification(int icon, boolean status) {
    	// The same text is used for the ticker and the expanded notification
    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
    	if (status) {
	    	CharSequence text = getText(R.string.activitynetworklog_service_start);
	    	
	    	Notification notification = new Notification(icon, text,
	    			System.currentTimeMillis());
	    	// FLAG_NO_CLEAR keeps the user from swiping the running notification away; only the
	    	// false branch or onDestroy removes it.
	    	notification.flags |= Notification.FLAG_NO_CLEAR;

			Intent backIntent = new Intent();
			backIntent.setComponent(new ComponentName("com.mediatek.engineermode", "com.mediatek.engineermode.syslogger.SysLogger"));

			// The PendingIntent to launch the logger UI if the user selects this notification
			PendingIntent contentIntent;
			// Opens the external logger activity when it is installed, and otherwise this
			// package's ActivityNetwork screen.
			if(getPackageManager().resolveActivity(backIntent, 0) != null){
			    contentIntent = PendingIntent.getActivity(this, 0, backIntent, 0);
			}
			else{
			    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityNetwork.class), 0);
			}
	 
	    	// Set the info for the views that show in the notification panel.
	    	notification.setLatestEventInfo(this, getText(R.string.activitynetworklog_service_label), text, contentIntent);
	    	
	    	if (mNM != null) {
	    		// Posted with id 0, which the cancel branch and showStorageFull both cancel
	    		// explicitly before cancelAll.
	    		mNM.notify(0, notification);
	    	}
    	}
    	else{
        	Log.d(TAG, "cancel(R.string.activitynetworklog_service_start)"); 
    		// Cancel the persistent notification.
        	if (mNM != null) {
        		mNM.cancel(0);
        		mNM.cancel(R.string.activitynetworklog_service_start);  // stop button click will go here to remove running notification
        		mNM.cancel(R.string.activitynetworklog_service_stopped);
        		mNM.cancelAll();
        	}
    	}
    }

	/**
	 * Despite the name, it reads no file: it returns false only when the log path is /mnt/sdcard
	 * or /mnt/sdcard2 and that volume is not mounted.
	 */
	public boolean readConfig() {
        Properties prop = mNetworkSetting.loadConfig();

        if( extStorageManager == null ) {
            extStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        } 
        String Mount_who = "mounted";
        String SDpath = getSDPATH();
        if( SDpath.equals("/mnt/sdcard") ){
           Mount_who = Environment.getExternalStorageState();
        }
        else if(SDpath.equals("/mnt/sdcard2")){
           Mount_who = extStorageManager.getVolumeState(SDpath);
           Log.e(TAG,"SDpath changed to"+SDpath);
        }
        if(!Mount_who.equals("mounted")) {
            Log.e(TAG, "sd card not ready.");

            if(!Mount_who.equals("mounted")) {
            	Log.e(TAG, "sd card not ready. retry fails");
	            Log.e(TAG, "read config file fails, exit");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Zero-pads to two digits, for example 7 becomes "07" and 12 stays "12".
     */
    String pad(int in) {
	if (in >= 10)
	   return String.valueOf(in);  
	else
	   return "0" + String.valueOf(in);
    }

    /**
     * Resolves the log root in this order: the persist.radio.log2sd.path property, then the same
     * key in /system/etc/mtklog-config.prop, then "/mnt/sdcard" when the folder or file is
     * missing.
     */
    private String getSDPATH(){

        Properties prop = mNetworkSetting.loadConfig();
        String SDpath = SystemProperties.get("persist.radio.log2sd.path");
        if( (SDpath == null) || (SDpath.equals("")) ){
            // The log-path entries put into prop in this method are not saved here; callers save
            // their own loaded copy.
            if(!mdir.exists()) {						//If he path doesn't exist, the result will be '/mnt/sdcard'
                Log.e(TAG, "dir:" + mNetworkSetting_config_path + "does not exist");
                SDpath="/mnt/sdcard";
                prop.put(mLogPathTag, mLogPathSdCard);
            } 
            else {
		        if(!mFile.exists()) {		
                    SDpath="/mnt/sdcard";
                    prop.put(mLogPathTag, mLogPathSdCard);
			        Log.e(TAG, "file:" + mNetworkSetting_config_name + "does not exist");
                }		
		        else {			
                    Properties properties_config=new Properties();
                    FileInputStream mfileInputStream = null;
                    try{
                        // A file that fails to load leaves properties_config empty, so the lookup
                        // below returns the "/mnt/sdcard" default.
                        mfileInputStream = new FileInputStream(mFile);
                        properties_config.load(mfileInputStream);  
                        mfileInputStream.close();
                    } 
                    catch (Exception e) {
                        Log.e(TAG, "mtklog-config.prop loadconfig", e);
                    }
                    // The value is returned as it is, so a path such as "/data" or any custom
                    // mount point reaches the callers' comparisons unchanged.
                    String  prop_logpath = properties_config.getProperty("persist.radio.log2sd.path", "/mnt/sdcard");  
                    if(prop_logpath.equals("/data")){
                        prop.put(mLogPathTag, mLogPathPhone);
                    }
                    else{
                        prop.put(mLogPathTag, mLogPathSdCard);
                    }
                    Log.e(TAG, "mtklog-config.prop log size:" + prop_logpath);				        
                    SDpath=prop_logpath;
                }
            }    
        }

       return SDpath;
    }

    /**
     * Free space in MB on the volume for the current log path. Any path other than /data,
     * /mnt/sdcard and /mnt/sdcard2 counts as mounted and is looked up as it is.
     */
    private long getAvailableExternalMemorySize() {
	   //if current write file to sdacrd, then check wheather there still have space, else check phone's internal memory 
        
        String Mount_who = "mounted";
	    String path = null;
        Properties prop = mNetworkSetting.loadConfig();
        
        if( extStorageManager == null ) {
            extStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        }
	    
	    // Callers compare the result with the log size in MB, and MSG_INIT also requires it to
	    // exceed 50.
	    String SDpath = getSDPATH();
	    path = SDpath;
	    if( SDpath.equals("/mnt/sdcard") ){
	        Mount_who = Environment.getExternalStorageState();
	        // The primary card is measured at the platform's external storage directory, not at
	        // the literal "/mnt/sdcard".
	        path = Environment.getExternalStorageDirectory().getPath();        
		}
	    else if(SDpath.equals("/mnt/sdcard2")){
            Mount_who = extStorageManager.getVolumeState(SDpath);
	        path = SDpath;
	        Log.e(TAG,"SDpath changed to "+SDpath);
	    }
	    else if(SDpath.equals("/data")){
	        // Phone storage is measured at the platform data directory and needs no mount check.
	        File path_file = Environment.getDataDirectory();  
	        StatFs stat = new StatFs(path_file.getPath()); 
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();

		    // Bytes to MB by integer division. For example, 51200 free blocks of 4096 bytes is
		    // 209715200 bytes, which gives 200.
		    return availableBlocks * blockSize / 1024 / 1024;
	   }

	    	if (Mount_who.equals("mounted")) {
		   StatFs stat = new StatFs(path); 
		   long blockSize = stat.getBlockSize();
		   long availableBlocks = stat.getAvailableBlocks();       
                   Log.d(TAG, "sdcard blocks" + availableBlocks);
		   //Return MB
		   return availableBlocks * blockSize / 1024 / 1024;
		} 
	    else {	       
		   // 0 for an unmounted card makes MSG_INIT take its out-of-space branch.
		   return 0;
		}
    }
    
    /**
     * "SDcard" reports SDCardFull and any other value reports NandFull. It also posts a
     * check-stop, resets the buttons and removes all notifications.
     */
    private void showStorageFull(String Storagetype){
    	mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
    	if(mHandler != null){
        	// Every storage-full report also asks the daemon to check and stop capture, so callers
        	// get this stop without posting it themselves.
        	mHandler.sendEmptyMessage(MSG_CHECK);
    	}
		
		Intent itCommonUI = new Intent("com.android.ActivityNetwork.APLogger_STOP");
    	if(Storagetype == "SDcard")	{
    		Log.d(TAG, " Storage:" + Storagetype + " has no space!");
    		itCommonUI.putExtra("Return", "SDCardFull");
    	}
    	else{
    		Log.d(TAG, " Storage:" + Storagetype + " has no space!");
    		itCommonUI.putExtra("Return", "NandFull");
    	}
    	sendBroadcast(itCommonUI);
        Log.d(TAG, "cancel(R.string.activitynetworklog_service_start)"); 
        // Inflates the layout only when the button views are not already held from an earlier
        // call.
        if(mButtonStart == null || mButtonStop == null) {
        	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View layout = layoutInflater.inflate(R.layout.main, null);
        	if(layout == null){Log.d(TAG, "showStorageFull R.layout.main");}
        	mButtonStart = layout.findViewById(R.id.start);
        	mButtonStop = layout.findViewById(R.id.stop);
        }
        if ((mButtonStart != null) && (mButtonStop != null)) {
    		mButtonStart.setEnabled(true);
    		mButtonStop.setEnabled(false);
        }
        if (mNM != null) {
    		mNM.cancel(0);
    		mNM.cancel(R.string.activitynetworklog_service_start);  // stop storage will go here to remove running notification
    		mNM.cancel(R.string.activitynetworklog_service_stopped);
    		mNM.cancelAll();
        }
    }
}
