package com.rendavo.android.mobileassistant;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

/**
 * The A2DP service calls SoftphoneManager makes on the "bluetooth_a2dp" binder.
 */
public interface IBluetoothA2dp {

	boolean connect(BluetoothDevice device) throws RemoteException;

	boolean disconnect(BluetoothDevice device) throws RemoteException;
}
