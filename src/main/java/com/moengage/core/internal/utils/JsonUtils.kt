/*
 * Wraps kotlinx.serialization with three shared Json configurations and converts between Kotlin
 * values, JSON text and JsonElement trees. Reified overloads fetch the serializer for T from the
 * given Json's serializersModule, while the other overloads take an explicit strategy; both kinds
 * default to defaultJsonSerializer. Parsed trees can be read key by key through getValueFromJson
 * and to, or flattened into plain maps, lists and primitives by toPrimitive and its helpers.
 */
package com.moengage.core.internal.utils

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.*
import kotlinx.serialization.serializer

/**
 * Leaves ignoreUnknownKeys at its default, so decoding with this instance fails on keys the target
 * class does not declare; explicitNulls = false drops null properties when encoding.
 */
internal val defaultJsonSerializer: Json = Json {
    prettyPrint = true
    explicitNulls = false
}

/**
 * Settings match the instance below exactly; both skip unknown keys when decoding.
 */
internal val payloadParserJsonSerializer: Json = Json {
    prettyPrint = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

internal val defaultPayloadParserJsonSerializer: Json = Json {
    prettyPrint = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

/**
 * The cast throws ClassCastException when the value encodes to something other than an object,
 * such as a plain String or a list.
 */
internal inline fun <reified T> encodeToJsonObject(value: T, json: Json = defaultJsonSerializer): JsonObject =
    json.encodeToJsonElement(json.serializersModule.serializer(), value) as JsonObject

internal fun <T> encodeToJsonObject(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer
): JsonObject = json.encodeToJsonElement(serializer, value) as JsonObject

internal inline fun <reified T> decodeFromString(value: String, json: Json = defaultJsonSerializer): T =
    json.decodeFromString(json.serializersModule.serializer(), value)

internal fun <T> decodeFromString(
    deserializer: DeserializationStrategy<T>,
    value: String,
    json: Json = defaultJsonSerializer
): T = json.decodeFromString(deserializer, value)

/**
 * Strings wrapped in braces or brackets are parsed as JSON; anything else, or anything that
 * fails to parse, becomes a primitive.
 */
internal fun convertToJsonElement(value: Any): JsonElement {
    return try {
        when (value) {
            is String -> {
                // Only the first and last characters are checked: "{a" stays text, while "{bad}"
                // reaches parsing, throws, and falls back to the primitive in the catch.
                if (value.startsWith("{") && value.endsWith("}")) {
                    Json.parseToJsonElement(value)
                } else if (value.startsWith("[") && value.endsWith("]")) {
                    Json.parseToJsonElement(value)
                } else {
                    JsonPrimitive(value)
                }
            }

            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    } catch (_: Throwable) {
        JsonPrimitive(value.toString())
    }
}

internal inline fun <reified T> encodeToString(value: T, json: Json = defaultJsonSerializer): String =
    json.encodeToString(json.serializersModule.serializer(), value)

internal fun <T> encodeToString(
    serializer: SerializationStrategy<T>,
    value: T,
    json: Json = defaultJsonSerializer
): String = json.encodeToString(serializer, value)

internal inline fun <reified T : Any> JsonObject.getValueFromJson(key: String): T? {
    // A missing key throws IllegalArgumentException, whereas a key holding JSON null returns null.
    require(containsKey(key)) { "Key '$key' is missing in JsonObject." }
    return get(key)?.takeIf { it !is JsonNull }?.to<T>()
}

/**
 * The accessors throw when the element does not fit T, for example a primitive "abc" read as Int,
 * or a primitive read as JsonObject.
 */
internal inline fun <reified T : Any> JsonElement.to(): T? {
    return when (T::class) {
        Int::class -> jsonPrimitive.int as T
        Long::class -> jsonPrimitive.long as T
        Double::class -> jsonPrimitive.double as T
        Float::class -> jsonPrimitive.float as T
        Boolean::class -> jsonPrimitive.boolean as T
        String::class -> jsonPrimitive.content as T
        JsonObject::class -> jsonObject as T
        JsonArray::class -> jsonArray as T
        else -> throw UnsupportedOperationException("Unsupported type requested: ${T::class}")
    }
}

internal inline fun <reified T> decodeFromJsonObject(jsonObject: JsonObject, json: Json = defaultJsonSerializer): T =
    json.decodeFromJsonElement(json.serializersModule.serializer(), jsonObject)

/**
 * buildMap keeps the entries in the object's iteration order.
 */
internal fun JsonObject.toPrimitiveMap(): Map<String, Any?> {
    return buildMap {
        for ((key, value) in this@toPrimitiveMap.entries) {
            put(key, value.toPrimitive())
        }
    }
}

internal fun JsonArray.toPrimitiveList(): List<Any?> = map { it.toPrimitive() }

internal fun JsonElement.toPrimitive(): Any? {
    return when (this) {
        is JsonPrimitive -> when {
            // An explicit JSON null stays null instead of turning into the text "null".
            this is JsonNull -> null
            // The order of checks decides the type: 5 becomes Int, 3000000000 overflows Int and
            // becomes Long, 1.5 becomes Double, and anything left stays as its text content.
            booleanOrNull != null -> boolean
            intOrNull != null -> int
            longOrNull != null -> long
            doubleOrNull != null -> double
            else -> content
        }

        is JsonObject -> toPrimitiveMap()
        is JsonArray -> toPrimitiveList()
    }
}
