package io.alnelio.android.core.common.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AlneLioJsonUtil {
    /**
     * Converts a Map<String, Any?> to a JSONObject.
     * Handles nested Maps and Lists of simple data types (String, Number, Boolean) and other AlneLioJsonUtil-compatible Maps/Lists.
     * Values that are not of these types will be converted using their .toString() representation.
     *
     * @param map The Map<String, Any?> to convert.
     * @return A JSONObject representing the input map.
     */
    internal fun mapToJsonObject(map: Map<String, Any?>): JSONObject {
        val jsonObject = JSONObject()
        for (key in map.keys) {
            // Because nulls are skipped, the key is absent from the result instead of holding
            // JSONObject.NULL.
            val value = map[key] ?: continue // Skip null values
            try {
                when (value) {
                    is Map<*, *> -> { // Handle nested map
                        try {
                            jsonObject.put(key, mapToJsonObject(value as Map<String, Any?>)) // This cast will be checked by ClassCastException
                        } catch (e: ClassCastException) {
                            // If the nested map is not Map<String, Any?>, the entry is skipped
                        }
                    }
                    is List<*> -> { // Handle list
                        val jsonArray = listToJsonArray(value)
                        jsonObject.put(key, jsonArray)
                    }
                    is Number, is Boolean -> { // Handle primitive numbers and booleans
                        // JSONObject.put rejects NaN and infinite doubles with JSONException, so
                        // such entries are dropped by the catch below.
                        jsonObject.put(key, value)
                    }
                    else -> { // Handle strings and other Objects by converting to string
                        // Enums, data classes and other objects are stored as their toString()
                        // text, not as nested JSON.
                        jsonObject.put(key, value.toString())
                    }
                }
            } catch (e: JSONException) {
                // Entries that cannot be written are skipped
            }
        }
        // Entries that failed conversion are missing from the result, and no error is reported.
        return jsonObject
    }

    /**
     * Helper function to convert a List<*> to a JSONArray.
     * Handles lists elements of simple types or nested Maps/Lists.
     *
     * @param list The List<*> to convert.
     * @return A JSONArray representing the input list.
     */
    private fun listToJsonArray(list: List<*>): JSONArray {
        // No JSONException is caught here, but nested maps still drop their own unwritable
        // entries.
        val jsonArray = JSONArray()
        for (item in list) {
            when (item) {
                is Map<*, *> -> { // Handle nested map in list
                    try {
                        jsonArray.put(mapToJsonObject(item as Map<String, Any?>)) // This cast will be checked
                    } catch (e: ClassCastException) {
                        // If item map is not Map<String, Any?>, the item is skipped
                    }
                }
                is List<*> -> { // Handle nested list in list
                    // Lists nest as a JSONArray inside a JSONArray, and element order is kept.
                    jsonArray.put(listToJsonArray(item))
                }
                is Number, is Boolean -> { // Handle primitive numbers and booleans in list
                    jsonArray.put(item)
                }
                else -> { // Handle strings and other Objects in list by converting to string
                    jsonArray.put(item.toString())
                }
            }
        }
        return jsonArray
    }
}
