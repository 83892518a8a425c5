/*
 * Carries one SdkTrackingState change to observers, with the async flag and extra data held by
 * BaseData; toString prints all three.
 */
package com.moengage.core.internal.notifier.sdkstate

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

internal class SdkTrackingStateData(
    val state: SdkTrackingState,
    shouldHandleAsync: Boolean,
    data: Data
) : BaseData(shouldHandleAsync, data) {

    override fun toString(): String {
        return "SdkTrackingStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
