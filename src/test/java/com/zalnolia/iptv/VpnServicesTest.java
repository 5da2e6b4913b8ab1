/*
 * Robolectric tests of SmartVpnService and NetworkService, with VpnService.Builder shadowed by
 * RecordingBuilder. Each builder call is appended to the shared built list, and establish()
 * answers whatever tunnel holds. The tests compare the recorded calls, the logged messages and the
 * onStartCommand return values, and check which Tunnel descriptors get closed.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

/**
 * The tunnel needs a device: on the host VpnService.Builder parses addresses with an Android-only
 * InetAddress method, so a recording Builder stands in here and establish() answers null, as it
 * does before the user grants the VPN permission, or a descriptor the test hands it. The runs end
 * where establish() answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnServicesTest.RecordingBuilder.class)
public class VpnServicesTest {

    /**
     * Static because Robolectric creates the shadow instances; clear() empties both fields before
     * every test.
     */
    static final List<String> built = new ArrayList<>();
    static ParcelFileDescriptor tunnel;

    /** The tunnel's descriptor: records its closing. */
    static class Tunnel extends ParcelFileDescriptor {
        boolean closed;
        /**
         * close() only sets the flag, so nothing real is closed when a service closes the tunnel.
         */
        Tunnel() { super((ParcelFileDescriptor) null); }
        @Override public void close() { closed = true; }
    }

    @Before
    public void clear() {
        built.clear();
        tunnel = null;
    }

    @Implements(VpnService.Builder.class)
    public static class RecordingBuilder {
        /**
         * Returning the real builder keeps a service's chained calls working.
         */
        @RealObject VpnService.Builder real;

        private VpnService.Builder add(String call) {
            built.add(call);
            return real;
        }

        private static String numeric(String address) {
            if (address == null || !address.matches("[0-9.]+")) throw new IllegalArgumentException("Not a numeric address: " + address);
            return address;
        }

        @Implementation protected VpnService.Builder setSession(String s) { return add("session " + s); }
        @Implementation protected VpnService.Builder addAddress(String a, int p) { return add("address " + numeric(a) + "/" + p); }
        @Implementation protected VpnService.Builder addRoute(String a, int p) { return add("route " + numeric(a) + "/" + p); }
        @Implementation protected VpnService.Builder addDnsServer(String a) { return add("dns " + numeric(a)); }
        /**
         * AF_INET is recorded as "inet", any other family as its number.
         */
        @Implementation protected VpnService.Builder allowFamily(int f) { return add("family " + (f == OsConstants.AF_INET ? "inet" : f)); }
        @Implementation protected VpnService.Builder setBlocking(boolean b) { return add("blocking " + b); }
        @Implementation protected ParcelFileDescriptor establish() { add("establish"); return tunnel; }
    }

    private static boolean logged(String msg) {
        // Matches a whole message logged under the service's tag, not a part of one.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SmartVpnService")) if (l.msg.equals(msg)) return true;
        return false;
    }

    @Test
    public void smartVpnServiceBuildsTheTunnelWithItsDnsExtrasAndStopsOnStop() {
        Intent start = new Intent(TestSupport.app(), SmartVpnService.class).putExtra("dns1", "1.1.1.1").putExtra("dns2", "9.9.9.9");
        ServiceController<SmartVpnService> c = Robolectric.buildService(SmartVpnService.class, start).create().startCommand(0, 1);
        // The exact calls and their order; no route is added for this service.
        assertEquals(List.of("session SmartView DNS VPN", "address 10.0.0.2/32", "dns 1.1.1.1", "dns 9.9.9.9",
                "family inet", "blocking true", "establish"), built);
        assertTrue(logged("VPN de DNS Iniciada com: 1.1.1.1, 9.9.9.9"));
        SmartVpnService service = c.get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // No tunnel came back, so a later start tries again.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 2));
        // 14 is the 7 calls of the first start plus 7 of the second, since built was not cleared
        // in between.
        assertEquals(14, built.size());

        // Without its extras the builder is refused a null DNS; the error is logged, not thrown.
        built.clear();
        service.onStartCommand(new Intent(TestSupport.app(), SmartVpnService.class), 0, 3);
        // The throw happens before establish() is reached.
        assertFalse(built.contains("establish"));
        assertTrue(logged("Erro ao iniciar VPN"));

        Intent stop = new Intent(TestSupport.app(), SmartVpnService.class).setAction("STOP");
        // STOP gives START_NOT_STICKY and stops the service itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 4));
        assertTrue(shadowOf(service).isStoppedBySelf());
        c.destroy();
    }

    @Test
    public void networkServiceRoutesEverythingThroughItsDnsOrTheDefaultOneAndClosesTheTunnelItReplaces() {
        Tunnel first = new Tunnel(), second = new Tunnel();
        tunnel = first;
        // dns_ip is the single DNS server this service adds.
        Intent start = new Intent(TestSupport.app(), NetworkService.class).putExtra("dns_ip", "1.0.0.1");
        ServiceController<NetworkService> c = Robolectric.buildService(NetworkService.class, start).create().startCommand(0, 1);
        assertEquals(List.of("session SmartViewVPN", "address 10.0.0.1/24", "dns 1.0.0.1", "route 0.0.0.0/0", "establish"), built);
        assertFalse(first.closed);

        built.clear();
        tunnel = second;
        // With a null intent the service falls back to 8.8.8.8.
        assertEquals(Service.START_STICKY, c.get().onStartCommand(null, 0, 2));
        assertTrue(built.contains("dns 8.8.8.8"));
        assertTrue(built.contains("establish"));
        // Building a new tunnel closed the one it replaced.
        assertTrue(first.closed);
        c.destroy();
        // Destroying the service closes the tunnel it still holds.
        assertTrue(second.closed);
    }
}
