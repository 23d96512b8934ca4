/*
 * Wraps Android speech recognition for Unity. startListening builds a new recognizer that reports
 * back to this object. Recognizer callbacks become statusListener messages, and partial
 * transcripts are sent as speechMessage deltas to the Speech object. The lock keeps start and stop
 * from interleaving on the shared recognizer field.
 */
package test.unity.forunity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ToText implements RecognitionListener {
    private SpeechRecognizer sr;
    Intent recognizerIntent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    private final Object speechRecognizerLock = new Object();
    /**
     * Number of characters of the current transcript already sent to Unity; reset at the start of
     * each session.
     */
    int sentLength;
    public ToText(){
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }

    public void startListening(){
        synchronized (speechRecognizerLock){
            sentLength=0;
            // A new recognizer is created on every start, so stopListening should run first.
            // restartListening does both on the UI thread, where SpeechRecognizer must be used.
            sr = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity);
            sr.setRecognitionListener(this);
            sr.startListening(recognizerIntent);
        }
    }
    public void stopListening(){
        synchronized (speechRecognizerLock){
            if (null != sr) {
                sr.stopListening();
                sr.cancel();
                sr.destroy();
            }
            sr = null;
        }
    }
    public void restartListening(){
        UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                stopListening();
                startListening();
            }
        });
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
      statusToUnity("Ready");
    }

    @Override
    public void onBeginningOfSpeech() {
        statusToUnity("Start");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        statusToUnity("End");
    }

    @Override
    public void onError(int error) {
        // The platform error code is appended, so code 7 arrives as error7.
        statusToUnity("error"+error);
    }

    @Override
    public void onResults(Bundle results) {
        // Final results only report the Result status; the text itself reaches Unity through
        // partial results.
        statusToUnity("Result");
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if(data==null||data.isEmpty())
            return;

        String result=data.get(0);
        // only forward the text added since the last partial result
        if(sentLength<result.length()) {
            sendToUnity(result.substring(sentLength));
            sentLength=result.length();
        }
    }
    @Override
    public void onEvent(int eventType, Bundle params) {

    }
    public void sendToUnity(String rs){
        UnityPlayer.UnitySendMessage("Speech","speechMessage",rs);
    }
    public void statusToUnity(String status){
        UnityPlayer.UnitySendMessage("Speech","statusListener",status);
    }


}
