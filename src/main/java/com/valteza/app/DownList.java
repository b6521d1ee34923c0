package com.valteza.app;

import android.app.Activity;

/**
 * The screen that a tap on the download notification opens.
 */
public class DownList extends Activity {
}
