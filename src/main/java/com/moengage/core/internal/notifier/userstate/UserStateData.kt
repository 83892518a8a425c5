/*
 * Carries one user state event to observers: the state that occurred, plus the async flag and
 * payload map that are handed straight to BaseData.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

internal class UserStateData(
    val state: UserState,
    shouldHandleAsync: Boolean,
    data: Data
) : BaseData(shouldHandleAsync, data) {
    override fun toString(): String {
        return "UserStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
