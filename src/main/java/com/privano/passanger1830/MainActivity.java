/*
 * Launching this activity starts RideForegroundService through
 * ContextCompat.startForegroundService, which picks the foreground-start call on newer platforms.
 * It sets no layout, and only the service runs the ride logic.
 */
package com.privano.passanger1830;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ContextCompat.startForegroundService(
                this,
                new Intent(
                        this,
                        RideForegroundService.class
                )
        );
    }
}
