/*
 * Stores analytics data for one SDK instance. Tracked events go into the DATAPOINTS table, are
 * read back oldest-first in chunks of a requested size, and are deleted row by row by id. Batches
 * in BATCH_DATA are inserted, updated, read and deleted by row id. Custom device attributes in
 * CUSTOM_DEVICE_ATTRIBUTES carry a sync_status: pending reads select 0, and expiry removes only 1.
 * Row conversion goes through MarshallingHelper, SQL through dataAccessor.dbAdapter, and scalar
 * state through dataAccessor.preference. Most methods catch every Throwable, log it and return a
 * fallback value such as -1, 0, false, null or empty. The bulk deletes,
 * updateSyncedDeviceAttributes and several preference accessors let exceptions reach the caller.
 */
package com.moengage.core.internal.repository.local.analytics

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.analytics.UserSessionEntity
import com.moengage.core.internal.repository.local.MarshallingHelper
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_PROJECTION
import com.moengage.core.internal.storage.database.contract.PROJECTION_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.PROJECTION_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.PROJECTION_DEVICE_ATTRIBUTE
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.defaultJsonSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The context is used only to build the MarshallingHelper below and is not kept as a field.
 */
internal class AnalyticsLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : AnalyticsLocalRepository {

    private val tag = "Core_AnalyticsLocalRepositoryImpl"

    /**
     * Read once at construction; every table operation in this class goes through this adapter.
     */
    private val dbAdapter = dataAccessor.dbAdapter

    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Returns the row id produced by insert, or -1 when marshalling, logging or the insert throws.
     * Callers can only tell a failure from this return value.
     */
    override fun addEvent(dataPoint: DataPointEntity): Long {
        return try {
            sdkInstance.logger.log {
                "$tag addEvent() Event \n: ${CoreUtils.formatJsonStringForLogging(dataPoint.details)}"
            }
            val contentValues = marshallingHelper.contentValuesFromDataPoint(dataPoint)
            dbAdapter.insert("DATAPOINTS", contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag addEvent(): " }
            -1
        }
    }

    /**
     * Returns at most batchSize events ordered by gtime ascending. For example, with 250 stored
     * rows and batchSize 100, the 100 oldest come back. After deleteInteractionData removes them,
     * the next call returns the following 100.
     */
    override fun getDataPoints(batchSize: Int): List<DataPointEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getDataPoints() : " }
            val queryParams =
                QueryParams(
                    columnsAsString = PROJECTION_DATA_POINTS,
                    whereClause = null,
                    groupBy = null,
                    having = null,
                    orderBy = "gtime ASC",
                    limit = batchSize
                )
            cursor = dbAdapter.query("DATAPOINTS", queryParams)
            // A null or empty cursor gives an empty list; the finally block still runs and closes
            // the cursor.
            if (cursor == null || cursor.count == 0) {
                sdkInstance.logger.log { "$tag getDataPoints() : Empty Cursor" }
                return emptyList()
            }

            val dataPointsList = mutableListOf<DataPointEntity>()
            // A fresh cursor sits before the first row, so moveToNext reads every row starting
            // with the first one.
            while (cursor.moveToNext()) {
                dataPointsList.add(marshallingHelper.dataPointFromCursor(cursor))
            }
            return dataPointsList
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getDataPoints() : " }

            return emptyList()
        } finally {
            // Runs on every exit path, including the early empty return, so the cursor is never
            // left open.
            cursor?.close()
        }
    }

    /**
     * Deletes the given points one call at a time and returns 1 when none reports -1. A delete
     * that matches zero rows still counts as success. If one fails, the points before it remain
     * deleted and the method returns -1.
     */
    override fun deleteInteractionData(dataPoints: List<DataPointEntity>): Long {
        return try {
            sdkInstance.logger.log { "$tag deleteInteractionData() : Deleting datapoints" }
            dataPoints.forEach { dataPoint ->
                val deleted = deleteDataPoint(dataPoint)
                if (deleted == -1) {
                    // This return leaves deleteInteractionData itself, not just the forEach
                    // lambda, so the remaining points are not attempted.
                    return -1
                }
            }
            1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteInteractionData() : " }
            return -1
        }
    }

    /**
     * Matches on the _id column only, so the entity must carry the id it was read with from
     * getDataPoints.
     */
    private fun deleteDataPoint(dataPoint: DataPointEntity): Int {
        sdkInstance.logger.log { "$tag deleteDataPoint() : Deleting data point: $dataPoint" }
        return dbAdapter.delete("DATAPOINTS", WhereClause("_id = ?", arrayOf(dataPoint.id.toString())))
    }

    override fun hasDataPoints(): Boolean {
        return try {
            sdkInstance.logger.log { "$tag hasDataPoints() : " }
            // Any failure reports false, so callers see an empty table rather than an error.
            dbAdapter.queryNumEntries("DATAPOINTS") != 0L
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag hasDataPoints() : " }
            false
        }
    }

    /**
     * Returns the new row id, or -1 if marshalling or the insert throws.
     */
    override fun writeBatch(batch: BatchEntity): Long {
        return try {
            sdkInstance.logger.log { "$tag writeBatch() : Batch-id: ${batch.id}" }
            val contentValues = marshallingHelper.contentValuesFromBatchData(batch)
            dbAdapter.insert("BATCH_DATA", contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag writeBatch() : " }
            return -1
        }

    }

    /**
     * There is no orderBy, so which batchSize rows come back, and in what order, is left to the
     * database.
     */
    override fun getBatchEntities(batchSize: Int): List<BatchEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getBatchEntities() : " }
            val queryParams = QueryParams(
                columnsAsString = PROJECTION_BATCH_DATA,
                whereClause = null,
                groupBy = null,
                having = null,
                orderBy = null,
                limit = batchSize
            )

            cursor = dbAdapter.query("BATCH_DATA", queryParams)
            if (cursor == null || cursor.count == 0) return emptyList()

            // Capacity is preset to the row count, although skipped rows can leave the list
            // shorter.
            val batchList = ArrayList<BatchEntity>(cursor.count)
            if (cursor.moveToFirst()) {
                do {
                    // A row that fails to unmarshal is logged and skipped while the others are
                    // kept. For example, three rows with a bad middle one return a list of two.
                    try {
                        batchList.add(marshallingHelper.batchDataFromCursor(cursor))
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getBatchEntities() : " }
                    }
                } while (cursor.moveToNext())
            }
            return batchList
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getBatchEntities() : " }
            return emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * An id of -1 means the batch has no stored row, so the method returns -1 without touching the
     * database. Otherwise it returns the count from update, which is 0 when no row has that id.
     */
    override fun updateBatch(batchEntity: BatchEntity): Int {
        return try {
            sdkInstance.logger.log { "$tag updateBatch() : Updating batch, batch-id: ${batchEntity.id}" }
            if (batchEntity.id == -1L) {
                return -1
            }
            val contentValues = marshallingHelper.contentValuesFromBatchData(batchEntity)
            // Every column is overwritten from the entity, matched by _id.
            return dbAdapter.update(
                "BATCH_DATA", contentValues, WhereClause(
                    "_id = ? ", arrayOf(batchEntity.id.toString())
                )
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag updateBatch() : " }
            -1
        }
    }

    /**
     * Returns the number of rows removed: 1 for an existing id, 0 for an unknown id, and -1 when
     * the delete throws.
     */
    override fun deleteBatch(batchId: Long): Int {
        return try {
            sdkInstance.logger.log {
                "$tag deleteBatch() : Deleting Batch, batch-id: $batchId"
            }
            dbAdapter.delete(
                "BATCH_DATA",
                WhereClause("_id = ?", arrayOf(batchId.toString()))
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteBatch() : " }
            -1
        }
    }

    /**
     * A failure returns 0, which callers cannot tell apart from having no pending batches.
     */
    override fun getPendingBatchCount(): Long {
        return try {
            sdkInstance.logger.log { "$tag getPendingBatchCount() : " }
            dbAdapter.queryNumEntries("BATCH_DATA")
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getPendingBatchCount() : " }
            0L
        }
    }

    /**
     * Failures are only logged, so a lost write leaves the previous number in place.
     */
    override fun storeBatchNumber(batchNumber: Long) {
        try {
            dataAccessor.preference.putLong("events_batch_number", batchNumber)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag updateBatchNumber() : " }
        }
    }

    /**
     * Returns 0 when no number has ever been stored. Unlike the setter, it is not wrapped in a
     * try.
     */
    override fun getStoredBatchNumber(): Long {
        return dataAccessor.preference.getLong("events_batch_number", 0L)
    }

    /**
     * This key is read back by getLastEventSyncTime.
     */
    override fun storeLastEventSyncTime(time: Long) {
        dataAccessor.preference.putLong("last_event_sync_time", time)
    }

    /**
     * Returns 0 when no sync time has ever been stored.
     */
    override fun getLastEventSyncTime(): Long {
        return dataAccessor.preference.getLong("last_event_sync_time", 0)
    }

    /**
     * The string is stored as given, under a key shared with the getter and
     * deleteLastFailedBatchSyncData.
     */
    override fun storeLastFailedBatchSyncData(data: String) {
        try {
            dataAccessor.preference.putString("last_failed_batch_data", data)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag storeLastFailedBatchSyncData() : " }
        }
    }

    /**
     * Returns null when nothing is stored or after deleteLastFailedBatchSyncData has run.
     */
    override fun getLastFailedBatchSyncData(): String? {
        return dataAccessor.preference.getString("last_failed_batch_data", null)
    }

    override fun deleteLastFailedBatchSyncData() {
        try {
            dataAccessor.preference.removeKey("last_failed_batch_data")
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deletedLastFailedBatchSyncData() : " }
        }

    }

    /**
     * A null where clause removes every row. Exceptions are not caught here and reach the caller.
     */
    override fun deleteDataPoints() {
        dbAdapter.delete("DATAPOINTS", null)
    }

    /**
     * Removes every stored batch; like the other bulk deletes, it does not catch exceptions.
     */
    override fun deleteDataBatches() {
        dbAdapter.delete("BATCH_DATA", null)
    }

    /**
     * Clears ATTRIBUTE_CACHE, a table no other method in this class reads.
     */
    override fun deleteUserAttributes() {
        dbAdapter.delete("ATTRIBUTE_CACHE", null)
    }

    /**
     * Chooses between update and insert with a separate lookup by attrName. That lookup returns
     * null both when no row exists and when its query fails, so a failed lookup leads to an insert
     * attempt.
     */
    override fun addOrUpdateDeviceAttribute(deviceAttribute: DeviceAttribute) {
        try {
            sdkInstance.logger.log { "$tag addOrUpdateDeviceAttribute() : $deviceAttribute" }
            val contentValues = marshallingHelper.contentValuesFromDeviceAttribute(deviceAttribute)

            // pre-check if the attribute already exists in the database, if yes then update the attribute.
            getDeviceAttributeByName(deviceAttribute.attrName)?.let {
                sdkInstance.logger.log { "$tag addOrUpdateDeviceAttribute() : Updating device attribute" }
                dbAdapter.update(
                    table = "USERATTRIBUTES",
                    contentValues = contentValues,
                    whereClause = WhereClause(
                        "attribute_name =? ",
                        arrayOf(deviceAttribute.attrName)
                    )
                )
            } ?: run {
                sdkInstance.logger.log { "$tag addOrUpdateDeviceAttribute() : Add device attribute" }
                dbAdapter.insert("USERATTRIBUTES", contentValues)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag addOrUpdateDeviceAttribute() : " }
        }
    }

    /**
     * Only the first matching row is converted. The result is null when there is no match or the
     * query throws.
     */
    override fun getDeviceAttributeByName(attributeName: String): DeviceAttribute? {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getDeviceAttributeByName() : Attribute Name: $attributeName" }
            val queryParams = QueryParams(
                columnsAsString = PROJECTION_DEVICE_ATTRIBUTE,
                whereClause = WhereClause(
                    whereClause = "attribute_name=?",
                    whereArgument = arrayOf(attributeName)
                )
            )
            cursor = dbAdapter.query("USERATTRIBUTES", queryParams)
            if (cursor == null || !cursor.moveToFirst()) {
                return null
            }
            return marshallingHelper.deviceAttributeFromCursor(cursor)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getDeviceAttributeByName() : " }
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Removes every USERATTRIBUTES row except the one named APP_UUID, which survives this call.
     */
    override fun deleteDeviceAttributes() {
        dbAdapter.delete(
            "USERATTRIBUTES",
            WhereClause(
                whereClause = "attribute_name != ?",
                whereArgument = arrayOf("APP_UUID")
            )
        )
    }

    /**
     * Inserts when getDeviceAttribute finds no row for the name. Otherwise it overwrites the
     * existing row through updateSyncedDeviceAttributes. A failed lookup also returns null and so
     * leads to an insert.
     */
    override fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity) {
        try {
            sdkInstance.logger.log { "$tag saveDeviceAttribute(): " }

            if (getDeviceAttribute(deviceAttribute.attributeName) == null) {
                sdkInstance.logger.log { "$tag saveDeviceAttribute(): adding entry" }
                dbAdapter.insert(
                    table = "CUSTOM_DEVICE_ATTRIBUTES",
                    contentValues = marshallingHelper.contentValuesFromDeviceAttributeEntity(
                        deviceAttribute
                    )
                )
                return
            }

            sdkInstance.logger.log { "$tag saveDeviceAttribute(): updating entry" }
            updateSyncedDeviceAttributes(listOf(deviceAttribute))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveDeviceAttribute(): " }
        }

    }

    /**
     * Looks up by exact name with a limit of 1. The log tags reuse the
     * getSyncPendingDeviceAttributes name.
     */
    override fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity? {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }
            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES", QueryParams(
                    columnsAsString = CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    whereClause = WhereClause(
                        whereClause = "name= ? ",
                        whereArgument = arrayOf(attributeKey)
                    ),
                    limit = 1
                )
            )

            if (cursor == null || !cursor.moveToFirst()) {
                // this is not an error case
                return null
            }

            return marshallingHelper.deviceAttributeEntityFromCursor(cursor)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getSyncPendingDeviceAttributes(): " }
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns up to batchSize rows with sync_status 0, oldest tracked_time first, so the
     * longest-waiting attributes come out first.
     */
    override fun getSyncPendingDeviceAttributes(batchSize: Int): List<DeviceAttributeEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }
            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES", QueryParams(
                    columnsAsString = CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    whereClause = WhereClause(
                        whereClause = "sync_status= ? ",
                        whereArgument = arrayOf("0")
                    ),
                    orderBy = "tracked_time ASC",
                    limit = batchSize
                )
            )

            if (cursor == null || cursor.count == 0) {
                sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes() : Empty Cursor" }
                return emptyList()
            }

            val deviceAttributes = mutableListOf<DeviceAttributeEntity>()
            // As in getDataPoints, the cursor starts before the first row, so moveToNext visits
            // every row.
            while (cursor.moveToNext()) {
                deviceAttributes.add(marshallingHelper.deviceAttributeEntityFromCursor(cursor))
            }
            return deviceAttributes
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getSyncPendingDeviceAttributes(): " }
            return emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Projects only _id with a limit of 1, because the method only needs to know whether at least
     * one pending row exists.
     */
    override fun hasCustomSyncPendingDeviceAttributes(): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag hasCustomSyncPendingDeviceAttributes(): " }
            cursor = dbAdapter.query(
                "CUSTOM_DEVICE_ATTRIBUTES",
                QueryParams(
                    columnsAsString = arrayOf("_id"),
                    whereClause = WhereClause(
                        whereClause = "sync_status= ? ",
                        whereArgument = arrayOf("0")
                    ),
                    limit = 1
                )
            )

            return cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag hasCustomSyncPendingDeviceAttributes(): " }
            return false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Overwrites each row by attribute name and returns 0 when no update returns -1, not a count
     * of rows changed. It stops at the first -1 and returns -1, and earlier updates stay applied.
     * Exceptions are not caught here; saveDeviceAttribute catches them for its own call.
     */
    override fun updateSyncedDeviceAttributes(attributes: List<DeviceAttributeEntity>): Int {
        sdkInstance.logger.log { "$tag updateSyncedDeviceAttributes(): " }
        attributes.forEach { attribute ->
            dbAdapter.update(
                table = "CUSTOM_DEVICE_ATTRIBUTES",
                contentValues = marshallingHelper.contentValuesFromDeviceAttributeEntity(attribute),
                whereClause = WhereClause(
                    whereClause = "name = ?",
                    whereArgument = arrayOf(attribute.attributeName)
                )
            ).also {
                if (it == -1) {
                    return -1
                }
            }
        }

        return 0
    }

    /**
     * Returns the number of rows removed, since the null where clause matches every row.
     */
    override fun deleteAllDeviceAttributes(): Int {
        sdkInstance.logger.log { "$tag deleteAllDeviceAttributes(): " }
        return dbAdapter.delete("CUSTOM_DEVICE_ATTRIBUTES", null)
    }

    override fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int {
        sdkInstance.logger.log { "$tag deleteExpiredCachedDeviceAttributes(): " }
        // userAttributeCacheTime is multiplied by 1000, so it is treated as seconds while
        // currentTime is in milliseconds. For example, a currentTime of 1,000,000 and a cache time
        // of 600 give an expiry of 400,000.
        val expiry = currentTime - sdkInstance.remoteConfig.dataTrackingConfig.userAttributeCacheTime * 1000L
        // Only rows with sync_status 1 that were tracked before the expiry are removed; rows with
        // status 0 are kept at any age.
        return dbAdapter.delete(
            table = "CUSTOM_DEVICE_ATTRIBUTES",
            whereClause = WhereClause(
                whereClause = "tracked_time < ? AND sync_status = ?",
                whereArgument = arrayOf(expiry.toString(), "1")
            )
        )
    }

    /**
     * Stores the session as a JSON string. The cast throws if the encoded value is not an object,
     * and that failure is caught and logged.
     */
    override fun storeUserSession(session: UserSessionEntity) {
        try {
            val sessionStringJsonObject = defaultJsonSerializer
                .encodeToJsonElement(UserSessionEntity.serializer(), session) as JsonObject
            dataAccessor.preference.putString("user_session", sessionStringJsonObject.toString())
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag storeUserSession(): " }
        }
    }

    /**
     * A missing key gives null. A stored string that fails to decode is logged and also gives
     * null.
     */
    override fun getUserSessionEntity(): UserSessionEntity? {
        return try {
            dataAccessor.preference.getString("user_session", null)?.let {
                defaultJsonSerializer.decodeFromString(UserSessionEntity.serializer(), it)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getUserSessionEntity(): " }
            null
        }
    }

    /**
     * Removes the key, so getUserSessionEntity returns null afterwards.
     */
    override fun deleteUserSession() {
        dataAccessor.preference.removeKey("user_session")
    }

    /**
     * Replaces the whole stored set with the one given.
     */
    override fun storeSentScreenNames(screenNames: Set<String>) {
        dataAccessor.preference.putStringSet("sent_activity_list", screenNames)
    }

    /**
     * Returns an empty set when nothing is stored.
     */
    override fun getSentScreenNames(): Set<String> {
        return dataAccessor.preference.getStringSet("sent_activity_list", emptySet())
    }

    override fun storeUsageMetaDataSyncVersion(version: Int) {
        sdkInstance.logger.log { "$tag storeUsageMetaDataSyncVersion(): $version" }
        dataAccessor.preference.putInt("core_usage_meta_data_sync_version", version)
    }

    override fun getUsageMetaDataSyncVersion(): Int {
        sdkInstance.logger.log { "$tag getUsageMetaDataSyncVersion(): " }
        // Returns -1 when no version has ever been stored.
        return dataAccessor.preference.getInt("core_usage_meta_data_sync_version", -1)
    }

    override
    /**
     * Decodes a JSON map of string keys to string values. A missing key gives an empty map. A
     * decode failure also gives an empty map and, unlike most failures in this class, is not
     * logged.
     */
    fun getFeatureUsageInfo(): Map<String, String> {
        sdkInstance.logger.log { "$tag getFeatureUsageInfo(): " }
        return try {
            dataAccessor.preference.getString("core_feature_usage", null)?.let {
                Json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    it
                )
            } ?: emptyMap()
        } catch (ex: Throwable) {
            emptyMap()
        }
    }

    /**
     * Encodes the whole map and replaces any previously stored map under the key read by
     * getFeatureUsageInfo.
     */
    override fun saveFeatureUsageInfo(usageInfo: Map<String, String>) {
        try {
            sdkInstance.logger.log { "$tag saveFeatureUsageInfo(): " }
            dataAccessor.preference.putString(
                "core_feature_usage",
                Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), usageInfo)
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveFeatureUsageInfo(): " }
        }
    }

    /**
     * The flag is stored exactly as passed under data_tracking_opt_out; no getter for it is shown
     * in this class.
     */
    override fun storeDataTrackingPreference(preference: Boolean) {
        dataAccessor.preference.putBoolean("data_tracking_opt_out", preference)
    }

    /**
     * Only expired synced custom device attributes are removed, using the current time as the
     * reference.
     */
    override fun removeAnalyticsExpiredData() {
        deleteExpiredCachedDeviceAttributes(currentMillis())
    }
}
