/*
 * Persists crash-tracking and debugger data for one SDK instance. Crash traces go into the
 * CRASH_DATA table and records of already-sent crashes into SYNCED_CRASHES, both through the
 * dbAdapter, with entities converted to and from rows by MarshallingHelper. The debugger session
 * id, the log switch and the log config live in the key-value preference store. Every database
 * method catches any Throwable, logs it and returns a failure value (false, an empty list or the
 * count reached so far) instead of throwing. Expired synced-crash records are pruned against a
 * cutoff derived from the remote crash tracker cache duration.
 */
package com.moengage.core.internal.repository.local.debug

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.model.logging.DebuggerLogConfig
import com.moengage.core.internal.repository.local.MarshallingHelper
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_PROJECTION
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASHES_PROJECTION
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.Json

internal class DebugDataLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance,
) : DebugDataLocalRepository {

    private val tag = "Core_DebugDataLocalRepositoryImpl"
    /**
     * Converts crash entities into insertable values and cursor rows back into entities.
     */
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    private val dbAdapter = dataAccessor.dbAdapter

    /**
     * A row id of -1 from the insert is treated as failure; any exception also yields false.
     */
    override fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag saveCrashData(): "
            }
            val rowId =
                dbAdapter.insert("CRASH_DATA", marshallingHelper.contentValuesFromCrashDataEntity(crashDataEntity))
            return rowId != -1L
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag saveCrashData(): "
            }
            false
        }
    }

    /**
     * Looks for an exact match on the trace column; true only when the cursor exists and has at
     * least one row. A null cursor or an exception gives false, and the cursor is closed in
     * finally on every path.
     */
    override fun isCrashDataSaved(crashStackTrace: String): Boolean {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log {
                "$tag isCrashDataSaved() : "
            }
            cursor = dbAdapter.query(
                tableName = "CRASH_DATA",
                queryParams = QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    whereClause = WhereClause(
                        whereClause = "trace = ?",
                        whereArgs = arrayOf(crashStackTrace)
                    )
                )
            )
            cursor != null && cursor.count != 0 // if crash saved
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag isCrashDataSaved(): "
            }
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Reads at most batchSize rows, oldest crash_time first; with five stored crashes and
     * batchSize 3, the three oldest come back. A null or empty cursor and any exception both give
     * an empty list.
     */
    override fun getCrashData(batchSize: Int): List<CrashData> {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log {
                "$tag getCrashData(): "
            }
            cursor = dbAdapter.query(
                tableName = "CRASH_DATA",
                queryParams = QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    whereClause = null,
                    orderBy = "crash_time ASC",
                    limit = batchSize
                )
            )
            if (cursor != null && cursor.moveToFirst()) {
                val dataPoints = mutableListOf<CrashDataEntity>()
                // The current row is added before moveToNext is called, so the row reached by
                // moveToFirst is included and the loop ends after the last row.
                while (true) {
                    dataPoints.add(marshallingHelper.crashDataEntityFromCursor(cursor))

                    if (!cursor.moveToNext())
                        break
                }
                // Each entity is reduced to its id, trace, time and crashId.
                return dataPoints.map { CrashData(it.id, it.trace, it.time, it.crashId) }
            } else {
                sdkInstance.logger.log {
                    "$tag getCrashData(): Empty Cursor"
                }
                return emptyList()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getDataPoints(): "
            }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Deletes one row per entity, matched by its _id, and sums the rows removed. A -1 result is
     * not added: if three deletes return 1, -1 and 1, the total is 2. An exception stops the loop,
     * and the count reached so far is returned.
     */
    override fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int {
        var totalRowsDeleted = 0
        try {
            sdkInstance.logger.log {
                "$tag deleteCrashData(): "
            }
            crashDataEntities.forEach { crashDataEntity ->
                val currentRowsDeleted = dbAdapter.delete(
                    "CRASH_DATA",
                    WhereClause("_id = ?", arrayOf(crashDataEntity.id.toString()))
                )

                if (currentRowsDeleted != -1) {
                    totalRowsDeleted += currentRowsDeleted
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteCrashData(): "
            }
        }
        return totalRowsDeleted
    }

    /**
     * True unless deleteAll reports -1 or throws.
     */
    override fun deleteAllCrashData(): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag deleteAllCrashData(): "
            }
            val number = dbAdapter.deleteAll("CRASH_DATA")
            number != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteAllCrashData(): "
            }
            false
        }
    }

    /**
     * Records a crash as synced; like saveCrashData, a row id of -1 or an exception gives false.
     */
    override fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag storeSyncedCrashData(): "
            }
            val rowId: Long = dbAdapter.insert(
                "SYNCED_CRASHES",
                marshallingHelper.contentValuesFromSyncedCrashEntity(syncedCrashEntity)
            )
            rowId != -1L
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag storeSyncedCrashData(): "
            }
            false
        }
    }

    /**
     * Matches crashHash against the trace column of SYNCED_CRASHES; the result rules match
     * isCrashDataSaved, and the cursor is closed in finally.
     */
    override fun isCrashSynced(crashHash: String): Boolean {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log {
                "$tag isCrashSynced() : "
            }
            cursor = dbAdapter.query(
                tableName = "SYNCED_CRASHES",
                queryParams = QueryParams(
                    projection = SYNCED_CRASHES_PROJECTION,
                    whereClause = WhereClause(
                        whereClause = "trace = ?",
                        whereArgs = arrayOf(crashHash.toString())
                    )
                )
            )
            cursor != null && cursor.count != 0 // if crash saved
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag isCrashSynced(): "
            }
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Deletes synced records whose synced_time is at or before currentTime minus the remote
     * cacheDuration. With currentTime 10000 and cacheDuration 3600, the cutoff is 6400, so a
     * record synced at 6400 is removed and one synced at 6401 stays.
     */
    override fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag deleteExpiredSyncedCrashes(): "
            }
            val deleteExpiredSyncedCrashCount = dataAccessor.dbAdapter.delete(
                "SYNCED_CRASHES",
                WhereClause(
                    "synced_time <= ? ",
                    arrayOf(
                        (currentTime - sdkInstance.remoteConfig.crashTrackerConfig.cacheDuration)
                            .toString()
                    )
                )
            )
            deleteExpiredSyncedCrashCount != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteExpiredSyncedCrashes(): "
            }
            false
        }
    }

    override fun deleteAllSyncedCrashes(): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag deleteAllSyncedCrashes(): "
            }
            val number: Int = dbAdapter.deleteAll("SYNCED_CRASHES")
            number != -1
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteAllSyncedCrashes(): "
            }
            false
        }
    }

    /**
     * The session id is kept under a fixed preference key, so a new value replaces the previous
     * one.
     */
    override fun storeDebuggerSessionId(sessionId: String) {
        dataAccessor.preference.putString("sdk_debugger_session_id", sessionId)
    }

    override fun removeDebuggerSessionId() {
        dataAccessor.preference.removeKey("sdk_debugger_session_id")
    }

    /**
     * Null when no id was stored or after removeDebuggerSessionId.
     */
    override fun getDebuggerSessionId(): String? {
        return dataAccessor.preference.getString("sdk_debugger_session_id", null)
    }

    override fun storeDebugLogStatus(state: Boolean) {
        dataAccessor.preference.putBoolean("enable_logs", state)
    }

    /**
     * Defaults to false when no status has been stored.
     */
    override fun isDebugLogEnabled(): Boolean {
        return dataAccessor.preference.getBoolean("enable_logs", false)
    }

    /**
     * The config is stored as a JSON string produced by its kotlinx serializer.
     */
    override fun storeDebuggerLogConfig(debuggerConfig: DebuggerLogConfig) {
        dataAccessor.preference.putString(
            "core_debugger_log_config",
            Json.encodeToString(DebuggerLogConfig.serializer(), debuggerConfig)
        )
    }

    /**
     * With nothing stored this returns DebuggerLogConfig.defaultConfig() rather than null. A
     * stored string is decoded here without a try, so a decoding exception reaches the caller.
     */
    override fun getDebuggerLogConfig(): DebuggerLogConfig? {
        val config = dataAccessor.preference.getString("core_debugger_log_config", null)
        return if (config != null)
            Json.decodeFromString(DebuggerLogConfig.serializer(), config)
        else DebuggerLogConfig.defaultConfig()
    }

    override fun deleteDebuggerLogConfig() {
        dataAccessor.preference.removeKey("core_debugger_log_config")
    }

    /**
     * Passes the current time in seconds, so synced_time and cacheDuration are compared on that
     * scale. Only SYNCED_CRASHES is pruned, and the success flag is ignored.
     */
    override fun removeDebugExpiredData() {
        val currentTime = currentSeconds()
        deleteExpiredSyncedCrashes(currentTime)
    }
}
