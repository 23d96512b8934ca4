package test.unity.forunity;

import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

/**
 * Speaks the text that Unity hands it.
 */
public class ToSpeech {
    private TextToSpeech tts;
    public ToSpeech(){
        // Bound to the current activity, so UnityPlayer.currentActivity must be set before
        // construction.
        tts=new TextToSpeech(UnityPlayer.currentActivity, null);
    }

    public void speak(String text){
        // Queued, so that a line does not cut off the one before it.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }
}
