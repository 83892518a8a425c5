/*
 * Turns on a standard status bar and a three-button navigation bar for the default display; tests
 * call it before building the activity whose bar insets they read.
 */
package de.caltaro;

import java.lang.reflect.Method;

import org.robolectric.util.ReflectionHelpers;

/** Robolectric shows no system bars unless asked: this shows a status bar and a three-button navigation bar. */
public final class SystemBars {
    private SystemBars() {
    }

    public static void show() throws Exception {
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Object ui = ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay");
        // SystemUi, its behaviour enums and setBehavior are looked up by name and setBehavior is
        // made accessible, since test code doesn't reach them directly.
        Method setBehavior = systemUi.getDeclaredMethod("setBehavior",
                Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior"));
        setBehavior.setAccessible(true);
        setBehavior.invoke(ui, ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR"),
                ReflectionHelpers.getStaticField(systemUi, "THREE_BUTTON_NAVIGATION"));
    }
}
