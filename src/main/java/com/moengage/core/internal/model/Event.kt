package com.moengage.core.internal.model

import com.moengage.analytics.internal.events.getDataPointJson
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.serializers.toJsonObject
import com.moengage.core.internal.utils.currentMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * MoEngage Core object to create an Event.
 * @property name - Name of the Event
 * @property attributes - Attributes associated with the event.
 * @property isInteractiveEvent - whether the event is an interactive event
 */
@Serializable
class Event internal constructor(
    val name: String,
    val attributes: JsonObject,
    @Transient val dataPoint: String = name.getDataPointJson(attributes).toString(),
    val time: Long = currentMillis(),
) {

    /**
     * Converts to JsonObject, so dataPoint and time take their defaults here.
     */
    @Deprecated("use the constructor with [JsonObject] instead")
    constructor(name: String, attributes: JSONObject) : this(name, attributes.toJsonObject())

    /**
     * Evaluated once, from dataPoint. Because dataPoint is transient, deserialization rebuilds it
     * from name and attributes, so both values follow those fields.
     */
    val isInteractiveEvent = CoreEvaluator().isInteractiveEvent(dataPoint)

    override fun toString(): String {
        return "Event(name='$name', attributes=$attributes, dataPoint='$dataPoint', time=$time, isInteractiveEvent=$isInteractiveEvent)"
    }
}
