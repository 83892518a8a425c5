/*
 * Implements the local repository over a DataAccessor: universal link clicks live in the
 * ULINK_DATA_POINTS table reached through its dbAdapter and are converted to and from rows by
 * MarshallingHelper, while previous user identifiers (as a JSON map) and their update time live in
 * key-value preferences. Request building, user id, device id and tracking status are handed to
 * core helpers with the stored context and SdkInstance. Every method that touches storage catches
 * any Throwable, logs it at level 1 through the instance logger and, where it has a result,
 * returns a fallback (-1, an empty list or an empty map), so callers see failure only through
 * those values.
 */
package com.moengage.campaigns.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.exceptions.InvalidEncryptionKeyException
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_DATA_POINTS_PROJECTION
import com.moengage.core.internal.utils.getBaseRequest
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.json.JSONException

internal class LocalRepositoryImpl(
    val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance,
) : LocalRepository {

    /**
     * Prefixes every log message written by this class.
     */
    private val tag = "CAMPAIGNS_CORE_1.6.0_LocalRepositoryImpl"

    /**
     * Database operation
     */
    override fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long {
        // Stays -1 when the insert throws, so -1 tells the caller the click was not stored;
        // otherwise it is whatever dbAdapter.insert returns.
        var returnId: Long = -1
        try {
            sdkInstance.logger.log { "$tag addUniversalLinkClick(): $clickMeta" }
            // A new MarshallingHelper is made per call; it turns the entity into the ContentValues
            // written as the row.
            val helper = MarshallingHelper()
            returnId = dataAccessor.dbAdapter.insert(
                tableName = "ULINK_DATA_POINTS",
                values = helper.universalClickMetaEntityToContentValues(clickMeta)
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag addUniversalLinkClick(): "
                }
            )
        }
        return returnId
    }

    override fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int {
        // Stays -1 when the update throws.
        var returnId = -1
        try {
            sdkInstance.logger.log { "$tag updateUniversalLinkClick(): " }
            val helper = MarshallingHelper()
            // The row is matched on _id against clickMeta.id, passed as a bound argument, and
            // every column from the entity's ContentValues is written over it.
            returnId = dataAccessor.dbAdapter.update(
                tableName = "ULINK_DATA_POINTS",
                values = helper.universalClickMetaEntityToContentValues(clickMeta),
                clause = WhereClause(
                    whereClause = "_id = ?",
                    whereArgs = arrayOf(clickMeta.id.toString())
                )
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag updateUniversalLinkClick(): "
                }
            )
        }
        return returnId
    }

    override fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity> {
        var cursor: Cursor? = null
        // Starts empty so that both the null-or-empty cursor exit and a thrown exception return an
        // empty list.
        var list = emptyList<UniversalLinkClickMetaEntity>()
        try {
            sdkInstance.logger.log { "$tag getUniversalLinkClick(): " }
            // Rows come oldest first by event_timestamp and at most batchSize are read; for
            // example, batchSize 20 with 50 stored rows yields the 20 earliest clicks.
            cursor = dataAccessor.dbAdapter.query(
                tableName = "ULINK_DATA_POINTS",
                QueryParams(
                    UNIVERSAL_LINK_DATA_POINTS_PROJECTION,
                    null,
                    orderBy = "event_timestamp ASC",
                    limit = batchSize,
                )
            )

            if (cursor == null || cursor.count == 0) {
                sdkInstance.logger.log { "$tag getUniversalLinkClick(): cursor is null or empty" }
                list = emptyList()
                // Returning inside try still runs the finally block, so the cursor is closed on
                // this path too.
                return list
            }
            val helper = MarshallingHelper()
            val entities = mutableListOf<UniversalLinkClickMetaEntity>()
            // A fresh cursor sits before its first row, so moveToNext visits every row from the
            // first onward.
            while (cursor.moveToNext()) {
                entities.add(
                    helper.cursorToUniversalClickMetaEntity(cursor)
                )
            }
            // The list is assigned only after the whole cursor is read, so an exception partway
            // through returns an empty list rather than a partial batch.
            list = entities
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag getUniversalLinkClick(): "
                }
            )
        } finally {
            // Closes the cursor on every path, including after an exception.
            cursor?.close()
        }
        return list
    }

    override fun deleteUniversalLinkClick(id: Int): Int {
        // Stays -1 when the delete throws.
        var returnId = -1
        try {
            sdkInstance.logger.log { "$tag deleteUniversalLinkClick(): " }
            // Deletes only the row whose _id equals the given id.
            returnId = dataAccessor.dbAdapter.delete(
                tableName = "ULINK_DATA_POINTS",
                clause = WhereClause(
                    whereClause = "_id = ?",
                    whereArgs = arrayOf(id.toString())
                )
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag deleteUniversalLinkClick(): "
                }
            )
        }
        return returnId
    }

    override fun deleteUniversalLinkClicks(): Int {
        var returnId = -1
        try {
            sdkInstance.logger.log { "$tag deleteUniversalLinkClicks(): " }
            // Removes every click row in the table; -1 is kept if this throws.
            returnId = dataAccessor.dbAdapter.deleteAll(
                tableName = "ULINK_DATA_POINTS"
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag deleteUniversalLinkClicks(): "
                }
            )
        }
        return returnId
    }

    /**
     * Unlike the storage methods, this does not catch, so InvalidEncryptionKeyException or
     * JSONException reaches the caller.
     */
    @Throws(InvalidEncryptionKeyException::class, JSONException::class)
    override fun getBaseRequest(): BaseRequest = getBaseRequest(context, sdkInstance)

    override fun getCurrentUserId(): String? {
        return CoreInternalHelper.getCurrentUserId(context, sdkInstance)
    }

    override fun getDeviceUniqueId(): String? {
        return CoreInternalHelper.getDeviceUniqueId(context, sdkInstance)
    }

    /**
     * Deletes all click rows, then the saved identifiers, then their update time; each of these
     * catches and logs its own failure, so one failing does not skip the next.
     */
    override fun clearData() {
        try {
            sdkInstance.logger.log { "$tag clearData(): " }
            deleteUniversalLinkClicks()

            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag clearData(): "
                }
            )
        }
    }

    override fun isDataTrackingDisabled(): Boolean {
        // Only the instance id is passed, not the whole SdkInstance.
        return CoreInternalHelper.isDataTrackingDisabled(context, sdkInstance.instanceMeta.instanceId)
    }

    /**
     * User identifier meta information
     */

    override fun savePreviousUserIdentifiers(identifiers: Map<String, String>) {
        try {
            sdkInstance.logger.log { "$tag savePreviousUserIdentifiers(): $identifiers" }
            // The map is stored as one JSON object string, for example {"uid":"u1"}, under a
            // single preference key, so each save replaces the previous map entirely.
            dataAccessor.preference.putString(
                key = "campaigns_core_previous_identifiers",
                text = getDefaultJsonSerializer().encodeToString(
                    serializer = MapSerializer(String.serializer(), String.serializer()),
                    value = identifiers
                )
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag savePreviousUserIdentifiers(): "
                }
            )
        }
    }

    override fun getPreviousUserIdentifiers(): Map<String, String> {
        return try {
            sdkInstance.logger.log { "$tag getPreviousUserIdentifiers(): " }
            // Read with an empty default so a missing key can be told apart from stored JSON
            // below.
            val identifiersJson = dataAccessor.preference.getString(
                key = "campaigns_core_previous_identifiers",
                defaultValue = ""
            )
            // A null, empty or whitespace-only value skips decoding and gives an empty map.
            if (identifiersJson.isNullOrBlank()) {
                emptyMap()
            } else {
                // A string that is not a JSON object of string values makes decoding throw, which
                // the catch turns into an empty map.
                getDefaultJsonSerializer().decodeFromString(
                    deserializer = MapSerializer(String.serializer(), String.serializer()),
                    string = identifiersJson
                )
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag getPreviousUserIdentifiers(): "
                }
            )
            emptyMap()
        }
    }

    override fun removePreviousUserIdentifiers() {
        try {
            sdkInstance.logger.log { "$tag removePreviousUserIdentifiers(): " }
            // Removing the key makes later reads return an empty map.
            dataAccessor.preference.removeKey("campaigns_core_previous_identifiers")
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag removePreviousUserIdentifiers(): "
                }
            )
        }
    }

    override fun getUserIdentifierUpdateTime(): Long {
        return try {
            sdkInstance.logger.log { "$tag getUserIdentifierUpdateTime(): " }
            // Returns -1 when no time was saved; the catch also returns -1, so callers cannot tell
            // a missing value from a read failure.
            dataAccessor.preference.getLong(
                key = "campaigns_core_identifiers_update_time",
                defaultValue = -1
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag getUserIdentifierUpdateTime(): "
                }
            )
            -1L
        }
    }

    override fun saveUserIdentifierUpdateTime(time: Long) {
        try {
            sdkInstance.logger.log { "$tag saveUserIdentifierUpdateTime(): $time" }
            // The time is stored exactly as passed in, with no check or conversion.
            dataAccessor.preference.putLong(
                key = "campaigns_core_identifiers_update_time",
                value = time
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag saveUserIdentifierUpdateTime(): "
                }
            )
        }
    }

    override fun removeUserIdentifierUpdateTime() {
        try {
            sdkInstance.logger.log { "$tag removeUserIdentifierUpdateTime(): " }
            // After removal, getUserIdentifierUpdateTime falls back to -1.
            dataAccessor.preference.removeKey("campaigns_core_identifiers_update_time")
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag removeUserIdentifierUpdateTime(): "
                }
            )
        }
    }

    /**
     * Clears the same preference data as clearData but leaves the universal link click rows in
     * place.
     */
    override fun clearIdentifiersData() {
        try {
            sdkInstance.logger.log { "$tag clearIdentifiersData(): " }
            removePreviousUserIdentifiers()
            removeUserIdentifierUpdateTime()
        } catch (exception: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = exception,
                message = {
                    "$tag clearIdentifiersData(): "
                }
            )
        }
    }
}
