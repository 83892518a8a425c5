/*
 * Declares the storage contract for the campaigns core: building base requests and reading the
 * current user id, device id and tracking status; a table of universal link click records that can
 * be added, updated, read in batches and deleted by id or all at once; and a saved map of previous
 * user identifiers with its own update time, each removable alone or cleared together.
 */
package com.moengage.campaigns.core.internal.repository.local

import com.moengage.campaigns.core.internal.repository.entity.ulink.UniversalLinkClickMetaEntity
import com.moengage.core.exceptions.InvalidEncryptionKeyException
import com.moengage.core.internal.model.network.BaseRequest
import org.json.JSONException

internal interface LocalRepository {

    /**
     * Common
     */
    @Throws(InvalidEncryptionKeyException::class, JSONException::class)
    fun getBaseRequest(): BaseRequest

    fun getCurrentUserId(): String?

    fun getDeviceUniqueId(): String?

    fun clearData()

    /**
     * Opt out data tracking
     */
    fun isDataTrackingDisabled(): Boolean

    /**
     * Universal Link Click Data
     */
    fun addUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Long

    fun getUniversalLinkClickEntities(batchSize: Int): List<UniversalLinkClickMetaEntity>

    fun deleteUniversalLinkClick(id: Int): Int

    fun deleteUniversalLinkClicks(): Int

    fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMetaEntity): Int

    /**
     * User identifier information
     */
    fun savePreviousUserIdentifiers(identifiers: Map<String, String>)

    /**
     * The return type is non-null, so an implementation must return a map, possibly empty, when
     * nothing is stored.
     */
    fun getPreviousUserIdentifiers(): Map<String, String>

    fun removePreviousUserIdentifiers()

    fun getUserIdentifierUpdateTime(): Long

    fun saveUserIdentifierUpdateTime(time: Long)

    fun removeUserIdentifierUpdateTime()

    fun clearIdentifiersData()
}
