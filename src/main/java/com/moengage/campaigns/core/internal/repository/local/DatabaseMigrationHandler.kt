package com.moengage.campaigns.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.storage.DBMigrationHandler
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.UNIVERSAL_LINK_DATA_POINTS_PROJECTION

/**
 * Copies the universal link data points from one database to another during storage migration.
 */
internal class DatabaseMigrationHandler : DBMigrationHandler {

    private val tag = "CAMPAIGNS_CORE_1.6.0_DatabaseMigrationHelper"

    private val marshallingHelper = MarshallingHelper()

    /**
     * Storage becomes encrypted: copies rows out of the unencrypted database into the encrypted
     * one. Logging goes through the encrypted instance.
     */
    override fun handleEncryptedStateMigration(
        context: Context,
        previousSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
    ) {
        /**
         * Only UniversalLink data points need to be migrated.
         */
        migrateUniversalLinkDataPointsTable(encryptedSdkInstance, unencryptedDbAdapter, encryptedDbAdapter)
    }

    /**
     * Storage becomes unencrypted: copies rows out of the encrypted database into the unencrypted
     * one. This is the opposite direction to handleEncryptedStateMigration.
     */
    override fun handleNonEncryptedStateMigration(
        sdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter,
    ) {
        /**
         * Only UniversalLink data points need to be migrated.
         */
        migrateUniversalLinkDataPointsTable(sdkInstance, encryptedDbAdapter, unencryptedDbAdapter)
    }

    /**
     * Any failure is logged and swallowed. Rows inserted before the failure stay in the
     * destination, since no transaction wraps the loop.
     */
    private fun migrateUniversalLinkDataPointsTable(
        sdkInstance: SdkInstance,
        sourceDbAdapter: DbAdapter,
        destinationDbAdapter: DbAdapter,
    ) {
        var cursor: Cursor? = null
        try {
            // region migrate
            sdkInstance.logger.log { "$tag migrateUniversalLinkDataPointsTable(): started" }
            cursor = sourceDbAdapter.query(
                tableName = "ULINK_DATA_POINTS",
                queryParams = QueryParams(
                    UNIVERSAL_LINK_DATA_POINTS_PROJECTION,
                    null
                )
            )
            // moveToFirst is false for an empty table, so nothing is inserted and the do-while
            // never runs on a missing row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row is read into an entity and converted back, so the destination gets
                    // exactly the columns the marshalling helper writes.
                    val linkDataPoint = marshallingHelper.cursorToUniversalClickMetaEntity(cursor)
                    destinationDbAdapter.insert(
                        "ULINK_DATA_POINTS",
                        marshallingHelper.universalClickMetaEntityToContentValues(linkDataPoint)
                    )
                } while (cursor.moveToNext())
            }
            sdkInstance.logger.log { "$tag migrateUniversalLinkDataPointsTable(): completed" }
            // endregion
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                logLevel = 1,
                throwable = e,
                message = { "$tag migrateUniversalLinkDataPointsTable(): " }
            )
        } finally {
            // Runs on success, failure and early exit alike, so the source cursor is never left
            // open.
            cursor?.close()
        }
    }
}
