/*
 * Runs a VPN whose tunnel has one IPv4 address and the two DNS servers given in the start intent,
 * and a "STOP" action tears it down. The open interface is held in vpnInterface: startVpn leaves
 * an existing tunnel alone, and stopVpn clears the field so a later start can build a new one.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;

public class SmartVpnService extends VpnService {
    private ParcelFileDescriptor vpnInterface = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        
        // The defaults apply only to a null intent, as on a sticky restart; a non-null intent
        // without these extras passes null on.
        String dns1 = intent != null ? intent.getStringExtra("dns1") : "8.8.8.8";
        String dns2 = intent != null ? intent.getStringExtra("dns2") : "1.1.1.1";
        
        startVpn(dns1, dns2);
        return START_STICKY;
    }

    private void startVpn(String dns1, String dns2) {
        try {
            // Repeated start commands reuse the tunnel already open instead of building a second
            // one.
            if (vpnInterface != null) return;

            Builder builder = new Builder();
            builder.setSession("SmartView DNS VPN");
            // A /32 prefix gives the tunnel exactly one address, 10.0.0.2.
            builder.addAddress("10.0.0.2", 32);
            builder.addDnsServer(dns1);
            builder.addDnsServer(dns2);
            builder.allowFamily(OsConstants.AF_INET);
            builder.setBlocking(true);
            
            vpnInterface = builder.establish();
            Log.d("SmartVpnService", "VPN de DNS Iniciada com: " + dns1 + ", " + dns2);
        } catch (Exception e) {
            // A failure anywhere in the build leaves vpnInterface null, because it is only
            // assigned after establish returns.
            Log.e("SmartVpnService", "Erro ao iniciar VPN", e);
        }
    }

    private void stopVpn() {
        try {
            if (vpnInterface != null) {
                // If close throws, the field stays set and stopSelf is skipped.
                vpnInterface.close();
                vpnInterface = null;
            }
            stopSelf();
        } catch (IOException e) {
            Log.e("SmartVpnService", "Erro ao parar VPN", e);
        }
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
