/*
 * Holds the state of one BLE peripheral: its address, bond and auto-connect flags, connection
 * state, GATT handle, write and notify characteristics and descriptors, and a queue of pending
 * GATT commands. setConnectionState is the member with side effects. On a real change it notifies
 * the state listener, broadcasts the new state with the address, and tells the gatt manager
 * whether scanning should continue. The queue is a plain ArrayList: commands are peeked at the
 * head and removed after use, and queueCommandFirst jumps ahead of the rest.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.ArrayList;

public class BlePeripheral{
	private static final String TAG = "d";
	private String address;
    private boolean bonded;

	private ConnectionState connectionState;
	private boolean autoConnect;
    private BluetoothGatt gatt;

    private StateListener stateListener;
    private BleGattManager stateHandler;

    private ArrayList<PendingCommand> pendingCommands;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattDescriptor writeDescriptor;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattDescriptor notifyDescriptor;

    private DeviceInfo connectionHelper;
	
    /**
     * ctx is not kept. The initial state must be non-null, because setConnectionState calls
     * toString on it.
     */
    public BlePeripheral(Context ctx, String address,
    	boolean bonded, boolean autoConnect, ConnectionState state, StateListener listener, BleGattManager handler) {
        this.address = address;
        this.bonded = bonded;
        this.autoConnect = autoConnect;
        this.connectionState = state;
        pendingCommands = new ArrayList<>();
        gatt = null;
        connectionHelper = new DeviceInfo();
        stateListener = listener;
        stateHandler = handler;
    }

    @Override
    public String toString() {
        return "BlePeripheral [address=" + address + ", bonded=" + bonded + ", connectionState=" + connectionState + "]";
    }

    @SuppressLint("DefaultLocale")
    public void setConnectionState(ConnectionState state){
        if (connectionState == state){
            // do nothing
            return;
        }

        Logger2.logDebug(TAG, String.format("Connection state change: %s -> %s", connectionState.toString(), state.toString()));

        connectionState = state;

        // Only these seven states reach the listener and the broadcast. A state outside them still
        // updates the field and the scan handling below.
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.DISCONNECTING ||
                state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTING_BUSY ||
                state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTED_CONFIGURING ||
                state == ConnectionState.REPAIR){
            
        	stateListener.onStateChanged(this);
            
            EventBroadcaster bb = EventBroadcaster.getInstance();
            BroadcastIntent intent = bb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED")
                    .addInt("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE", state.getValue())
                    .addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR", getAddress());
            bb.sendMessage(intent);
        }

        // Runs on every real change. While connecting, whitelisted devices register for scanning
        // and others force the scan off. Any other state unregisters the scan.
        if (connectionState == ConnectionState.CONNECTING ||
                connectionState == ConnectionState.CONNECTING_BUSY){
            if (connectionHelper.isWhitelistedDevice()){
                stateHandler.registerScan();
            } else {
                stateHandler.forceStopScan();
            }
        } else {
            stateHandler.unregisterScan();
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getAddress() {
    	return address;
    }

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

    public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
        this.writeCharacteristic = writeCharacteristic;
    }

    public void setWriteDescriptor(BluetoothGattDescriptor writeDescriptor) {
        this.writeDescriptor = writeDescriptor;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public void setNotifyDescriptor(BluetoothGattDescriptor notifyDescriptor) {
        this.notifyDescriptor = notifyDescriptor;
    }

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public BluetoothGattDescriptor getWriteDescriptor() {
        return writeDescriptor;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public BluetoothGattDescriptor getNotifyDescriptor() {
        return notifyDescriptor;
    }

    /**
     * Puts the command at the head, so the next peekCommand returns it before anything queued
     * earlier.
     */
    public void queueCommandFirst(CommandType2 type, byte[] data) {
        pendingCommands.add(0, new PendingCommand(type, data));
    }

    public void enqueueCommand(CommandType2 type, byte[] data) {
        pendingCommands.add(new PendingCommand(type, data));
    }

    /**
     * Returns null on an empty queue. It does not remove the command; removeFirstCommand does that
     * once the command is handled.
     */
    public PendingCommand peekCommand() {
        if(pendingCommands.size() > 0) {
            return pendingCommands.get(0);
        }
        return null;
    }

    public int getPendingCount() {
        return pendingCommands.size();
    }

    /**
     * On an empty queue this only logs an error, so an extra call after the last command is
     * harmless.
     */
    public void removeFirstCommand (){
        if (pendingCommands.size() != 0){
            pendingCommands.remove(0);
        } else {
            Logger2.logError(TAG,"***Tried to remove item in empty buffer***");
        }
    }

    /**
     * Equal when both addresses are non-null and equal. The argument is cast to BlePeripheral
     * without a type check.
     */
    @Override
    public boolean equals(Object obj) {
        BlePeripheral that = (BlePeripheral)obj;
        return this.address != null && that.address != null && this.address.equals(that.address);
    }

    /**
     * Kind of queued GATT operation: a descriptor or a characteristic, sent to or received from
     * the server.
     */
    public enum CommandType2 {
        DESCRIPTOR_CMD_TO_SERVER,
        DESCRIPTOR_CMD_FROM_SERVER,
        CHAR_CMD_TO_SERVER,
        CHAR_CMD_FROM_SERVER
    }

    /**
     * Inner class bound to its peripheral. The byte array is stored as given, without a copy.
     */
    public class PendingCommand {
        private CommandType2 commandType;
        private byte[] data;

        public PendingCommand(CommandType2 type, byte[] data) {
            this.commandType = type;
            this.data = data;
        }

        public CommandType2 getCommandType() {
            return commandType;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface StateListener {
        public void onStateChanged(BlePeripheral peripheral);
    }

    public void onServiceDiscovered(BluetoothGattService service) {
    }   
}
