/*
 * Stand-in for the Qt for Android host application. The Qt runtime is not rebuilt: this is a plain
 * Application.
 */
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
