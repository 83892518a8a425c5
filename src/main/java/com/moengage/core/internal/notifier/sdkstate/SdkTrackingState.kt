/*
 * SDK-level changes sent to tracking state observers, from enabling and opt-out through storage
 * and background-mode setup.
 */
package com.moengage.core.internal.notifier.sdkstate

internal enum class SdkTrackingState {
    SDK_ENABLED, SDK_DISABLED,
    DATA_TRACKING_OPTED_OUT, DATA_TRACKING_OPTED_IN,
    SDK_INITIALISED,
    SDK_DE_INITIALISED,
    SDK_ENVIRONMENT_SWITCHED,
    SDK_REMOTE_CONFIG_SYNCED,
    SDK_STORAGE_STATE_CHANGED,
    SETUP_SDK_FOR_BACKGROUND_MODE
}
