/*
 * Converts between JSON text and objects. fromJson and toJson use one shared Gson created on first
 * use, the list parsers create new Gson instances, and the map helpers use org.json. The list and
 * map helpers catch and print parse failures instead of throwing, so callers get an empty, partial
 * or null result.
 */
package com.caldanex.scanner.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

object JsonUtil {

  private var gson:Gson? = null
  /**
   * Created once, under a lock, on first use; PublishedApi lets the public inline fromJson call
   * it.
   */
  @PublishedApi internal fun gson () : Gson{
    if (gson == null) {
      synchronized(JsonUtil::class.java) {
        if (gson == null) {
          gson = Gson()
        }
      }
    }
    return gson!!
  }

  fun streamToString(inputStream: InputStream): String {
    val reader = BufferedReader(InputStreamReader(inputStream))
    val result = StringBuilder()
    var line: String? = null
    try {
      // 一行一行的读取
      while (reader.readLine().also { line = it } != null) {
        result.append(line)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    } finally {
      try {
        inputStream.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
    return result.toString()
  }

  fun <T> fromJson(js: String, clazz: Class<T>): T {
    return gson().fromJson(js, clazz)
  }

  /**
   * 将JsonElement解析为对象
   */
  inline fun <reified T> fromJson(json: JsonElement): T {
    // The anonymous TypeToken keeps T's generic arguments, so fromJson<List<Foo>>(element) yields
    // Foo items rather than maps.
    val type = object : TypeToken<T>() {}.type
    return gson().fromJson(json, type)
  }

  fun <M> parseList(jsonString: String, cls: Class<M>): List<M> {
    val list: MutableList<M> = ArrayList<M>()
    try {
      val gson = Gson()
      // Input that is not a JSON array throws here and gives an empty list. If a later element
      // fails, the items converted before it are kept.
      val arry = JsonParser().parse(jsonString).asJsonArray
      for (jsonElement in arry) {
        list.add(gson.fromJson(jsonElement, cls))
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return list
  }

  fun jsonToMap(jsonStr: String): Map<String, Any>? {
    try {
      val jsonObject = JSONObject(jsonStr)
      val iterator: Iterator<String> = jsonObject.keys()
      var key: String
      var value: Any
      val valueMap: MutableMap<String, Any> = HashMap<String, Any>()
      while (iterator.hasNext()) {
        key = iterator.next()
        // Values keep their org.json types: nested objects and arrays stay JSONObject and
        // JSONArray, and JSON null becomes JSONObject.NULL.
        value = jsonObject[key]
        valueMap[key] = value
      }
      return valueMap
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  fun jsonToStringMap(jsonStr: String): Map<String, String>? {
    try {
      val jsonObject = JSONObject(jsonStr)
      val iterator: Iterator<String> = jsonObject.keys()
      var key: String
      var value: Any
      val valueMap: MutableMap<String, String> = HashMap<String, String>()
      while (iterator.hasNext()) {
        key = iterator.next()
        value = jsonObject[key]
        // A value that is not a string makes this cast throw, so the whole call returns null.
        valueMap[key] = value as String
      }
      return valueMap
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  fun <T> jsonToObjectList(jsonString: String, cls: Class<T>): List<T>? {
    val list: MutableList<T>? = ArrayList<T>()
    try {
      val gson = Gson()
      val arry = JsonParser().parse(jsonString).asJsonArray
      for (jsonElement in arry) {
        list?.add(gson.fromJson(jsonElement, cls))
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return list
  }

  fun jsonToMapList(jsonStr: String): List<Map<String, Any>>? {
    // Stays null if the text is not a JSON array. If an element is not an object, the maps
    // collected before it are returned.
    var mapsList: MutableList<Map<String, Any>>? = null
    try {
      val array = JSONArray(jsonStr)
      mapsList = ArrayList()
      for (i in 0 until array.length()) {
        val jsonObject = array[i] as JSONObject
        val map = jsonToMap(jsonObject.toString())!!
        mapsList.add(map)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return mapsList
  }

  fun <T> isNullOrEmpty(list: List<T>?): Boolean {
    return list == null || list.size == 0
  }

  fun toJson(src: Any): String {
    return gson().toJson(src)
  }
}
