/*
 * Runs the launcher end to end on the host and prints each screen state. It grants storage, sets
 * the free space, starts the activity and prints the first texts. It then logs every new tip,
 * waits for the install button and advances the clock one second at a time until the installer
 * activity is started.
 */
package com.belnotra.unzip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Start command for the data-pack launcher (README): UnzipActivity in Robolectric, the host, with
 * the assets as bundled, storage granted and an SD card with 2 GB free. Prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUnzip {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With ShadowStatFs's 4096-byte blocks, 2^19 available blocks is 2048 MB, which
        // getSDFreeSpace prints as "2.0GB".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 19, 1 << 19);
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        TextView tips = activity.findViewById(R.id.tv_tips);
        Button install = activity.findViewById(R.id.btn_install);
        System.out.println("[launcher] logo " + (activity.findViewById(R.id.rl_logo).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("[launcher] " + ((TextView) activity.findViewById(R.id.tv_space)).getText());
        System.out.println("[launcher] " + ((Button) activity.findViewById(R.id.btn_join_qq_group)).getText());
        System.out.println("[launcher] " + tips.getText());
        tips.addTextChangedListener(new TextWatcher() {
            // Starts from the text already printed, so only later changes are printed.
            private String shown = tips.getText().toString();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged can fire again with the same text; comparing with the last printed
                // text prints each distinct text once.
                if (!s.toString().equals(shown)) {
                    shown = s.toString();
                    System.out.println("[launcher] " + s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Waits up to 60 s of real time for the install button. Between short sleeps it runs
        // queued main-looper work, so results that background threads post to the main thread are
        // delivered.
        long end = System.currentTimeMillis() + 60000;
        while (install.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent installer = null;
        // Each pass moves the paused main looper's clock on by one second, letting the countdown
        // tick until an activity start is recorded.
        while (installer == null) {
            System.out.println("[launcher] button: " + install.getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            installer = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("[launcher] opens the package installer: " + installer.getAction() + " " + installer.getData()
                + " " + installer.getType());
    }
}
