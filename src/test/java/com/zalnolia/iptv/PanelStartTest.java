/*
 * Starts MainActivity with the panel URL pointed at the test server, which refuses the device with
 * a reason containing "servidor de teste". The test checks that the status shows that reason and
 * that the panel was asked about this device's id. It also checks that only the activation layout
 * is visible and that AccessGuard keeps content locked.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.zalnolia.iptv.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelStartTest {

    private final StubServer server = TestSupport.startStub();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void panelRefusalIsShownWithItsReason() {
        TestSupport.setPanelUrl(server.panelUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txtStatus);

        TestSupport.waitUntil(() -> status.getText().toString().contains("servidor de teste"));

        // panelMacs lists the ids the panel received; the first must be the one DeviceIdManager
        // reports for this device.
        assertEquals(DeviceIdManager.getMacLikeId(activity), server.panelMacs().get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAtivacao).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutConteudoPrincipal).getVisibility());
        assertFalse(AccessGuard.isContentAllowed(activity));
    }
}
