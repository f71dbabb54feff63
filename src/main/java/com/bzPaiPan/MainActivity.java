/*
 * Keeps the most recently created activity in a static field so static helpers can reach a
 * Context; the field is null until onCreate runs.
 */
package com.bzPaiPan;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private static MainActivity mainActivity;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
    }
}
