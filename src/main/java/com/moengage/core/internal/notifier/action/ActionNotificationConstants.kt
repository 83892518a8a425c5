/*
 * String keys under which action notification extras are stored: the event name, its raw and
 * formatted attributes, time, datapoint and interactive flag, and a user attribute's level, name,
 * datatype and value.
 */
package com.moengage.core.internal.notifier.action

internal const val EVENT_EXTRA_EVENT_FORMATTED_ATTRIBUTES_TRANSFORMED = "eventFormattedAttribute"

/**
 * Deprecated, but it still holds its own distinct key, so data put under it is not found under the
 * formatted-attribute key.
 */
@Deprecated("Use [EVENT_EXTRA_EVENT_FORMATTED_ATTRIBUTES_TRANSFORMED]")
internal const val EVENT_EXTRA_EVENT_ATTRIBUTES_TRANSFORMED = "eventAttributeTransformed"

internal const val EVENT_EXTRA_EVENT_NAME = "eventName"

internal const val EVENT_EXTRA_EVENT_ATTRIBUTES = "eventAttributes"

internal const val EVENT_EXTRA_TIME = "time"

internal const val EVENT_EXTRA_USER_ATTRIBUTE_LEVEL = "attribute_level"

internal const val EVENT_EXTRA_USER_ATTRIBUTE_NAME = "name"

internal const val EVENT_EXTRA_USER_ATTRIBUTE_DATATYPE = "datatype"

internal const val EVENT_EXTRA_USER_ATTRIBUTE_VALUE = "value"

internal const val EVENT_EXTRA_DATAPOINT = "datapoint"

internal const val EVENT_EXTRA_EVENT_IS_INTERACTIVE = "isInteractive"
