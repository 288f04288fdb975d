package com.brirevio.android.crop;

import android.app.Activity;

/**
 * Base class of the crop screen's activity; Util.startBackgroundJob takes it as the owner of its
 * progress dialog.
 */
public class MonitoredActivity extends Activity {
}
