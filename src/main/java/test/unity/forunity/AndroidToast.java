package test.unity.forunity;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Callable from any thread; isLong picks LENGTH_LONG, else LENGTH_SHORT.
 * UnityPlayer.currentActivity must already be set.
 */
public class AndroidToast {
    public static void showToast(final String text, final boolean isLong){
        // Posted to the UI thread because the connect thread calls this too.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, text, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
            }
        });
    }
}
