package com.zalnolia.iptv;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final /* synthetic */ class CanaisActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* bridge */ /* synthetic */ Intent m(CanaisActivity canaisActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return canaisActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
