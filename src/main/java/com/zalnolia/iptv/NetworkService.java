package com.zalnolia.iptv;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class NetworkService extends VpnService {
    private ParcelFileDescriptor vpnInterface = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Com START_STICKY o sistema pode reiniciar o serviço com intent nulo
        String customDns = intent != null ? intent.getStringExtra("dns_ip") : null;
        // Used on a first start without the extra and on a sticky restart.
        if (customDns == null) customDns = "8.8.8.8";

        Builder builder = new Builder();
        try {
            // Routes all IPv4 traffic through the tunnel with this DNS server. A new start closes
            // the previous tunnel. establish returns null until the user has granted VPN permission.
            if (vpnInterface != null) vpnInterface.close();
            vpnInterface = builder
                    .setSession("SmartViewVPN")
                    .addAddress("10.0.0.1", 24)
                    // AQUI É ONDE O DNS MUDA:
                    .addDnsServer(customDns)
                    .addRoute("0.0.0.0", 0)
                    .establish();
        } catch (Exception e) { e.printStackTrace(); }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (vpnInterface != null) vpnInterface.close();
        } catch (IOException e) { e.printStackTrace(); }
        super.onDestroy();
    }
}
