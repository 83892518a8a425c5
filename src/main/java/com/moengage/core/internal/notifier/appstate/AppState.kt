/*
 * States sent to app state observers: app foreground and background, and activity lifecycle steps.
 */
package com.moengage.core.internal.notifier.appstate

internal enum class AppState {
    APP_FOREGROUND, APP_BACKGROUND,
    ACTIVITY_CREATED,
    ACTIVITY_STARTED,
    ACTIVITY_RESUMED,
    ACTIVITY_PAUSED,
    ACTIVITY_STOPPED,
    ACTIVITY_DESTROYED,
    ACTIVITY_ON_NEW_INTENT
}
