/*
 * Bridges a Unity scene to a classic Bluetooth serial device and reports its events to the Unity
 * object Bluetooth through UnitySendMessage. During discovery, each newly seen device is added to
 * otherDevices, skipping addresses already listed, and findDevice is sent so Unity can read the
 * list through getDevices. connectBluetooth opens an RFCOMM socket on a background thread. On
 * success it stores the streams and starts run() on another thread, which forwards incoming bytes
 * as text to receiver. The socket and stream fields are written by the connect thread and read by
 * sendToDevice and the read loop.
 */
package test.unity.forunity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as both holder of the connection and the reader: after each successful connect a new
 * thread runs this class's receive loop.
 */
public class BluetoothThread extends Thread{
    final String TAG="Blue";
    BluetoothAdapter mAdapter;
    BluetoothSocket socket=null;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Thread connectThread;
    /**
     * Devices found since the last startDiscovery call, in discovery order; getDevices returns
     * this same list, not a copy.
     */
    ArrayList<BluetoothDevice> otherDevices=new ArrayList<BluetoothDevice>();
    public BluetoothThread(){
        mAdapter= BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registering through UnityPlayer.currentActivity means the activity must already exist
        // when this object is built.
        UnityPlayer.currentActivity.registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(BluetoothDevice.ACTION_FOUND.equals(action)) {//发现设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Repeated broadcasts for the same address are dropped, so Unity gets one
                    // findDevice per device per scan; the message carries no data, so Unity must
                    // fetch the list.
                    if(!isDeviceFound(device)) {
                        otherDevices.add(device);
                        UnityPlayer.UnitySendMessage("Bluetooth","findDevice", "");
                    }
                }
            }
        }, filter );
    }

    public void openBluetooth(){
        // enable() only requests the change, so isEnable may still report false right after this
        // returns.
        if(!isEnable())
            mAdapter.enable();
    }
    public boolean isEnable(){
        return mAdapter.isEnabled();
    }
    public void connectBluetooth(final String address){
        // Discovery is cancelled first because an ongoing scan slows down a connection attempt.
        mAdapter.cancelDiscovery();
        // Only one connection attempt runs at a time; a call made while one is pending just shows
        // a toast.
        if(connectThread!=null&&connectThread.isAlive())
            AndroidToast.showToast("Wait",false);
        else {
            if(mmInStream!=null)
                try {
                    mmInStream.close();
                } catch (Exception e) {
                  Log.v(TAG,"socket");
                }
            if(mmOutStream!=null)
                try {
                    mmOutStream.close();
                } catch (Exception e) {
                    Log.v(TAG,"socket");
                }
            connectThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device=mAdapter.getRemoteDevice(address);
                    // The standard Serial Port Profile UUID, so the remote device must offer an
                    // SPP service.
                    final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                    try {
                         socket=device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                    }catch (Exception e){
                        Log.v(TAG,"socket");
                        AndroidToast.showToast("Connect fail",false);
                        return;
                    }
                    try {
                        socket.connect();
                        mmInStream=socket.getInputStream();
                        mmOutStream=socket.getOutputStream();
                        // The streams are assigned before startListen because run() reads
                        // mmInStream as soon as the listener thread starts.
                        startListen();
                        Log.v(TAG,"Connected");
                        UnityPlayer.UnitySendMessage("Bluetooth","OnConnect",address);
                    } catch (IOException e) {
                        // After a failed connect the field still refers to the closed socket, so
                        // sendToDevice sees isConnected false and sends nothing.
                        try {
                            socket.close();
                        } catch (IOException closeError) {
                        }
                        AndroidToast.showToast("Connect fail",false);
                    }
                }
            });
            connectThread.start();
        }
    }
    public void sendToDevice(String str){
        // When no connection is up, the string is not sent. It is encoded with the platform
        // default charset and written without a terminator.
        if(socket!=null&&socket.isConnected()){
            try {
                mmOutStream.write(str.getBytes());
            } catch (IOException e) {
            }
        }
    }
    public void startDiscovery(){
        // The list is cleared even when Bluetooth is off, so after a NotOpen reply getDevices is
        // empty.
        otherDevices.clear();
        if(!isEnable()){
            UnityPlayer.UnitySendMessage("Bluetooth","NotOpen", "");
            return;
        }
        mAdapter.startDiscovery();
    }

    public boolean isDeviceFound(BluetoothDevice mDevice) {
        for(BluetoothDevice device:otherDevices){
            if(device.getAddress().equals(mDevice.getAddress()))
                return true;
        }
        return false;
    }
    public ArrayList<BluetoothDevice> getDevices(){
        return otherDevices;
    }
    public void startListen() {
        // Runs this object's run() on a new Thread; the BluetoothThread object itself is never
        // started, so each connection gets its own reader.
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Each read returns whatever bytes have arrived, up to 256, so a 300-byte message can
        // reach Unity as two receiver calls of 256 and 44 bytes.
        byte[] buff = new byte[256];
        int len;
        try {
            while (true) {
                len = mmInStream.read(buff);
                // end of stream: the remote side closed the connection
                if (len < 0)
                    break;
                String receive = new String(buff, 0, len);
                UnityPlayer.UnitySendMessage("Bluetooth", "receiver", receive);
            }
        } catch (IOException e) {
        }
    }

}
