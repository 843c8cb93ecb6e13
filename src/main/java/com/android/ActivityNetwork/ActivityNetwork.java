/*
 * Runs a screen that starts and stops a network logging service and sends clear-log, run-shell and
 * stop-shell commands to the "netdiag" daemon through an NlConnection. The button listeners save
 * screen state in a properties file through NetworkSetting, then either start the service with an
 * intent or queue a message on mMessageHandler, which sends the daemon commands on the UI thread
 * and decodes the daemon's numeric replies. Start, stop and clear each show one progress dialog,
 * and a MSG_STOPDIAG message closes it: that message comes from a reply, a service broadcast or a
 * delayed timeout. updateUi and updateUI_RunCommand rebuild the button states from the saved
 * properties in onCreate and onResume. The two broadcast receivers are registered in onResume and
 * removed in onPause.
 */
package com.android.ActivityNetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ActivityNetwork extends Activity {

    public static final String COMMAND_CLEARLOG = "ClearLog";
    private Boolean shouldcpy = false;
    private String isBootup = "false";

    /*
     * save the configuration of ActivityNetwork: Service status、Boot option、Log
     * path、Log size
     */
    private String mNetworkSetting_path = "/data/data/com.android.ActivityNetwork/files";
    /**
     * Keys and values stored in the NetworkSetting properties. updateUi reads service_status
     * together with service_boot_option to decide whether Start or Stop is enabled.
     */
    private String mServiceStatusTag = "service_status";
    private String mServiceRunning = "service_running";
    private String mServiceStopped = "service_stopped";

    /**
     * runshell_status and stop_runshell_status hold "true"/"false" strings. Only the pairs
     * (true,false) and (false,true) are recognised by updateUI_RunCommand, as running and stopped.
     * A daemon reply sets both to "false", which leaves the buttons as they are.
     */
    private String mServiceRunShellTag = "runshell_status";
    private String mServiceStopShellTag = "stop_runshell_status";
    private String mServiceEnabled = "true";
    private String mServiceDisabled = "false";
    private String mServiceCommandTag = "input_shell_command";
    private String mServiceLogSizeTag = "input_log_size";

    /**
     * updateUItoStart writes this boot option and service_status together, so a successful start
     * always stores (running, true) and a stop always stores (stopped, false).
     */
    private String mServiceBootOptionTag = "service_boot_option";
    private String mServiceOnBootEnabled = "true";
    private String mServiceOnBootDisabled = "false";

    /**
     * A saved value of "no" overrides every other key in updateUi and forces Start on and Stop
     * off. A missing key counts as "yes".
     */
    private String mServiceSync = "UI_prop_sync";
    private String mServiceSyncYes = "yes";
    private String mServiceSyncNo = "no";

    private String mLogSizeTag = "log_size";
    private String mLogSize = null;
    private String mLogPathTag = "log_path";
    /**
     * log_path gets one of these two directories in mStartListener, the phone one only when the
     * resolved storage path is exactly "/data".
     */
    private String mLogPathPhone = "/data/mtklog/network";
    private String mLogPathSdCard = "/sdcard/mtklog/network";

    /**
     * A properties file that is read only when the persist.radio.log2sd.path system property is
     * empty. Its key of the same name then supplies the storage path.
     */
    private String mNetworkSetting_config_path = "/system/etc";
    private String mNetworkSetting_config_name = "mtklog-config.prop";
    private String mLogPathTypeTag = "log_path_type";
    private String mLogPathTypePhone = "phone";
    private String mLogPathTypeSdCard = "sdcard";

    private boolean flag = false;

    private String TAG = "ActivityNetwork";

    private NetworkSetting mNetworkSetting;

    private Button mButtonStart;
    private Button mButtonStop;
    private Button mButtonCancleCommand;
    private Button mButtonRunCommand;
    private Button mButtonClearLog;
    private EditText mTextbox;
    private EditText mTextbox_logsize;

    /**
     * Values below 0x20 are requests queued inside this activity. Daemon replies arrive as larger
     * values whose bits are decoded in mMessageHandler. MSG_STOPDIAG (12) closes the progress
     * dialog and cancels its pending timeouts.
     */
    private static int MSG_TYPE = 0x0000;
    private static final int MSG_CLEARLOG = 0x0001;
    private static final int MSG_RUNCOMMAND = 0x0002;
    private static final int MSG_DIE = 0x0003;
    private static final int MSG_INIT = 0x0004;
    private static final int MSG_CONN_FAIL = 0x0005;
    private static final int MSG_STOP = 0x0006;
    private static final int MSG_SD = 0x0007;
    private static final int MSG_STOPCOMMAND = 0x0008;
    private static final int MSG_ALIVE = 9;
    private static final int MSG_REJECT = 10;
    private static final int MSG_LOW = 11;
    private static final int MSG_STOPDIAG = 12;
    private static final int MSG_STOP_TCPDUMP_COMMAND = 16;
    /**
     * Shell command text read by the MSG_RUNCOMMAND handler when the message runs, not when it is
     * queued. A later assignment before then changes what is sent.
     */
    private String command;

    private String IPaddress;

    private static ActivityNetwork_Service Aservice;

    final int on_start = 1;
    /**
     * The single daemon connection, shared by the click listeners, the connect threads and the
     * handler. It is rebuilt whenever it is null or its socket is null.
     */
    private NlConnection mNlConnection = null;
    /**
     * Command strings sent to the daemon. run_command has the shell text appended, e.g.
     * "runshell_command_start_" + "ls" gives "runshell_command_start_ls". stop_command is sent
     * alone.
     */
    private String clear_sdcard = "clear_sdcard_start";
    private String run_command = "runshell_command_start_";
    private String stop_command = "runshell_command_stop_";

    /**
     * Prefixes shown in the status dialog for a failed reply, e.g. "Clear log:" followed by "some
     * error has happened!".
     */
    private String Clear_log_title = "Clear log:";
    private String Run_command_title = "Run command:";
    private String Stop_command_title = "Stop command:";

    private String Tcpdump_title = "Tcpdump:";
    private String Stop_tcpdump_title = "Stop tcpdump:";
    /**
     * Service name handed to each NlConnection that is created.
     */
    final String network_service = "netdiag";

    /**
     * Holds the one progress dialog for start, stop or clear. The listeners open a new dialog only
     * while this is null, so a second click during a request shows nothing new.
     */
    private ProgressDialog waitingStopDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the settings store, looks up the views, enables the command controls only on
        // non-user builds, and installs the listeners and text watchers. It then loads the saved
        // state into the UI.
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        if (waitingStopDialog != null)
        {
            if (waitingStopDialog.isShowing()) {
                try {
                    waitingStopDialog.dismiss();
                    waitingStopDialog = null;
                    Log.d(TAG, "onCreate waitingStopDialog = null");
                }
                catch (IllegalArgumentException e)
                {
                    Log.e(TAG, "waitingStopDialog.dismiss " + e.toString());
                }
            }
        }

        // Every later read or write of screen state goes through this object with loadConfig, then
        // put, then saveConfig.
        mNetworkSetting = new NetworkSetting(mNetworkSetting_path);

        // Buttons and text boxes
        mButtonStart       = findViewById(R.id.start);
        mButtonStop        = findViewById(R.id.stop);
        mButtonCancleCommand  = findViewById(R.id.cancle_command);
        mButtonRunCommand = findViewById(R.id.run_command);
        mTextbox = findViewById(R.id.shellcommand);
        mTextbox_logsize = findViewById(R.id.log_size);
        mButtonClearLog = findViewById(R.id.clear_log);
        if (mButtonStart != null && mButtonStop != null && mButtonClearLog != null && mButtonRunCommand != null
                && mButtonCancleCommand != null && mTextbox != null )
        {
            // set Listener to button
            Log.d(TAG, "setOnClickListener");

            // On a "user" build the command box and both command buttons stay disabled. The run
            // and stop-command listeners check mTextbox.isEnabled() to honour this.
            if (SystemProperties.get("ro.build.type").equals("user")) {
                Log.e(TAG, "build type---user");
                mTextbox.setEnabled(false);
                mButtonCancleCommand.setEnabled(false);
                mButtonRunCommand.setEnabled(false);
            } else {
                Log.e(TAG, "build type---eng");
                mTextbox.setEnabled(true);
                mTextbox_logsize.setEnabled(true);
                mButtonCancleCommand.setEnabled(true);
                mButtonRunCommand.setEnabled(true);
            }

            mButtonStart.setOnClickListener(mStartListener);
            mButtonStop.setOnClickListener(mStopListener);
            mButtonCancleCommand.setOnClickListener(mButtonStopCommandlistener);
            mButtonRunCommand.setOnClickListener(mButtonRunCommandlistener);
            mButtonClearLog.setOnClickListener(mButtonClearLoglistener);

            // Each keystroke reloads and rewrites the whole properties file, so the stored command
            // always matches the box.
            mTextbox.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // store the typed shell command in the settings
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Properties prop = mNetworkSetting.loadConfig();
                    Log.e(TAG, "onTextChanged new command " + s);
                    prop.put(mServiceCommandTag, s.toString());
                    mNetworkSetting.saveConfig(prop);
                }
            });
            // The log size box shows the saved value, or "200" when none exists. An absent or
            // "200" value is written back explicitly, so the key always exists after the first
            // start.
            Properties prop = mNetworkSetting.loadConfig();
            mTextbox_logsize.setText(prop.getProperty(mServiceLogSizeTag, "200"));
            if (prop.getProperty(mServiceLogSizeTag, "200").equals("200"))
            {
                prop.put(mServiceLogSizeTag, "200");
                mNetworkSetting.saveConfig(prop);
            }
            Log.d(TAG, "mServiceLogSizeTag: " + prop.getProperty(mServiceLogSizeTag, "200"));
            mTextbox_logsize.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // store the typed log size in the settings
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.e(TAG, "onTextChanged new log size " + s  + "count" + String.valueOf(count) + "start " + String.valueOf(start) + "before " + String.valueOf(before));
                    Properties prop = mNetworkSetting.loadConfig();
                    Log.e(TAG, "onTextChanged new log size " + s);
                    prop.put(mServiceLogSizeTag, s.toString());
                    mNetworkSetting.saveConfig(prop);
                }
            });
        }
        // Both methods call setText on boxes whose watchers are already installed, so loading the
        // saved values also writes them straight back through the watchers.
        updateUi();
        updateUI_RunCommand();
    }

    @Override
    protected void onResume() {
        // The receivers are registered on every resume and removed in onPause, so broadcasts only
        // reach the screen while it is in the foreground.
        IntentFilter mIntentFilterService = new IntentFilter();
        mIntentFilterService.addAction("com.android.ActivityNetwork.SDCARD_DAMAGE");
        mIntentFilterService.addAction("com.android.ActivityNetwork.LOW_STORAGE");
        registerReceiver(mIntentReceiverService, mIntentFilterService);

        IntentFilter mIntentFilterCommonUI = new IntentFilter();

        mIntentFilterCommonUI.addAction("com.android.ActivityNetwork.APLogger_START");
        mIntentFilterCommonUI.addAction("com.android.ActivityNetwork.APLogger_STOP");
        mIntentFilterCommonUI.addAction("com.android.ActivityNetwork.APLogger_START_FAIL");
        mIntentFilterCommonUI.addAction("com.android.ActivityNetwork.APLogger_STOP_FAIL");
        registerReceiver(mServiceReceiver, mIntentFilterCommonUI);

        Log.e(TAG, "onResume");
        super.onResume();
        updateUi();
        updateUI_RunCommand();
    }

    @Override
    protected void onPause() {
        // A receiver that was never registered makes unregisterReceiver throw
        // IllegalArgumentException. It is caught so that onPause can finish.
        super.onPause();
        try {
            unregisterReceiver(mServiceReceiver);
            Log.d(TAG, "onPause unregisterReceiver(mServiceReceiver)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver(mServiceReceiver) " + e.toString());
        }
        try {
            unregisterReceiver(mIntentReceiverService);
            Log.d(TAG, "onPause unregisterReceiver(mIntentReceiverService)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver(mIntentReceiverService) " + e.toString());
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "ActivityNetwork: onStop");
    }

    @Override
    protected void onDestroy() {
        // A dialog is only closed here if it is still referenced. When MSG_STOPDIAG has already
        // dismissed and cleared it, nothing is left to do.
        Log.e(TAG, "ActivityNetwork: onDestroy");
        if (waitingStopDialog != null)
         {
                // The dialog is dismissed whether or not the activity is finishing, so its window
                // is not leaked.
                if (!isFinishing()) {
                    Log.d(TAG, "onDestroy remove sendEmptyMessageDelayed timer");
                    if (waitingStopDialog.isShowing()) {
                        try {
                            waitingStopDialog.dismiss();
                            waitingStopDialog = null;
                            Log.d(TAG, "onDestroy waitingStopDialog = null");
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.e(TAG, "waitingStopDialog.dismiss " + e.toString());
                        }
                    }
             }
             else if (isFinishing())
             {
                 Log.d(TAG, "onDestroy ActivityNetwork.this.isFinishing()==true");
                 waitingStopDialog.dismiss();
             }
         }
        super.onDestroy();
    }

    /**
     * Resolves where logs go, saves log_path, checks that the chosen storage is mounted, then
     * starts the logging service. The result comes back as an APLogger_START broadcast handled by
     * mServiceReceiver.
     */
    private View.OnClickListener mStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Properties prop = mNetworkSetting.loadConfig();

            File mdir = new File(mNetworkSetting_config_path);
            File mFile = new File(mNetworkSetting_config_path,
                    mNetworkSetting_config_name);
            Properties properties_config = new Properties();
            Log.d(TAG, "click the button,enter....");
            // The dialog is opened only when none is held, but the service request below is sent
            // in both cases.
            if (waitingStopDialog == null) {
                waitingStopDialog = ProgressDialog.show(ActivityNetwork.this,
                        getString(R.string.StartDialogTitle), getString(R.string.StartDialogContent), true,
                        false);
            }
            StorageManager extStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            // Resolution order: the system property, then the same key in the config file when
            // that file exists, then "/mnt/sdcard". For example, an empty property and a missing
            // file give "/mnt/sdcard".
            String SDpath = SystemProperties.get("persist.radio.log2sd.path");
            Log.e(TAG, "SDpath is  " + SDpath);
            if (SDpath == null || SDpath.equals("")) {
                if (!mdir.exists()) {
                    SDpath = "/mnt/sdcard";
                    prop.put(mLogPathTag, mLogPathSdCard);
                    Log.e(TAG, "dir:" + mNetworkSetting_config_path + "does not exist");
                } else // dir exist
                {
                    if (!mFile.exists()) {
                        SDpath = "/mnt/sdcard";
                        prop.put(mLogPathTag, mLogPathSdCard);
                        Log.e(TAG, "file:" + mNetworkSetting_config_name + "does not exist");
                    } else // file exist
                    {
                        try {// file exist
                            FileInputStream mfileInputStream = new FileInputStream(mFile);
                            properties_config.load(mfileInputStream);
                            mfileInputStream.close();
                        }
                        catch (Exception e1)
                        {
                            Log.e(TAG, "mtklog-config.prop loadconfig", e1);
                        }

                        // A config file without the key also gives "/mnt/sdcard". A load exception
                        // is only logged, so the default is used then as well.
                        String prop_logpath = properties_config.getProperty(
                                "persist.radio.log2sd.path", "/mnt/sdcard");
                        if (prop_logpath.equals("/data"))
                        {
                            prop.put(mLogPathTag, mLogPathPhone);
                        } else {
                            prop.put(mLogPathTag, mLogPathSdCard);
                        }
                        Log.e(TAG, "mtklog-config.prop log size:" + prop_logpath);
                        SDpath = prop_logpath;
                    }
                }
                Log.e(TAG, "SDpath is null, so changed to " + SDpath);
            }

            // Whichever branch ran above, log_path is settled here from the final SDpath alone.
            if (SDpath.equals("/data")) {
                prop.put(mLogPathTag, mLogPathPhone);
            } else {
                prop.put(mLogPathTag, mLogPathSdCard);
            }

            mNetworkSetting.saveConfig(prop);

            // Only the two SD card paths are checked against real storage state. Any other path,
            // "/data" included, counts as mounted.
            String Mount_who;
            if (SDpath.equals("/mnt/sdcard")) {
                Mount_who = Environment.getExternalStorageState();
                Log.e(TAG, "SDpath equals /mnt/sdcard ");
            } else if (SDpath.equals("/mnt/sdcard2")) {
                Mount_who = extStorageManager.getVolumeState(SDpath);
                Log.e(TAG, "SDpath changed to " + SDpath);
            } else {
                Mount_who = Environment.MEDIA_MOUNTED;
            }
            // Without storage, the queued MSG_STOPDIAG closes the start dialog before the error
            // alert opens, and the service is not started.
            if (Mount_who.equals(Environment.MEDIA_MOUNTED) == false) {
                if (mMessageHandler != null)
                {
                    mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                }
                new AlertDialog.Builder(ActivityNetwork.this)
                        .setTitle("ERROR")
                        .setMessage("No SD Card")
                        .setPositiveButton("Ok", null).show();
            } else {
                // If no broadcast arrives within 10 s, this delayed MSG_STOPDIAG closes the
                // dialog. An earlier broadcast sends its own MSG_STOPDIAG, which also removes this
                // pending one.
                if (waitingStopDialog != null) {
                    if (mMessageHandler != null) {
                        mMessageHandler.sendEmptyMessageDelayed(MSG_STOPDIAG, 10000);
                    }
                }
                Intent it = new Intent(
                        "com.android.ActivityNetwork.ActivityNetwork_Service");
                // Start and stop send the same action and DEVICEBOOTUP extra. Only Update_UI
                // differs: "true" here, "false" in mStopListener.
                it.putExtra("com.android.ActivityNetwork.DEVICEBOOTUP", "true");
                it.putExtra("com.android.ActivityNetwork.Update_UI", "true");
                Log.d(TAG, "start service");
                getBaseContext().startService(it);
            }
        }
    };

    /**
     * Rebuilds the Start/Stop enabled states from the saved properties. The checks run in order:
     * sync "no", then (running, boot true), then (stopped, boot false). Any other pair leaves the
     * buttons as they were. With no keys saved, the defaults give (running, false), so nothing
     * changes.
     */
    public void updateUi() {
        Properties prop = mNetworkSetting.loadConfig();
        String serviceStatus = prop.getProperty(mServiceStatusTag, mServiceRunning);
        String serviceOnBootEnabled = prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled);
        String serviceUISync = prop.getProperty(mServiceSync, mServiceSyncYes);

        if (serviceUISync.equals(mServiceSyncNo)) {
            mButtonStart.setEnabled(true);
            mButtonStop.setEnabled(false);
            Log.d(TAG, "UI doesnot sync with prop");
        } else if (serviceStatus.equals(mServiceRunning) && serviceOnBootEnabled.equals(mServiceOnBootEnabled)) {
            mButtonStart.setEnabled(false);
            mButtonStop.setEnabled(true);
        } else if (serviceStatus.equals(mServiceStopped) && serviceOnBootEnabled.equals(mServiceOnBootDisabled)) {
            mButtonStart.setEnabled(true);
            mButtonStop.setEnabled(false);
        }
        // The properties are saved back unchanged. A return of 1, which updateUItoStart logs as a
        // save exception, forces the stopped layout whatever was chosen above.
        if (mNetworkSetting.saveConfig(prop) == 1) {
            mButtonStart.setEnabled(true);
            mButtonStop.setEnabled(false);
        }
        // A missing key gives null here, which is passed straight to setText.
        mLogSize = prop.getProperty(mServiceLogSizeTag, null);
        Log.d(TAG, "updateUI ....: onResume " + mLogSize);
        mTextbox_logsize.setText(mLogSize);
    }

    /**
     * Free space on primary external storage in whole MiB, truncated by integer division. Storage
     * that is not mounted gives 0. For example, 1000 free blocks of 4096 bytes is 4096000 bytes,
     * which becomes 3.
     */
    private long getAvailableExternalMemorySize() {

        long availableSpace = 0L;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableSpace = availableBlocks * blockSize / (1024 * 1024);
        }
        return availableSpace;
    }

    /**
     * Same calculation for the data partition, with no mount check.
     */
    private long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / (1024 * 1024);
    }

    /**
     * Shows the "msg" extra of a storage warning broadcast from the service as a short toast.
     */
    private BroadcastReceiver mIntentReceiverService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            String msg;
            if (action.equals("com.android.ActivityNetwork.SDCARD_DAMAGE"))
            {
                Log.d(TAG, "activity runtime receive " + arg1.getAction());
                msg = arg1.getStringExtra("msg");
                Toast.makeText(ActivityNetwork.this, msg, Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.android.ActivityNetwork.LOW_STORAGE")) {
                Log.d(TAG, "activity runtime receive " + arg1.getAction());
                msg = arg1.getStringExtra("msg");
                Toast.makeText(ActivityNetwork.this, msg, Toast.LENGTH_SHORT).show();
            }
            else if (action.equals("SDCardFull"))
            {
                Log.d(TAG, "activity runtime receive " + arg1.getAction());
                msg = arg1.getStringExtra("msg");
                Toast.makeText(ActivityNetwork.this, msg
                        + "has lower available space than your setting!", Toast.LENGTH_SHORT).show();
                mButtonStart.setEnabled(true);
                mButtonStop.setEnabled(false);
            }
        }
    };

    /**
     * Handles the service's start and stop results. Every branch queues MSG_STOPDIAG to close the
     * pending dialog. Start and stop results are also forwarded as a broadcast tagged From
     * "ActivityNetworkLog", To "CommonUI", with the command name and the same "Return" value.
     */
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver onReceive: " + intent);
            final Intent itCommonUI = new Intent("com.mediatek.syslogger.action");
            itCommonUI.putExtra("From", "ActivityNetworkLog");
            itCommonUI.putExtra("To", "CommonUI");

            String action = intent.getAction();
            if (action.equals("com.android.ActivityNetwork.APLogger_START"))
            {
                mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                Log.d(TAG, "updateUItoStart(true)  ");
                String command_ret = intent.getStringExtra("Return");
                itCommonUI.putExtra("Command", "Start");
                // Only "Normal" counts as success. Any other value, for a start or a stop, leaves
                // the screen in the stopped layout.
                if (command_ret.equals("Normal")) {
                    updateUItoStart(true);
                } else {
                    mButtonStart.setEnabled(true);  // error handle
                    mButtonStop.setEnabled(false);  // error handle
                }
                itCommonUI.putExtra("Return", command_ret);
                sendBroadcast(itCommonUI);
            } else if (action.equals("com.android.ActivityNetwork.APLogger_STOP")) {
                mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                Log.d(TAG, "updateUItoStart(false)  ");
                itCommonUI.putExtra("Command", "Stop");
                String command_ret = intent.getStringExtra("Return");
                if (command_ret.equals("Normal")) {
                    updateUItoStart(false);
                } else {
                    mButtonStart.setEnabled(true);  // error handle
                    mButtonStop.setEnabled(false);  // error handle
                }
                itCommonUI.putExtra("Return", command_ret);
                sendBroadcast(itCommonUI);
            }
            else if (action.equals("com.android.ActivityNetwork.APLogger_START_FAIL"))
            {
                mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                Log.d(TAG, "receive Utils.ACTION_ACTIVITY_START_FAIL ");
            }
            else if (action.equals("com.android.ActivityNetwork.APLogger_STOP_FAIL"))
            {
                mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                Log.d(TAG, "receive Utils.ACTION_ACTIVITY_STOP_FAIL ");
            }
        }
    };

    /**
     * Sets the buttons first, then stores the matching boot option and status, so updateUi shows
     * the same layout after a resume.
     */
    private void updateUItoStart(boolean isStart) {
        mButtonStart.setEnabled(!isStart);
        mButtonStop.setEnabled(isStart);
        Properties prop = mNetworkSetting.loadConfig();
        if (isStart) {
            prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);
            prop.put(mServiceStatusTag, mServiceRunning);
        } else {
            prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
            prop.put(mServiceStatusTag, mServiceStopped);
        }
        // If saving fails, the button states are swapped back. For example, a start sets Start off
        // and Stop on, and a failed save turns Start on and Stop off again.
        if (mNetworkSetting.saveConfig(prop) == 1) {
            Log.d(TAG, "mNetworkSetting.saveConfig exception");
            mButtonStart.setEnabled(isStart);
            mButtonStop.setEnabled(!isStart);
        }
    }

    /**
     * Stop is only sent while Start is disabled, which means logging is in the started layout. The
     * service gets the same intent as for start, except Update_UI is "false".
     */
    private View.OnClickListener mStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "ActivityNetwork stop");
            if (mButtonStart.isEnabled() == false) {
                if (waitingStopDialog == null) {
                    waitingStopDialog = ProgressDialog.show(ActivityNetwork.this,
                            getString(R.string.StopDialogTitle),
                            getString(R.string.StopDialogContent), true,
                            false);

                    Intent it = new Intent(
                            "com.android.ActivityNetwork.ActivityNetwork_Service");
                    it.putExtra("com.android.ActivityNetwork.DEVICEBOOTUP", "true");
                    it.putExtra("com.android.ActivityNetwork.Update_UI", "false");
                    getBaseContext().startService(it);
                    if (mMessageHandler != null) {
                        // The stop timeout is 60 s + 30 s = 90 s, longer than the 10 s used for
                        // start and clear.
                        mMessageHandler.sendEmptyMessageDelayed(MSG_STOPDIAG, 60*1000L+30*1000L);
                        Log.d(TAG, "sendEmptyMessageDelayed 90s");
                    }
                }
            } else {
                new AlertDialog.Builder(ActivityNetwork.this).setTitle("ERROR")
                    .setMessage("No tcpdump starting,\npress start button first")
                    .setPositiveButton("Ok", null).show();
            }
        }
    };

    /**
     * Clearing is allowed only while Start is enabled, that is, while logging is stopped. The
     * request goes to the daemon as clear_sdcard through MSG_CLEARLOG.
     */
    private View.OnClickListener mButtonClearLoglistener = new View.OnClickListener() {
        public void onClick(View v) {

            Button button = findViewById(R.id.start);
            // Up to 2 connect attempts, with a 5 s sleep after each failure. They run on a thread
            // of their own, so a failing connect does not hold the screen, and the clear command
            // is queued when they end.
            if (button != null) {
                if (button.isEnabled() == false)
                {
                    new AlertDialog.Builder(ActivityNetwork.this).setTitle("ERROR")
                        .setMessage("You must stop first, then clear log is permitted!")
                        .setPositiveButton("Ok", null)
                        .show();
                }
                else
                {
                    if (waitingStopDialog == null) {
                        if (mNlConnection == null || mNlConnection.socket == null) {
                            Log.e(TAG, "clear log mNlConnection == null");
                            // The connection is created once and then reused by every later
                            // command; one that failed to connect is made again.
                            mNlConnection = new NlConnection(network_service, mMessageHandler);
                            new Thread() {
                                public void run() {
                            // The thread queues MSG_CLEARLOG even when both attempts fail. The
                            // handler then finds no socket and closes the dialog. Two failures
                            // sleep at least 10 s, so the 10 s timeout below may close the dialog
                            // first.
                            int retrynum = 2;
                            try
                            {
                                while (retrynum != 0) {
                                    if (mNlConnection.connect() == false) {
                                        Thread.sleep(5000);
                                        retrynum --;
                                        Log.e(TAG, "Connection retry");
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }

                             }
                            catch (Exception ex)
                            {
                                Log.e(TAG, "thread " + ex.toString());
                            }
                            mMessageHandler.sendEmptyMessage(MSG_CLEARLOG);
                                }
                            }.start();
                        } else {
                            mMessageHandler.sendEmptyMessage(MSG_CLEARLOG);
                        }

                        // The clear button stays disabled until a clear-log reply, or the 10 s
                        // timeout that ends the dialog, re-enables it in the handler.
                        waitingStopDialog = ProgressDialog.show(ActivityNetwork.this,
                         getString(R.string.ClearDialogTitle),getString(R.string.ClearDialogContent), true, false);
                        Button button1 = findViewById(R.id.clear_log);
                        if (button1 != null) {
                            button1.setEnabled(false);
                        }
                        if (mMessageHandler != null)
                        {
                            Log.d(TAG, "clear log start ....");
                            mMessageHandler.sendEmptyMessageDelayed(MSG_STOPDIAG, 10000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends the text of the command box to the daemon through MSG_RUNCOMMAND, then stores the
     * running state. A disabled box (user build) only logs. An empty or whitespace-only box shows
     * an alert and sends nothing.
     */
    private View.OnClickListener mButtonRunCommandlistener = new View.OnClickListener() {
        public void onClick(View v) {

            Button button = findViewById(R.id.run_command);
            if (button != null && (mTextbox.isEnabled() == false)) {
                Log.e(TAG, "build type---user");
            } else {
             command = mTextbox.getText().toString();
             if ("".equals(mTextbox.getText().toString().trim())) {
                    new AlertDialog.Builder(ActivityNetwork.this).setTitle(
                            "command running status").setMessage(
                            "There is no shell command,please write!").setPositiveButton("Ok", null).show();
                    Button button1 = findViewById(R.id.run_command);
                    if (button1 != null) {
                      button1.setEnabled(true);
                    }
                } else {
                    // As for clear log, the connect attempts run on a thread of their own, which
                    // queues the command when they end.
                    if (mNlConnection == null || mNlConnection.socket == null) {
                        Log.e(TAG, "clear log mNlConnection == null");
                        mNlConnection = new NlConnection(network_service, mMessageHandler);
                        // On a new connection, the command is queued only after up to two connect
                        // attempts 5 s apart, so the UI state below is saved before the daemon
                        // gets anything.
                        new Thread() {
                            public void run() {
                        int retrynum = 2;
                        try
                        {
                            while (retrynum != 0) {
                                if (mNlConnection.connect() == false) {
                                    Thread.sleep(5000);
                                    retrynum --;
                                    Log.e(TAG, "Connection retry");
                                }
                                else
                                {
                                    break;
                                }
                            }
                         }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "thread " + ex.toString());
                        }
                        mMessageHandler.sendEmptyMessage(MSG_RUNCOMMAND);
                            }
                        }.start();
                    } else {
                    mMessageHandler.sendEmptyMessage(MSG_RUNCOMMAND);
                    }
                    // Disables Run, enables Cancel and saves runshell_status "true",
                    // stop_runshell_status "false" and the command text, which updateUI_RunCommand
                    // restores as the running layout.
                    updateUI_Runshell(true, command);
                 }
                Log.d(TAG, "run command start ....: " + command);
                }
            }
        };

    /**
     * Queues MSG_STOPCOMMAND and saves the stopped state whenever the command box is enabled, or
     * when the cancel button cannot be found.
     */
    private View.OnClickListener mButtonStopCommandlistener = new View.OnClickListener() {
        public void onClick(View v) {

           Button button = findViewById(R.id.cancle_command);
           if (button == null || mTextbox.isEnabled()) {
               command = mTextbox.getText().toString();
               mMessageHandler.sendEmptyMessage(MSG_STOPCOMMAND);
               updateUI_Runshell(false, command);
               Log.d(TAG, "stop command start ....: " + command);
           }
        }
    };

    /**
     * Keeps the two buttons and the two saved flags opposite: a start gives Run off, Cancel on and
     * flags (true, false), and a stop gives the reverse. The command text is saved in both cases.
     */
    private void updateUI_Runshell(boolean isStart, String command) {
        mButtonRunCommand.setEnabled(!isStart);
        mButtonCancleCommand.setEnabled(isStart);
        Properties prop = mNetworkSetting.loadConfig();
        if (isStart) {
            prop.put(mServiceRunShellTag, mServiceEnabled);
            prop.put(mServiceStopShellTag, mServiceDisabled);
        } else {
            prop.put(mServiceRunShellTag, mServiceDisabled);
            prop.put(mServiceStopShellTag, mServiceEnabled);
        }
        prop.put(mServiceCommandTag, command);

        mNetworkSetting.saveConfig(prop);
    }

    /**
     * Restores the command box and the Run/Cancel states after a create or resume. Both flags
     * default to "true" when absent, which matches neither branch, so the layout defaults stay
     * until a command has been run or stopped.
     */
    private void updateUI_RunCommand() {
        Properties prop = mNetworkSetting.loadConfig();
        String serviceRunShell = prop.getProperty(mServiceRunShellTag, mServiceEnabled);
        String serviceStopShell = prop.getProperty(mServiceStopShellTag, mServiceEnabled);
        command = prop.getProperty(mServiceCommandTag, null);
        Log.d(TAG, "updateUI_RunCommand() ....: onResume " + command);

        mTextbox.setText(command);
        if (serviceRunShell.equals(mServiceEnabled) && serviceStopShell.equals(mServiceDisabled)) {
            mButtonRunCommand.setEnabled(false);
            mButtonCancleCommand.setEnabled(true);
            Log.d(TAG, "updateUI_RunCommand() ....: running " + command);
            mNetworkSetting.saveConfig(prop);
        } else  if (serviceRunShell.equals(mServiceDisabled) && serviceStopShell.equals(mServiceEnabled)) {
            mButtonRunCommand.setEnabled(true);
            mButtonCancleCommand.setEnabled(false);
            mTextbox.setText(command);
            Log.d(TAG, "updateUI_RunCommand() ....: stopping " + command);
            mNetworkSetting.saveConfig(prop);
        }
    }

    /**
     * Created on the thread that builds the activity, so every branch runs on the UI thread. The
     * connect threads only queue messages here. The run and stop-command branches may block the UI
     * thread while they connect once, with no retry.
     */
    private Handler mMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            int action = msg.what;
            Log.d(TAG, "received message:" + action);
            // The connection is never made here. With no socket, the dialog is closed at once and
            // the clear is dropped.
            if (action == MSG_CLEARLOG) {
                if (mNlConnection != null && mNlConnection.socket != null) {
                    try {
                        mNlConnection.sendCmd(clear_sdcard);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "thread mNlConnection.sendCmd(clear_sdcard)" + ex.toString());
                    }
                 } else {
                     mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                     Log.d(TAG, "clear log :Connect FAIL ");
                 }
            }
            else if (action == MSG_RUNCOMMAND)
            {
                // A connection that exists but has no socket is not rebuilt here, and the toast
                // below reports the failure.
                if (mNlConnection == null) {
                    Log.e(TAG, "clear log mNlConnection == null");
                    mNlConnection = new NlConnection(network_service, mMessageHandler);
                    if (mNlConnection.connect() == false)
                        Log.e(TAG, "Connection failed");
                }

                if (mNlConnection.socket != null) {
                    try
                    {
                        mNlConnection.sendCmd(run_command + command);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "thread mNlConnection.sendCmd(run_command)" + ex.toString());
                    }
                } else
                    Toast.makeText(ActivityNetwork.this, "There is some error to create connection with deamon!", Toast.LENGTH_SHORT).show();
            }
            else if (action == MSG_STOPCOMMAND)
            {
                Log.d(TAG, "stop command ");
                // Unlike the run branch, a connection without a socket is rebuilt here, and a
                // single synchronous connect attempt is made.
                if (mNlConnection == null || mNlConnection.socket == null) {
                    Log.e(TAG, "clear log mNlConnection == null");
                    mNlConnection = new NlConnection(network_service, mMessageHandler);
                    if (mNlConnection.connect() == false)
                        Log.e(TAG, "Connection failed");
                }

                if (mNlConnection.socket != null) {
                    try {
                    mNlConnection.sendCmd(stop_command);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "thread mNlConnection.sendCmd(stop_command)" + ex.toString());
                    }
                }
                else
                    Toast.makeText(ActivityNetwork.this, "There is some error to create connection with deamon!", Toast.LENGTH_SHORT).show();
            }
            else if (action > 0x0020)
            {
                // daemon reply: low bits name the command, higher bits the result
                String MSG_TYPE;
                // The command bits are tested in a fixed order: 0x1 (clear), 0x2 (run), then 0x10
                // (stop). For example, 0x0081 decodes as "Clear log:" "OK!", 0x0102 as a run
                // error, and 0x0210 as "there is no deamon pid running!" for stop.
                if ((action & MSG_CLEARLOG) > 0) {
                    MSG_TYPE = Clear_log_title;
                } else if ((action & MSG_RUNCOMMAND) > 0) {
                    MSG_TYPE = Run_command_title;
                } else if ((action & 0x0010) > 0) {
                    MSG_TYPE = Stop_command_title;
                } else  {
                    MSG_TYPE = "other";
                }

                String ERROR_TYPE;
                // Bit 0x80 wins over the error bits. A reply with none of 0x80, 0x100 or 0x200 is
                // reported as a generic error. Only non-OK results open the status alert.
                if ((action & 0x0080) > 0) {
                    ERROR_TYPE = "OK!";
                } else if ((action & 0x0100) > 0) {
                    ERROR_TYPE = "some error has happened!";
                } else if ((action & 0x0200) > 0) {
                    ERROR_TYPE = "there is no deamon pid running!";
                } else  {
                    ERROR_TYPE = "some error has happened!";
                }
                if (ERROR_TYPE.equals("OK!") == false) {
                    new AlertDialog.Builder(ActivityNetwork.this).setTitle("Command Running Status").setMessage(MSG_TYPE + ERROR_TYPE).setPositiveButton("Ok", null).show();
                }
                // A clear reply re-enables the clear button and closes the dialog. A stop reply
                // enables both command buttons, and a run reply enables Run. Both command replies
                // save the two runshell flags as "false".
                if (MSG_TYPE.equals(Clear_log_title)) {
                    Button button = findViewById(R.id.clear_log);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    mMessageHandler.sendEmptyMessage(MSG_STOPDIAG);
                }
                else if (MSG_TYPE.equals(Stop_command_title))
                {
                    Button button = findViewById(R.id.run_command);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    button = findViewById(R.id.cancle_command);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    Properties prop = mNetworkSetting.loadConfig();
                    prop.put(mServiceRunShellTag, mServiceDisabled);
                    prop.put(mServiceStopShellTag, mServiceDisabled);
                    mNetworkSetting.saveConfig(prop);
                }
                else if (MSG_TYPE.equals(Run_command_title))
                {
                    Button button = findViewById(R.id.run_command);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    Properties prop = mNetworkSetting.loadConfig();
                    prop.put(mServiceRunShellTag, mServiceDisabled);
                    prop.put(mServiceStopShellTag, mServiceDisabled);
                    mNetworkSetting.saveConfig(prop);
                }
            }
            else if (action == MSG_STOPDIAG)
            {
                // Removes every pending MSG_STOPDIAG, so an earlier timeout cannot fire after this
                // close and end the next request's dialog too early.
                mMessageHandler.removeMessages(MSG_STOPDIAG);
                // A clear that got no reply ends here too, so its button is usable again.
                mButtonClearLog.setEnabled(true);
                // The dialog is dismissed only while the activity is not finishing. A finishing
                // activity keeps the reference, and onDestroy dismisses it there.
                if (waitingStopDialog != null) {
                    if (!isFinishing()) {
                        Log.d(TAG, "remove sendEmptyMessageDelayed timer");
                       if (waitingStopDialog.isShowing()) {
                           try {
                            waitingStopDialog.dismiss();
                            waitingStopDialog = null;
                            Log.d(TAG, "waitingStopDialog = null");
                          }
                          catch (IllegalArgumentException e)
                          {
                            Log.e(TAG, "waitingStopDialog.dismiss " + e.toString());
                          }
                        }
                    }
                    else if (ActivityNetwork.this.isFinishing()) {
                      Log.d(TAG, "ActivityNetwork.this.isFinishing()==true");
                    }
                }
            }
        }
    };
}
