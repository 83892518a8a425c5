/*
 * Turns user lifecycle calls into observer notifications for one SDK instance. Each on... method
 * logs the call, builds a payload map, wraps it with a UserState and a shouldHandleAsync flag in
 * UserStateData, and passes it to notifyObservers from BaseNotifier. notifyStateChange is the
 * override that delivers a single event to a single observer. The companion caches one notifier
 * per instance id, so callers that go through getUserStateNotifier instead of the constructor
 * share the same notifier.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.BaseNotifier

internal class UserStateNotifier(
    private val sdkInstance: SdkInstance
) : BaseNotifier<UserStateData, UserStateObserver>(
    sdkInstance,
    "Core_UserStateNotifier"
) {

    /**
     * Forwards the event unchanged to the observer's onStateChange; no filtering by state happens
     * here.
     */
    override fun notifyStateChange(observer: UserStateObserver, data: UserStateData) {
        observer.onStateChange(data = data)
    }

    fun onLogoutStarted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutStarted() : "
        }
        // isForced tells observers whether the logout was forced; the started event passes false
        // for shouldHandleAsync, while the completed event below passes true.
        val data = buildDataMap {
            put("isForced", isForcedLogout)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_STARTED, false, data))
    }

    fun onLogoutCompleted(isForcedLogout: Boolean) {
        sdkInstance.logger.log {
            "$tag onLogoutCompleted() : "
        }
        val data = buildDataMap {
            put("isForced", isForcedLogout)
        }
        notifyObservers(UserStateData(UserState.LOGOUT_COMPLETED, true, data))
    }

    fun onUserDeletionStarted() {
        sdkInstance.logger.log {
            "$tag onUserDeletionStarted() : "
        }
        // Both deletion events carry an empty payload and pass false for shouldHandleAsync.
        notifyObservers(UserStateData(UserState.USER_DELETION_STARTED, false, emptyDataMap()))
    }

    fun onUserDeletionCompleted() {
        sdkInstance.logger.log {
            "$tag onUserDeletionCompleted() : "
        }
        notifyObservers(UserStateData(UserState.USER_DELETION_COMPLETED, false, emptyDataMap()))
    }

    fun onUserRegistered() {
        sdkInstance.logger.log {
            "$tag onUserRegistered() : "
        }
        // Of the registration-related events, only this one passes true for shouldHandleAsync; the
        // unregistration events pass false.
        notifyObservers(UserStateData(UserState.USER_REGISTERED, true, emptyDataMap()))
    }

    fun onUserUnRegistered() {
        sdkInstance.logger.log {
            "$tag onUserUnRegistered() : "
        }
        notifyObservers(UserStateData(UserState.USER_UN_REGISTERED, false, emptyDataMap()))
    }

    fun onUserUnRegistrationStart() {
        sdkInstance.logger.log {
            "$tag onUserUnRegistrationStart() : "
        }
        notifyObservers(UserStateData(UserState.USER_UN_REGISTRATION_STARTED, false, emptyDataMap()))
    }

    fun onSessionChanged(session: UserSession) {
        sdkInstance.logger.log {
            "$tag onSessionChanged() : session - $session"
        }
        // The payload always has sessionId and startTime, but the source key is added only when
        // trafficSourceToJson returns non-null, so observers must treat source as optional.
        val data = buildDataMap {
            put("sessionId", session.sessionId)
            put("startTime", session.startTime)
            val source = session.source.trafficSourceToJson()
            if (source != null) {
                put("source", source)
            }
        }
        val stateData = UserStateData(UserState.SESSION_CHANGED, true, data)
        notifyObservers(stateData)
    }

    fun onUserIdentitySet(identities: Map<String, String>) {
        sdkInstance.logger.log {
            "$tag onUserIdentitySet() : $identities"
        }
        val data = buildDataMap {
            // The identity map is put in as given under the identities key.
            put("identities", identities)
        }
        val stateData = UserStateData(UserState.USER_IDENTITY_SET, true, data)
        notifyObservers(stateData)
    }

    fun onUserIdentityUpdated(identity: Map<String, String>, previousIdentity: Map<String, String>) {
        sdkInstance.logger.log {
            "$tag onUserIdentityUpdated() : current: $identity, previous:$previousIdentity"
        }
        // Both maps are put in as given, so an observer can compare identities with
        // previousIdentities to see which entries changed.
        val data = buildDataMap {
            put("identities", identity)
            put("previousIdentities", previousIdentity)
        }
        val stateData = UserStateData(UserState.USER_IDENTITY_UPDATED, true, data)
        notifyObservers(stateData)
    }

    fun onUserUniqueIdSet(uniqueId: String) {
        sdkInstance.logger.log {
            "$tag onUserUniqueIdSet() : $uniqueId"
        }
        val data = buildDataMap {
            // The unique id travels under the key uid.
            put("uid", uniqueId)
        }
        notifyObservers(UserStateData(UserState.USER_UNIQUE_ID_SET, true, data))
    }

    companion object {

        /**
         * Cache of notifiers keyed by instance id, shared by all calls to the companion functions.
         */
        private val userStateNotifiers = CachedInstanceProvider<UserStateNotifier>()

        /**
         * Returns the notifier cached for this instance id, creating and caching one on first use;
         * later calls with the same id get that same object even if a different SdkInstance object
         * is passed.
         */
        internal fun getUserStateNotifier(sdkInstance: SdkInstance): UserStateNotifier {
            return userStateNotifiers.getOrPut(sdkInstance.instanceMeta.instanceId) {
                UserStateNotifier(sdkInstance)
            }
        }

        /**
         * Drops the cached notifier for one id, so the next getUserStateNotifier call for that id
         * builds a new one.
         */
        internal fun removeInstance(instanceId: String) {
            userStateNotifiers.removeInstance(instanceId)
        }

        /**
         * Drops the cached notifiers of every instance at once.
         */
        internal fun clear() {
            userStateNotifiers.clear()
        }
    }
}
