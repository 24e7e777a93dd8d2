package io.lordefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import io.lordefen.plugins.user.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The start: runs MainActivity under Robolectric on the user's script (-Dscript, -Doptions,
 * -Dpaths, -Dide) and prints what it shows once Node is ready and its output has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRun {
    @Test
    public void run() {
        MainActivity activity = launch(System.getProperty("script"), System.getProperty("options"),
                System.getProperty("paths"), Boolean.getBoolean("ide"));
        // The output only counts as settled once Node reports ready.
        awaitTrue(activity, "IsReady");
        String[] last = {""};
        long[] since = {System.currentTimeMillis()};
        // Settled means the text has not changed for over a second; every change restarts that
        // second. The result is ignored, so it prints after 30 s at most even if output never
        // settles.
        await(() -> {
            if (!text(activity).equals(last[0])) {
                last[0] = text(activity);
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
        System.out.println(text(activity));
    }

    /** Builds MainActivity with the launch extras; Node runs once per process, so it is reset. */
    static MainActivity launch(String script, String options, String paths, boolean ide) {
        Node._startedNodeAlready = false;
        Intent intent = new Intent().putExtra("script", script).putExtra("options", options)
                .putExtra("paths", paths).putExtra("ide", ide);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds, for 30 s at most. */
    static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Posts from show run only when the looper idles; without this the text would never
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a last-moment success still counts.
            // Timeout or interruption gives false.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Idles the main looper until the query (IsReady or IsDone) answers "true". */
    static boolean awaitTrue(MainActivity activity, String query) {
        // A null answer counts as not yet.
        return await(() -> "true".equals(call(activity, query)));
    }

    static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt)).getText().toString();
    }

    /** Sends cmd to the activity's Node, with p1, p2, ... from params (String or Boolean). */
    static String call(MainActivity activity, String cmd, Object... params) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        for (int i = 0; i < params.length; i++) {
            // params[i] becomes p(i+1); a null goes in as a null String. For example, ("Run", js,
            // null, lib) sets p1=js, p2=null, p3=lib.
            if (params[i] instanceof Boolean) b.putBoolean("p" + (i + 1), (Boolean) params[i]);
            else b.putString("p" + (i + 1), (String) params[i]);
        }
        return activity.m_node.CallPlugin(b, null);
    }
}
