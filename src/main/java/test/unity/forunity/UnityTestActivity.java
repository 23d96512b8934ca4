/*
 * Extends Unity's player activity to create the native helper objects once and expose them through
 * getters that Unity scripts call.
 */
package test.unity.forunity;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityTestActivity extends UnityPlayerActivity {

	Context mContext=null;

    BluetoothThread bluetooth;
	ToSpeech speech;
	ToText toText;
	GetBattery getBattery;
	private static final String TAG = "Unity";
	private final String ACTION_NAME = "send";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Created after super.onCreate, since BluetoothThread's constructor registers its receiver
		// through UnityPlayer.currentActivity.
		bluetooth=new BluetoothThread();
		speech=new ToSpeech();
		toText=new ToText();
		getBattery=new GetBattery();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Speech recognition is released whenever the activity leaves the foreground.
		toText.stopListening();
	}

	public BluetoothThread getBluetooth(){
		return bluetooth;
	}
	public ToSpeech getSpeech(){return speech;}
	public ToText getToText(){return toText;}
	public GetBattery getBattery(){return getBattery;}

}
