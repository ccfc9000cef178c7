/*
 * Keeps the chat history as one JSON file in the app's cache directory. saveMessages overwrites it
 * with the whole list, and loadMessages reads it back. Both log and swallow exceptions, so a
 * failed save leaves the old file in place, and a missing or unreadable file loads as an empty
 * list.
 */
package com.selsavel.wififile

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File

object MessageCacheManager {
    /**
     * Built once, on first use; the adapter lets Uri values inside messages round-trip.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            // Applying UriAdapter to serialize/deserialize Uri objects
            .registerTypeAdapter(Uri::class.java, UriAdapter())
            .create()
    }
    private const val CACHE_FILE_NAME = "messages_cache.json"

    fun saveMessages(context: Context, messages: List<ChatMessage>) {
        try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            val json = gson.toJson(messages)
            file.writeText(json)
        } catch (e: Exception) {
            Log.e("MessageCache", "Failed to save messages", e)
        }
    }

    fun loadMessages(context: Context): List<ChatMessage> {
        try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            if (!file.exists()) return emptyList()
            val json = file.readText()
            // TypeToken keeps the List<ChatMessage> element type; Gson returns null for an empty
            // file, which becomes an empty list.
            val type = object : TypeToken<List<ChatMessage>>() {}.type
            return gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e("MessageCache", "Failed to load messages", e)
            return emptyList()
        }
    }
}
