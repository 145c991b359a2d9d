/*
 * Tracks live activities in a map and ties the Bluetooth receiver's registration to that set.
 * onCreate initializes the app and BtController, then registers the receiver. An added activity
 * registers it again while the controller is connected, and removing the last tracked activity
 * unregisters it. Activities must report themselves through onActivityAdded and onActivityRemoved
 * for the count to be right.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.app.Application;

import bluetooth.BtController;

import java.util.HashMap;

import util.AppLog;
import app.init.AppInitializer;

public class MApplication extends Application{

    /**
     * Keys are the activities; only the key set and its size are used here.
     */
    private HashMap activities = new HashMap();

    public void onActivityAdded(Activity activity){
        if (!activities.containsKey(activity)){
            activities.put(activity, activities.size());
        }
        if (activities.size() > 0 && BtController.getInstance().isConnected()){
            AppLog.debug("addAliveAct .registerBtReceiver.");
            BtController.getInstance().registerBtReceiver();
        }
    }

    public void onActivityRemoved(Activity activity){
        if (activities.containsKey(activity)){
            activities.remove(activity);
            AppLog.info("activity removed.." + activity.getLocalClassName() + " current size:" + activities.size());
            if (activities.size() == 0){
                BtController.getInstance().unregisterBtReceiver();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("onCreate..");
        AppInitializer.init(this);
        BtController.initialize(getApplicationContext());
        BtController.getInstance().registerBtReceiver();
    }
}
