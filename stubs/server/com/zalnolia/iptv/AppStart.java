/*
 * The start (not a test, not part of the test run): runs the app's launcher Activity, MainActivity,
 * in Robolectric, its host, against the panel stand-in of stubs/ (SmartView/url_atual points at it
 * before the start), lets it run for -Dstart.seconds (default 10) and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dstart.seconds=10
 */
package com.zalnolia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolia.iptv.stubs.StubServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/data"));
        System.out.println("Panel stand-in: " + server.panelUrl());
        RuntimeEnvironment.getApplication().getSharedPreferences("SmartView", Context.MODE_PRIVATE)
                .edit().putString("url_atual", server.panelUrl()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
