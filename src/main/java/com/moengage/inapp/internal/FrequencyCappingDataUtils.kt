/*
 * Keeps per-user in-app frequency-capping counters on the device as a map from user id to a map
 * from bucket key ("LH" or a local ddMMyy date) to FrequencyData, and hands them off for syncing.
 * updateAndSyncDeviceLevelFrequencyData adds new counts to the current user's "LH" and today's
 * buckets under a lock, adds them to the session stats, and then schedules a delayed WorkManager
 * sync. When templates are fetched, storeDeviceLevelFrequencyDataOnPayloadFetch replaces the
 * stored map with the server's copy, keeps the current user's local entry, and skips the
 * replacement if the stored data is newer. getFrequencyDataStats folds the buckets into per-type
 * totals. The store, update and sync entry points return early when
 * repository.frequencyCappingSettings is null.
 */
package com.moengage.inapp.internal

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import com.moengage.inapp.internal.model.enums.UserFrequencyCappingActivitySyncType
import com.moengage.inapp.internal.model.frequencycapping.BaseFrequencyCapRule
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.plus
import com.moengage.inapp.internal.work.UserActivityFrequencyDataSyncWork
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Prefix for every log line written from this file.
 */
private const val TAG = "InApp_10.2.0_FrequencyCappingDataUtils"

/**
 * Two-digit day, month and year in local time. The same constant both formats new bucket keys and
 * parses them back in getFrequencyDataStats, so changing it would leave keys already stored
 * unparseable.
 */
private const val FC_DATE_FORMAT_PATTERN = "ddMMyy"

/**
 * A single process-wide monitor shared by all SDK instances, so read-modify-write cycles on stored
 * counters cannot interleave and lose increments.
 */
private val updateAndSyncDeviceLevelFrequencyDataLock = Any()

/**
 * Runs after a template fetch. It returns without storing when the payload has no "frequency_data"
 * object, when capping settings are null, or when the stored lastUpdateTime is strictly later than
 * templateFetchTime. Equal times still overwrite.
 */
internal fun storeDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    payload: JsonObject,
    templateFetchTime: Long,
) {
    try {
        // If "frequency_data" is present but is not a JSON object, jsonObject throws, and the
        // outer catch logs the error instead.
        val deviceLevelDataFromPayload = payload["frequency_data"]?.jsonObject
        if (deviceLevelDataFromPayload.isNullOrEmpty()) {
            // there is no device level data sent by the server, ignore
            return
        }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val frequencyCappingSettings = repository.frequencyCappingSettings
        if (frequencyCappingSettings == null) {
            // fc settings disabled
            return
        }
        val lastUpdatedData = repository.fetchStoredFrequencyCappingDeviceLevelData()
        sdkInstance.logger.log {
            "${TAG} storeDeviceLevelFrequencyDataOnPayloadFetch(): " +
                "templateFetchTime:$templateFetchTime lastUpdatedData: $lastUpdatedData"
        }
        // The stored data is written with the fetch time, not the wall clock, as its
        // lastUpdateTime. A later fetch therefore compares fetch time against fetch time or
        // against the updatedTime of a local update.
        if (lastUpdatedData != null && lastUpdatedData.lastUpdateTime > templateFetchTime) {
            // stored data is newer than the payload
            sdkInstance.logger.log { "${TAG} storeDeviceLevelFrequencyDataOnPayloadFetch(): frequency data is outdated. Not updating" }
            return
        }
        val serialFormat = getDefaultJsonSerializer()
        val deviceFcDataFromPayload: Map<String, Map<String, FrequencyData>> =
            serialFormat.decodeFromJsonElement(deviceLevelDataFromPayload)

        val updatedDeviceFcData: Map<String, Map<String, FrequencyData>> =
            updateDeviceLevelFrequencyDataOnPayloadFetch(
                context,
                sdkInstance,
                lastUpdatedData,
                deviceFcDataFromPayload,
            )

        sdkInstance.logger.log {
            "${TAG} storeDeviceLevelFrequencyDataOnPayloadFetch(): updatedData $updatedDeviceFcData"
        }
        // The merged map replaces the whole stored record. Entries the payload omits for users
        // other than the current one are not carried over.
        repository.storeFrequencyCappingDeviceLevelData(
            DeviceLevelFrequencyData(
                lastUpdateTime = templateFetchTime,
                deviceFrequency = updatedDeviceFcData,
            ),
        )
    } catch (e: Throwable) {
        sdkInstance.logger.log(
            LogLevel.ERROR,
            e,
        ) {
            "${TAG} storeDeviceLevelFrequencyDataOnPayloadFetch(): "
        }
    }
}

/**
 * Result is the payload map with one override. If the stored data has an entry for the current
 * user id, that local entry replaces the payload's entry for the same id. Example: stored {u1: A,
 * u9: C}, payload {u1: B, u2: D}, current user u1 → {u1: A, u2: D}; C is dropped. With no stored
 * entry for the current user, the payload is returned unchanged.
 */
internal fun updateDeviceLevelFrequencyDataOnPayloadFetch(
    context: Context,
    sdkInstance: SdkInstance,
    storedDeviceLevelData: DeviceLevelFrequencyData?,
    deviceDataFromPayload: Map<String, Map<String, FrequencyData>>,
): Map<String, Map<String, FrequencyData>> {
    sdkInstance.logger.log {
        "${TAG} updateDeviceLevelFrequencyDataOnPayloadFetch(): deviceDataFromPayload: $deviceDataFromPayload currentDeviceFcData: $storedDeviceLevelData"
    }
    val deviceId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    val updatedDeviceFcData = storedDeviceLevelData?.deviceFrequency?.get(deviceId)

    return if (updatedDeviceFcData == null) {
        deviceDataFromPayload
    } else {
        sdkInstance.logger.log {
            "${TAG} updateDeviceLevelFrequencyDataOnPayloadFetch(): updatedDeviceFcData for $deviceId: $updatedDeviceFcData"
        }
        val updatedData: MutableMap<String, Map<String, FrequencyData>> =
            deviceDataFromPayload.toMutableMap()
        updatedData.put(deviceId, updatedDeviceFcData)
        updatedData.toMap()
    }
}

/**
 * Convenience overload that reads both inputs from the instance's repository without checking
 * capping settings.
 */
internal fun getFrequencyDataStats(
    context: Context,
    sdkInstance: SdkInstance,
): Map<FrequencyDataStatsType, FrequencyData> {
    val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    return getFrequencyDataStats(
        repository.fetchStoredFrequencyCappingDeviceLevelData(),
        repository.getSessionFrequencyCappingStats(),
    )
}

/**
 * Builds a total for every FrequencyDataStatsType. Buckets from all stored user ids are combined,
 * not only the current user's, using the FrequencyData plus operator.
 */
internal fun getFrequencyDataStats(
    deviceLevelFrequencyData: DeviceLevelFrequencyData?,
    sessionFcStats: FrequencyData,
): Map<FrequencyDataStatsType, FrequencyData> {
    if (deviceLevelFrequencyData == null || deviceLevelFrequencyData.deviceFrequency.isEmpty()) {
        Logger.print {
            "${TAG} getFrequencyDataStats(): Device level frequency data is null"
        }
        // With no stored data, every type maps to an empty FrequencyData, LAST_SESSION included,
        // so the result always has a key for each entry.
        return FrequencyDataStatsType.entries.associateWith { FrequencyData() }
    }
    val frequencyDataStats = mutableMapOf<FrequencyDataStatsType, FrequencyData>()
    // Locale and time zone are the defaults, the same as in getDateInFCFormat, so a key written
    // today parses back to today's local midnight.
    val dateFormat = SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault())
    val currentDate = Date(currentMillis())

    deviceLevelFrequencyData.deviceFrequency.values
        .flatMap { it.entries }
        .forEach { (dateKey, stats) ->
            if (dateKey == "LH") {
                // handle last hour stats
                val hStats =
                    frequencyDataStats[FrequencyDataStatsType.LAST_HOUR]
                        ?: FrequencyData()
                val updatedStats = hStats + stats
                frequencyDataStats[FrequencyDataStatsType.LAST_HOUR] = updatedStats
            } else {
                // handle for other time stamps
                val parsedDateKeyDate = runCatching { dateFormat.parse(dateKey) }.getOrNull()
                if (parsedDateKeyDate != null) {
                    val daysBetween = getDaysBetween(parsedDateKeyDate, currentDate)
                    // The day offset picks the enum entry by declaration position. Offset 0 is a
                    // key for today, and offset 2 is a key from two days ago and goes to
                    // entries[2]. Negative offsets (future keys) and offsets above 6 are ignored.
                    if (daysBetween in 0..6) {
                        FrequencyDataStatsType.entries
                            .getOrNull(daysBetween)
                            ?.let { frequencyDataStatsType ->
                                val dStats: FrequencyData =
                                    frequencyDataStats[frequencyDataStatsType]
                                        ?: FrequencyData()
                                val updatedStats = dStats + stats
                                frequencyDataStats[frequencyDataStatsType] = updatedStats
                            }
                    }
                }
            }
        }

    // Written after the loop, so the session stats passed in replace anything the loop stored
    // under LAST_SESSION.
    frequencyDataStats[FrequencyDataStatsType.LAST_SESSION] = sessionFcStats
    // fill remaining with empty stats
    FrequencyDataStatsType.entries.forEach { type ->
        if (!frequencyDataStats.containsKey(type)) {
            frequencyDataStats[type] = FrequencyData()
        }
    }
    return frequencyDataStats.toMap()
}

/**
 * Records one display's counts. The steps are: check settings, add to the current user's "LH" and
 * today's buckets, persist, add to session stats, then schedule a sync. All of it runs under the
 * shared lock.
 */
internal fun updateAndSyncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    updatedTime: Long,
) {
    synchronized(lock = updateAndSyncDeviceLevelFrequencyDataLock) {
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val frequencyCappingSettings = repository.frequencyCappingSettings
        if (frequencyCappingSettings == null) {
            sdkInstance.logger.log {
                "${TAG} updateAndSyncDeviceLevelFrequencyData(): Frequency capping settings not enabled, aborting update"
            }
            // fc settings disabled
            return@synchronized
        }

        var lastUpdatedData = repository.fetchStoredFrequencyCappingDeviceLevelData()
        sdkInstance.logger.log {
            "${TAG} updateAndSyncDeviceLevelFrequencyData(): $frequencyData lastUpdatedData:$lastUpdatedData"
        }

        lastUpdatedData = updateDeviceLevelFrequencyData(
            sdkInstance,
            frequencyData,
            lastUpdatedData,
            CoreInternalHelper.getCurrentUserId(context, sdkInstance),
            getDateInFCFormat(),
            updatedTime,
        )

        // update
        lastUpdatedData?.let {
            sdkInstance.logger.log {
                "${TAG} updateAndSyncDeviceLevelFrequencyData(): updating device level fc stats: $it"
            }
            repository.storeFrequencyCappingDeviceLevelData(it)
        }

        repository.storeSessionFrequencyCappingStats(
            updateSessionFrequencyCappingData(repository.getSessionFrequencyCappingStats(), frequencyData),
        )

        syncDeviceLevelFrequencyData(context, sdkInstance, UserFrequencyCappingActivitySyncType.SCHEDULED)
    }
}

/**
 * Session totals are the running combination of every recorded FrequencyData since the stored
 * session stats were last set.
 */
internal fun updateSessionFrequencyCappingData(
    sessionFCStats: FrequencyData,
    frequencyData: FrequencyData,
): FrequencyData = sessionFCStats + frequencyData

/**
 * Returns a new DeviceLevelFrequencyData with frequencyData added to deviceId's "LH" bucket and to
 * its bucket for date; a missing bucket starts as frequencyData itself. Example: "LH" = X and
 * today = Y become X+f and Y+f, and older date keys and other ids stay untouched. Any exception
 * yields null.
 */
internal fun updateDeviceLevelFrequencyData(
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    lastUpdatedData: DeviceLevelFrequencyData?,
    deviceId: String,
    date: String,
    updatedTime: Long,
): DeviceLevelFrequencyData? {
    sdkInstance.logger.log { "${TAG} updateDeviceLevelFrequencyData(): $frequencyData" }
    try {
        val updatedDeviceLevelFrequencyData: DeviceLevelFrequencyData = if (lastUpdatedData != null) {
            val updatedFcDataMap =
                lastUpdatedData.deviceFrequency
                    .toMutableMap()
                    .apply {
                        val latestStatForDevice = get(deviceId)
                        val lStats = latestStatForDevice?.toMutableMap() ?: mutableMapOf()

                        val lastHourStats = lStats["LH"]
                        val latestFc: FrequencyData =
                            if (lastHourStats == null) {
                                frequencyData
                            } else {
                                lastHourStats + frequencyData
                            }

                        lStats["LH"] = latestFc

                        val currentDateStats = lStats[date]
                        val currentDateFc: FrequencyData =
                            if (currentDateStats == null) {
                                frequencyData
                            } else {
                                currentDateStats + frequencyData
                            }

                        lStats[date] = currentDateFc
                        put(deviceId, lStats.toMap())
                    }

            // Positional copy: the first two properties are set to updatedTime and the new map,
            // matching the named order used where DeviceLevelFrequencyData is built during payload
            // storage.
            lastUpdatedData.copy(updatedTime, updatedFcDataMap)
        } else {
            // create new
            DeviceLevelFrequencyData(
                updatedTime,
                mapOf(
                    deviceId to
                        mutableMapOf(
                            "LH" to frequencyData,
                            date to frequencyData,
                        ),
                ),
            )
        }
        sdkInstance.logger.log {
            "${TAG} updateDeviceLevelFrequencyData(): updatedDeviceLevelFrequencyData: $updatedDeviceLevelFrequencyData"
        }
        return updatedDeviceLevelFrequencyData
    } catch (e: Throwable) {
        sdkInstance.logger.log(
            LogLevel.ERROR,
            e,
        ) {
            "${TAG} updateDeviceLevelFrequencyData(): "
        }
        return null
    }
}

/**
 * Only the current user's JSON is considered, and nothing happens when
 * shouldSyncFrequencyCappingData finds no non-zero counter in "LH" or today's bucket.
 */
internal fun syncDeviceLevelFrequencyData(
    context: Context,
    sdkInstance: SdkInstance,
    syncType: UserFrequencyCappingActivitySyncType,
) {
    try {
        sdkInstance.logger.log { "${TAG} syncDeviceLevelFrequencyData() : syncType: $syncType" }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val frequencyCappingSettings = repository.frequencyCappingSettings
        if (frequencyCappingSettings == null) {
            sdkInstance.logger.log { "${TAG} syncDeviceLevelFrequencyData(): Frequency capping settings disabled" }
            // fc settings disabled
            return
        }

        val storedDeviceLevelData: DeviceLevelFrequencyData? =
            repository.fetchStoredFrequencyCappingDeviceLevelData()

        val frequencyDataJson = toCurrentUserFrequencyDataAsJson(
            context,
            sdkInstance,
            storedDeviceLevelData,
        )
        val shouldSync = shouldSyncFrequencyCappingData(frequencyDataJson)
        if (!shouldSync) {
            sdkInstance.logger.log {
                "${TAG} syncDeviceLevelFrequencyData(): Frequency capping settings disabled or no data to sync, aborting sync"
            }
            return
        }

        when (syncType) {
            UserFrequencyCappingActivitySyncType.ON_LOGOUT -> {
                // cancel already scheduled work and sync.
                val tag = sdkInstance.instanceMeta.instanceId + "_user_activity_fc_sync_work"
                val workManager = WorkManager.getInstance(context)
                // get() blocks the calling thread until WorkManager answers, and only the first
                // WorkInfo for the tag is examined.
                val workInfo = workManager.getWorkInfosByTag(tag).get()[0]
                // Only still-waiting work is replaced by an immediate repository sync. If the work
                // already ran, is running or was cancelled, nothing is sent here.
                if (workInfo.state == WorkInfo.State.ENQUEUED) {
                    sdkInstance.logger.log { "${TAG} syncDeviceLevelFrequencyData(): cancelling the pending work and triggering immediate sync " }
                    workManager.cancelAllWorkByTag(tag)

                    repository.syncDeviceLevelFrequencyData(context, frequencyDataJson)
                } else {
                    sdkInstance.logger.log { "${TAG} syncDeviceLevelFrequencyData(): no pending data to sync" }
                }
            }

            UserFrequencyCappingActivitySyncType.SCHEDULED -> {
                scheduleUserActivityFrequencyDataSyncWork(context, sdkInstance)
            }
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) {
            "${TAG} syncDeviceLevelFrequencyData(): "
        }
    }
}

/**
 * Enqueues a one-shot UserActivityFrequencyDataSyncWork that receives the instance id as input,
 * needs a connected network and starts no earlier than 5 seconds after it is enqueued.
 */
private fun scheduleUserActivityFrequencyDataSyncWork(
    context: Context,
    sdkInstance: SdkInstance,
) {
    val data =
        Data
            .Builder()
            .putString("moe_app_id", sdkInstance.instanceMeta.instanceId)
            .build()

    val tag = sdkInstance.instanceMeta.instanceId + "_user_activity_fc_sync_work"
    val workRequest =
        OneTimeWorkRequest
            .Builder(UserActivityFrequencyDataSyncWork::class.java)
            .addTag(tag = tag)
            .setConstraints(
                Constraints
                    .Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).setInitialDelay(5, TimeUnit.SECONDS)
            .setInputData(data)
            .build()

    // KEEP leaves an existing unfinished request with this unique name in place and drops the new
    // one, so several updates inside the delay lead to one sync.
    WorkManager
        .getInstance(context)
        .enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, workRequest)
}

/**
 * Key for today's bucket in the device's default time zone, so the key changes at local midnight.
 */
internal fun getDateInFCFormat(): String {
    return SimpleDateFormat(FC_DATE_FORMAT_PATTERN, Locale.getDefault()).format(Date())
}

/**
 * Returns the current user's activity frequency data as a Json.
 * */
internal fun toCurrentUserFrequencyDataAsJson(
    context: Context,
    sdkInstance: SdkInstance,
    storedData: DeviceLevelFrequencyData?,
): JsonObject {
    if (storedData == null) {
        sdkInstance.logger.log {
            "${TAG} fetchCurrentUserFrequencyDataAsJson() : No stored frequency capping data found. Returning empty payload."
        }
        return JsonObject(emptyMap())
    }
    val currentUserId = CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    val currentDeviceFc = storedData.deviceFrequency[currentUserId]
    sdkInstance.logger.log { "${TAG} fetchCurrentUserFrequencyDataAsJson(): storedData: $storedData" }
    if (currentDeviceFc == null) {
        sdkInstance.logger.log {
            "${TAG} fetchCurrentUserFrequencyDataAsJson(): Frequency capping data located, but no activity found for userId: $currentUserId"
        }
        return JsonObject(emptyMap())
    }

    // Output shape is {currentUserId: {bucketKey: encoded FrequencyData}}. It is empty when there
    // is no stored data or no entry for the current user.
    val jsonPayload =
        buildJsonObject {
            val json =
                Json {
                    prettyPrint = true
                    // Properties still at their default values are encoded too, so zero counters
                    // appear in the JSON rather than being left out.
                    encodeDefaults = true
                }
            val encodedDeviceLevelFrequencyData: JsonObject =
                json
                    .encodeToJsonElement(
                        currentDeviceFc,
                    ) as JsonObject
            put(currentUserId, encodedDeviceLevelFrequencyData)
        }

    sdkInstance.logger.log {
        "${TAG} fetchCurrentUserFrequencyDataAsJson(): $jsonPayload \n $currentDeviceFc"
    }
    return jsonPayload
}

/**
 * Reads only the first top-level value, which is the single user's map from
 * toCurrentUserFrequencyDataAsJson. It returns true if any field in the "LH" or today's bucket is
 * an integer above 0, and values that are not integers count as 0. An empty object, all-zero
 * buckets or only older date keys give false.
 */
internal fun shouldSyncFrequencyCappingData(frequencyDataJson: JsonObject): Boolean {
    val dateInFCFormat = getDateInFCFormat()
    val allDateBasedFcData =
        frequencyDataJson.values.firstOrNull()?.jsonObject?.filter { (key, _) ->
            key == "LH" || key == dateInFCFormat
        }
    return allDateBasedFcData?.values?.any { element ->
        element.jsonObject.values.any { frequencyElement ->
            (frequencyElement.jsonPrimitive.intOrNull ?: 0) > 0
        }
    } ?: false
}

/**
 * Zeroes a counter when its rule is missing or is measured per session, and keeps it for any other
 * rule unit.
 */
private fun Int.resetIfSession(
    rule: BaseFrequencyCapRule?,
): Int =
    if (rule == null || rule.unit == com.moengage.inapp.internal.model.frequencycapping.TimeUnit.SESSION) {
        0
    } else {
        this
    }

/**
 * Applied only to the "LH" and today's buckets. Inside with(fcSettings), each argument such as
 * allCampaigns refers to the settings rule, not the data field. Example: a session-unit screenLoad
 * rule and a non-session customEvent rule turn {screenLoad 3, customEvent 2} into {0, 2}.
 * FrequencyData fields not listed keep their values.
 */
internal fun resetSessionFrequencyCappingStats(
    sdkInstance: SdkInstance,
    currentDeviceFcData: Map<String, FrequencyData>,
    fcSettings: FrequencyCapSettings,
): Map<String, FrequencyData> {
    sdkInstance.logger.log {
        "${TAG} resetSessionFrequencyCappingStats(): currentDeviceFcData: $currentDeviceFcData, fcSettings: $fcSettings"
    }
    val dateInFCFormat = getDateInFCFormat()
    val updatedDeviceFcData =
        currentDeviceFcData.mapValues { (date, data) ->
            if (date == "LH" ||
                date == dateInFCFormat
            ) {
                with(fcSettings) {
                    data.copy(
                        allCampaigns = data.allCampaigns.resetIfSession(allCampaigns),
                        sessionStart = data.sessionStart.resetIfSession(sessionStart),
                        screenLoad = data.screenLoad.resetIfSession(screenLoad),
                        customEvent = data.customEvent.resetIfSession(customEvent),
                        allTags = data.allTags.resetIfSession(allTags),
                        anyTags = data.anyTags.resetIfSession(anyTags),
                    )
                }
            } else {
                data
            }
        }
    sdkInstance.logger.log {
        "${TAG} resetSessionFrequencyCappingStats(): updatedDeviceFcData: $updatedDeviceFcData"
    }
    return updatedDeviceFcData
}

// Function to calculate the number of days between two dates
private fun getDaysBetween(
    startDate: Date,
    endDate: Date,
): Int {
    // Calendar.getInstance uses the default time zone, matching the zone used to parse the date
    // keys.
    val calendarStart = Calendar.getInstance().apply { time = startDate }
    calendarStart.set(Calendar.HOUR_OF_DAY, 0)
    calendarStart.set(Calendar.MINUTE, 0)
    calendarStart.set(Calendar.SECOND, 0)
    calendarStart.set(Calendar.MILLISECOND, 0)

    val calendarEnd = Calendar.getInstance().apply { time = endDate }
    calendarEnd.set(Calendar.HOUR_OF_DAY, 0)
    calendarEnd.set(Calendar.MINUTE, 0)
    calendarEnd.set(Calendar.SECOND, 0)
    calendarEnd.set(Calendar.MILLISECOND, 0)

    // Negative when startDate is after endDate. For example, a key for tomorrow gives -1, which
    // the 0..6 check in getFrequencyDataStats drops.
    val diffInMillis = calendarEnd.timeInMillis - calendarStart.timeInMillis
    // Both ends are truncated to local midnight first, so 23:50 on one day to 00:10 the next
    // counts as 1 day, not 0. The divisor is 86,400,000 ms; rounding keeps a span that crosses a
    // daylight-saving change (days of 23 or 25 hours) at its whole number of days.
    return Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()
}
