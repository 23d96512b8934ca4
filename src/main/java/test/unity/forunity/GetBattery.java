/*
 * Subscribes to battery broadcasts and forwards the charge level to the Unity object Battery
 * through SetPower as a decimal string.
 */
package test.unity.forunity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

public class GetBattery {
    public void getBatteryInfo(){
        IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        UnityPlayer.currentActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is the raw level extra, not scaled to a percentage; 0 is sent when the
                // extra is missing.
                int level = intent.getIntExtra("level", 0);
                UnityPlayer.UnitySendMessage("Battery","SetPower",level+"");
            }
        }, mIntentFilter);
    }
}
