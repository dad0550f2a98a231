package com.dalvora.sweblelocksystem.dkeysdk.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroup;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultData;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultValue;
import com.dalvora.sweblelocksystem.dkeysdk.database.ExtraValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens on the local broadcast manager for each group's action and hands every broadcast on as
 * ResultData, holding the extras each group names (a missing number gets the group's default).
 */
public class LocalBroadcastReceiver {

    private static LocalBroadcastReceiver instance;

    private Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public static void initialize(Context context) {
        getInstance().context = context;
    }

    public static LocalBroadcastReceiver getInstance() {
        if (instance == null) {
            instance = new LocalBroadcastReceiver();
        }
        return instance;
    }

    public void register(List<CallbackGroup> groups, final ResultListener listener) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        for (BroadcastReceiver receiver : receivers) {
            manager.unregisterReceiver(receiver);
        }
        receivers.clear();
        for (final CallbackGroup group : groups) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    listener.onResult(toResultData(group, intent));
                }
            };
            manager.registerReceiver(receiver, new IntentFilter(group.getName()));
            receivers.add(receiver);
        }
    }

    private static ResultData toResultData(CallbackGroup group, Intent intent) {
        List<ExtraValue> values = new ArrayList<>();
        for (ResultValue value : group.getEntries()) {
            switch (value.getType()) {
                case STRING:
                    values.add(new ExtraValue(value.getKey(), intent.getStringExtra(value.getKey())));
                    break;
                case LONG:
                    values.add(new ExtraValue(value.getKey(), intent.getLongExtra(value.getKey(), value.getLongValue())));
                    break;
                case INT:
                    values.add(new ExtraValue(value.getKey(), intent.getIntExtra(value.getKey(), value.getIntValue())));
                    break;
            }
        }
        ResultData data = new ResultData();
        data.setName(intent.getAction());
        data.setValues(values);
        return data;
    }
}
