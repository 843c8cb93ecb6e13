/*
 * Keeps a key-value Properties set in a single file named NetworkingSetting under the given
 * directory. The constructor makes sure the directory and file exist. loadConfig reads the file
 * fresh on every call and saveConfig replaces its contents, so callers load, change and save in
 * that order to keep the other keys.
 */
package com.android.ActivityNetwork;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class NetworkSetting {

    private static final String TAG = "NetworkSetting";
    private File mFile;
    private String mConfigPath;
    private String mFileName = "NetworkingSetting";


    public NetworkSetting(String configPath){
	mConfigPath = configPath;
	File f = new File(mConfigPath);
	// mkdirs is tried only when the directory is missing, and a failure is only logged.
	if( !f.exists()&& !f.mkdirs()) {
	    Log.e(TAG,"NetworkSetting"+configPath);
	}
	mFile = new File(mConfigPath,mFileName);
	if( !mFile.exists() ) {
	    try {
		mFile.createNewFile();
	    } catch(IOException e) {
		 Log.e(TAG,"NetworkSetting",e);
	    }
	}
    }

    /**
     * On a read failure the error is logged and the returned set is empty if the file could not be
     * opened.
     */
    public Properties loadConfig(){
	Properties properties= new Properties();
	try {
            FileInputStream fileInputStream = new FileInputStream(mFile);
            properties.load(fileInputStream);
            fileInputStream.close();
        }catch(Exception e){
            Log.e(TAG,"NetworkSetting",e);
        }
        return properties;
    }
     public int saveConfig(Properties properties){

	try{
	    // Passing false truncates the file, so it holds exactly the given properties afterwards.
	    FileOutputStream fileOuputStream = new FileOutputStream(mFile,false);
            properties.store(fileOuputStream,"");
            fileOuputStream.close();
        }catch(Exception e){
            Log.e(TAG,"NetworkSetting",e);
            // Returns 1 on failure and 0 on success.
            return 1;
        }
        return 0;
    }
}
