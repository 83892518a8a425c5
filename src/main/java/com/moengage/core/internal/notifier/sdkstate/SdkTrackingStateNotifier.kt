/*
 * Broadcasts SDK enable and disable, data tracking opt-in and opt-out, initialisation,
 * environment, remote config, storage and background-mode changes to the SdkTrackingStateObservers
 * of one SDK instance. Each method wraps its SdkTrackingState and an extra data map in an
 * SdkTrackingStateData and passes it to the inherited notifyObservers. notifyStateChange then
 * forwards it to an observer's onStateChange. Every event is marked shouldHandleAsync false except
 * the remote config sync. Initialisation, de-initialisation and storage changes put data under
 * fixed string keys that observers must read back by the same names; the other events send an
 * empty map.
 */
package com.moengage.core.internal.notifier.sdkstate

import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.storage.StorageEncryptionState
import com.moengage.core.internal.notifier.BaseNotifier
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Meant to be obtained per instance id through getSdkTrackingStateNotifier; a directly constructed
 * one shares no observers with the cached notifier.
 */
internal class SdkTrackingStateNotifier(
    private val sdkInstance: SdkInstance
) : BaseNotifier<SdkTrackingStateData, SdkTrackingStateObserver>(sdkInstance, "Core_SdkTrackingStateNotifier") {

    fun onSdkDisable() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_DISABLED,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onSdkEnable() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_ENABLED,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onDataTrackingOptIn() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.DATA_TRACKING_OPTED_IN,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onDataTrackingOptOut() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.DATA_TRACKING_OPTED_OUT,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    /**
     * Puts the instance id under workspaceId so observers learn which instance finished
     * initialising.
     */
    fun onSdkInitialised() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_INITIALISED,
            data = buildDataMap {
                put(
                    "workspaceId",
                    sdkInstance.instanceMeta.instanceId
                )
            },
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    /**
     * Sends both the flag and the instance id; observers read the Boolean back from the map under
     * shouldDeInitialiseGlobalInstance.
     */
    fun onSdkDeInitialised(shouldDeInitialiseGlobalInstance: Boolean) {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_DE_INITIALISED,
            data = buildDataMap {
                put("shouldDeInitialiseGlobalInstance", shouldDeInitialiseGlobalInstance)
                put("workspaceId", sdkInstance.instanceMeta.instanceId)
            },
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onSDKEnvironmentSwitch() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_ENVIRONMENT_SWITCHED,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    /**
     * The only tracking event built with shouldHandleAsync true.
     */
    fun onSDKRemoteConfigSync() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_REMOTE_CONFIG_SYNCED,
            data = emptyDataMap(),
            shouldHandleAsync = true
        )
        notifyObservers(data)
    }

    /**
     * Both adapters share the type DbAdapter, so swapping the two arguments still compiles; the
     * unencrypted one comes first here.
     */
    fun onSDKStorageStateChange(
        previousState: StorageEncryptionState,
        currentState: StorageEncryptionState,
        previousSdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // Encryption states enter the map as their enum names, while the previous SdkInstance and
        // both adapters are passed to put as they are, under separate encrypted and unencrypted
        // keys.
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SDK_STORAGE_STATE_CHANGED,
            data = buildDataMap {
                put("previousStorageEncryptionState", previousState.name)
                put("currentStorageEncryptionState", currentState.name)
                put("previousStorageSdkInstance", previousSdkInstance)
                put("encryptedDBAdapter", encryptedDbAdapter)
                put("unEncryptedDBAdapter", unEncryptedDbAdapter)
            },
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    fun onSetupSdkForBackgroundMode() {
        val data = SdkTrackingStateData(
            state = SdkTrackingState.SETUP_SDK_FOR_BACKGROUND_MODE,
            data = emptyDataMap(),
            shouldHandleAsync = false
        )
        notifyObservers(data)
    }

    override fun notifyStateChange(observer: SdkTrackingStateObserver, data: SdkTrackingStateData) {
        observer.onStateChange(data)
    }

    companion object {

        private val sdkTrackingStateNotifier = CachedInstanceProvider<SdkTrackingStateNotifier>()

        /**
         * Keyed by instanceMeta.instanceId, so the sdkInstance passed in is used only to build a
         * notifier when none is cached for that id. The stored sdkInstance, and the workspaceId
         * later sent by onSdkInitialised, come from the first call for that id.
         */
        internal fun getSdkTrackingStateNotifier(sdkInstance: SdkInstance): SdkTrackingStateNotifier {
            return sdkTrackingStateNotifier.getOrPut(
                sdkInstance.instanceMeta.instanceId
            ) {
                SdkTrackingStateNotifier(sdkInstance)
            }
        }

        /**
         * After removeInstance or clear, the next getSdkTrackingStateNotifier call for that id
         * constructs a new notifier.
         */
        internal fun removeInstance(instanceId: String) {
            sdkTrackingStateNotifier.removeInstance(instanceId)
        }

        internal fun clear() {
            sdkTrackingStateNotifier.clear()
        }
    }
}
