/*
 * Stand-in for the Qt for Android host activity. The Qt runtime (the C++ host that loads the app's
 * native libraries and calls the Java classes over JNI) is not rebuilt: this is a plain Activity.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
