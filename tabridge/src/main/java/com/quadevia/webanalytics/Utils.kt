/*
 * Turns React Native maps and arrays into org.json trees, then percent-encodes the JSON text. In
 * getEncodedJSONString, convertMapToJson builds the tree, toString serialises it and
 * encodeURIComponent escapes it. The two converters call each other for nested values.
 */
package com.quadevia.webanalytics

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Turns bridge maps into JSON text that the analytics page can take between single quotes.
 */
object Utils {

    /**
     * Keys are visited in iteration order. Each bridge type maps to its JSON counterpart, and maps
     * and arrays recurse.
     */
    fun convertMapToJson(map: ReadableMap): JSONObject {
        val json = JSONObject()
        val iterator = map.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (map.getType(key)) {
                // JSONObject.NULL keeps the key in the output, while putting a plain null would
                // drop the key.
                ReadableType.Null -> json.put(key, JSONObject.NULL)
                ReadableType.Boolean -> json.put(key, map.getBoolean(key))
                // Every number is read as a Double because the bridge type does not tell integers
                // apart.
                ReadableType.Number -> json.put(key, map.getDouble(key))
                ReadableType.String -> json.put(key, map.getString(key))
                // getMap and getArray are nullable by signature, but the type just checked means a
                // value is there.
                ReadableType.Map -> json.put(key, convertMapToJson(map.getMap(key)!!))
                ReadableType.Array -> json.put(key, convertArrayToJson(map.getArray(key)!!))
            }
        }
        return json
    }

    private fun convertArrayToJson(array: ReadableArray): JSONArray {
        val json = JSONArray()
        // Indexes run from 0 until size, so an empty array yields [].
        for (i in 0 until array.size()) {
            when (array.getType(i)) {
                ReadableType.Null -> json.put(JSONObject.NULL)
                ReadableType.Boolean -> json.put(array.getBoolean(i))
                ReadableType.Number -> json.put(array.getDouble(i))
                ReadableType.String -> json.put(array.getString(i))
                ReadableType.Map -> json.put(convertMapToJson(array.getMap(i)))
                ReadableType.Array -> json.put(convertArrayToJson(array.getArray(i)))
            }
        }
        return json
    }

    // Only letters, digits, "-_.*" and %XX escapes remain, so JavaScript's decodeURIComponent gives
    // the text back and no quote or backslash is left raw.
    fun encodeURIComponent(value: String): String {
        // URLEncoder writes a space as "+", which decodeURIComponent keeps as a plus, so it is
        // swapped. An input "+" was already turned into %2B. Example: "a b+c" becomes "a+b%2Bc",
        // then "a%20b%2Bc".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    /**
     * Example: a map with t = "x y" gives {"t":"x y"}, then %7B%22t%22%3A%22x%20y%22%7D.
     */
    fun getEncodedJSONString(map: ReadableMap): String {
        return encodeURIComponent(convertMapToJson(map).toString())
    }
}
