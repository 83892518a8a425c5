/*
 * Checks that toPrimitiveMap turns a parsed JSON object into plain Java values, keeping JSON null
 * as null.
 */
package com.moengage.core.internal.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

import org.junit.Test;

public class JsonUtilsTest {
    @Test
    public void jsonValuesBecomeTheirPrimitivesAndNullStaysNull() {
        JsonElement json = Json.Default.parseToJsonElement("{\"on\":true,\"n\":42,\"big\":3000000000,\"x\":1.5,\"s\":\"probe\",\"none\":null,\"list\":[null,\"null\"]}");
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("on", true);
        // 42 fits an int and must come back as Integer, while 3000000000 exceeds the int range and
        // must be a Long; map equality tells the two apart.
        expected.put("n", 42);
        expected.put("big", 3000000000L);
        expected.put("x", 1.5);
        expected.put("s", "probe");
        expected.put("none", null);
        // A JSON null inside an array becomes Java null, while the string "null" stays a string.
        expected.put("list", Arrays.asList(null, "null"));
        assertEquals(expected, JsonUtilsKt.toPrimitiveMap(JsonElementKt.getJsonObject(json)));
    }
}
