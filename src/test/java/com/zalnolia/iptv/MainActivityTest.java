/*
 * Tests the start screen's access gate when no panel grants access. One test points the panel URL
 * at a closed port. It expects the activation layout, a status mentioning the connection, and a
 * 16-hex-digit device id matching DeviceIdManager, with AccessGuard still refusing content. The
 * other test marks access as blocked and checks that opening FilmesActivity finishes it and
 * returns to MainActivity.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void unreachablePanelKeepsAccessBlockedAndShowsDeviceId() throws Exception {
        TestSupport.setPanelUrl("http://127.0.0.1:" + TestSupport.closedPort() + "/api.php?mac=");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.txtStatus);

        TestSupport.waitUntil(() -> status.getText().toString().contains("conexao"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAtivacao).getVisibility());
        String mac = ((TextView) activity.findViewById(R.id.txtMacInfo)).getText().toString();
        // The shown text is the failure message; the pattern requires 16 uppercase hex digits
        // somewhere in the line.
        assertTrue(mac, mac.matches(".*[0-9A-F]{16}.*"));
        assertTrue(mac.contains(DeviceIdManager.getMacLikeId(activity)));
        assertFalse(AccessGuard.isContentAllowed(activity));
    }

    @Test
    public void guardedScreenWhileBlockedReturnsToStart() {
        AccessGuard.markBlocked(TestSupport.app(), "bloqueado");
        // Built with no intent extras, since the guard is expected to act before the screen uses
        // any.
        FilmesActivity filmes = Robolectric.buildActivity(FilmesActivity.class).setup().get();

        assertTrue(filmes.isFinishing());
        Intent next = shadowOf(filmes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
