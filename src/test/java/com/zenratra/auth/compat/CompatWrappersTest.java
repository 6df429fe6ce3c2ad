/*
 * Checks that each compat wrapper returns a real Android framework object carrying the value it
 * was given. Under Robolectric each object is read back through its own getter or field: job work
 * item intent, configuration color mode, preferred display mode, light state color, shortcut id
 * and label, and cursor window name.
 */
package com.zenratra.auth.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.res.Configuration;
import android.database.CursorWindow;
import android.hardware.lights.LightState;
import android.view.WindowManager;

import com.zenratra.auth.config.DisplayConfig;
import com.zenratra.auth.display.DisplayUtils;
import com.zenratra.auth.lighting.LightStateFactory;
import com.zenratra.auth.lighting.LightsRequestFactory;
import com.zenratra.auth.shortcut.ShortcutBuilders;
import com.zenratra.auth.util.CursorWindowFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Android compat wrappers build the objects they promise, with the values given. */
@RunWith(RobolectricTestRunner.class)
public class CompatWrappersTest {

    @Test
    public void wrappersBuildWhatTheyPromise() {
        Intent intent = new Intent("com.zenratra.WORK");
        // The work item carries the same intent, so its action comes back unchanged.
        assertEquals("com.zenratra.WORK", JobWorkItemFactory.createJobWorkItem(intent).getIntent().getAction());

        Configuration configuration = new Configuration();
        // The color mode is written straight into the Configuration's colorMode field.
        DisplayConfig.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DisplayUtils.setPreferredDisplayMode(params, 3);
        assertEquals(3, params.preferredDisplayModeId);

        LightState state = LightStateFactory.newBuilder().setColor(0xFF00FF00).build();
        assertEquals(0xFF00FF00, state.getColor());
        // Each newBuilder call returns a separate builder instead of a shared one.
        assertNotSame(LightsRequestFactory.newBuilder(), LightsRequestFactory.newBuilder());

        // The builder is tied to the application context and the id "play"; the short label is
        // needed before build.
        ShortcutInfo shortcut = ShortcutBuilders.newBuilder(RuntimeEnvironment.getApplication(), "play")
                .setShortLabel("Play").build();
        assertEquals("play", shortcut.getId());
        assertEquals("Play", shortcut.getShortLabel().toString());

        CursorWindow window = CursorWindowFactory.createCursorWindow("events", 4096);
        assertEquals("events", window.getName());
        // Closes the window so the native cursor memory it holds is released.
        window.close();
    }
}
