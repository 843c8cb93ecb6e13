/*
 * On the boot-completed broadcast, this rewrites the shared settings file so that every diagnostic
 * test status reads as stopped. It opens the file through NetworkSetting, loads the stored
 * properties, overwrites five status keys and saves the whole set back, so any other stored keys
 * survive.
 */
package com.android.ActivityNetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Properties;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkDiag";

    static final String BOOT_ACTION="android.intent.action.BOOT_COMPLETED"; 

    /**
     * Directory handed to NetworkSetting, whose constructor creates it and the settings file
     * inside it when they are absent.
     */
    String mNetworkSetting_path = "/data/data/com.android.ActivityNetwork/files";

    private String address_Tag = "address_status";
    private String address_Running = "address_running";
    private String address_Stopped = "address_stopped";

    private String fulltest_Tag = "fulltest_status";
    private String fulltest_Running = "fulltest_running";
    private String fulltest_Stopped = "fulltest_stopped";

    private String ping_Tag = "ping_status";
    private String ping_Running = "ping_running";
    private String ping_Stopped = "ping_stopped";

    private String tcpdump_Tag = "tcpdump_status";
    private String tcpdump_Running = "tcpdump_running";
    private String tcpdump_Stopped = "tcpdump_stopped";

    private String tcpdump_end_Tag = "tcpdump_end_status";
    private String tcpdump_end_Running = "tcpdump_end_running";
    private String tcpdump_end_Stopped = "tcpdump_end_stopped";


    @Override
    public void onReceive(Context context, Intent intent) {
	Log.e(TAG,"NetworkBroadcastReceiver onReceive " + intent);
	// On boot, mark every test as stopped
	if(intent.getAction().equals(BOOT_ACTION)){ 
	     NetworkSetting mNetworkSetting = new NetworkSetting(mNetworkSetting_path);
	     Properties prop = mNetworkSetting.loadConfig();
	     // Each put replaces the stored value for its key, and keys not set here keep the values
	     // loaded from the file.
	     prop.put(fulltest_Tag, fulltest_Stopped);
	     prop.put(tcpdump_Tag, tcpdump_Stopped);
	     prop.put(tcpdump_end_Tag, tcpdump_end_Stopped);
	     prop.put(ping_Tag, ping_Stopped);
	     prop.put(address_Tag, address_Stopped);
	     // saveConfig truncates the file and writes the full loaded set, so the file ends up
	     // holding the old keys plus these overrides.
	     mNetworkSetting.saveConfig(prop);
	     Log.e(TAG,"Receiver intent"+intent);
	}
    }
}
