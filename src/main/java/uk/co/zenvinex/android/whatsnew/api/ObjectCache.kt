/*
 * Persists models as one JSON file per ID inside a subdirectory of the application cache
 * directory, named by type. save writes each model's cache JSON. read builds a fresh instance by
 * reflection and fills it from the CACHE target. saveAll replaces the whole set by deleting every
 * listed file before writing. Each file operation finds its directory through cacheDirectory, so
 * without a context in ContextHolder the methods return null or false rather than touching disk.
 */
package uk.co.zenvinex.android.whatsnew.api

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import org.json.JSONException
import org.json.JSONObject
import uk.co.zenvinex.android.whatsnew.models.ContextHolder

class ObjectCache<T : BaseModel>(
    private val klass: Class<T>,
    private val type: String) {

    /**
     * Joins both simple names, so a cache of UserModel logs under the tag UserModelObjectCache.
     */
    private val logTag = klass.simpleName + ObjectCache::class.java.simpleName

    fun readById(id: Int): T? = read(id.toString())

    /**
     * Old files are all removed before any new one is written, so if writing stops partway only
     * some objects stay cached. Objects whose handler returns null are skipped with a log line.
     */
    fun saveAll(objects: List<T>, identifierHandler: (T) -> String?) {
        val ids = listIds()
        if (ids != null && ids.isNotEmpty()) {
            Log.d(logTag, "Removing all cached objects (${ids.size} total)")
            ids.forEach { remove(it) }
        }

        if (objects.isNotEmpty()) {
            Log.d(logTag, "Caching objects (${objects.size} total)")
            objects.forEach {
                val id = identifierHandler(it)
                if (id != null) {
                    save(it, id)
                } else {
                    Log.d(logTag, "Could not cache object because it's ID was not provided")
                }
            }
        } else {
            Log.d(logTag, "There are no objects to cache")
        }
    }

    fun remove(id: String): Boolean {
        val file = fileFor(id)
        // delete() returns false for a missing file, so removing an unknown ID returns false
        // rather than throwing.
        if (file != null && file.delete()) {
            Log.d(logTag, "Removed cache file for object with ID - $id")
            return true
        }
        Log.d(logTag, "Could not remove cache file for object with ID - $id")
        return false
    }

    fun saveById(item: T, id: Int) = save(item, id.toString())

    fun save(item: T, id: String): Boolean {
        // A null file means there is no context, and nothing is written.
        val file = fileFor(id) ?: return false

        try {
            // FileOutputStream truncates an existing file, so saving the same ID twice keeps only
            // the latest JSON; use closes the writer even when writing throws.
            OutputStreamWriter(FileOutputStream(file)).use { it.write(item.getCacheJson().toString()) }
            Log.d(logTag, "Wrote cache file for object with ID - $id")

        } catch (exception: IOException) {
            Log.e(logTag, "Caught exception whilst writing cache file for object with " +
                "ID '$id' at path '${file.absolutePath}'", exception)
            return false

        } catch (exception: JSONException) {
            Log.e(logTag, "Caught exception whilst building JSON for cache file with " +
                "object ID '$id' at path '${file.absolutePath}'", exception)
            return false
        }

        return true
    }

    fun listIds(): Array<String>? {
        // File names are the IDs, because save names each file by ID. The result is null when
        // there is no directory or listFiles fails.
        val ids = cacheDirectory()?.listFiles()?.map { it.name }
        return if (ids != null) ids.toTypedArray()
        else null
    }

    fun read(id: String): T? {
        val file = fileFor(id)
        // A missing file returns null without logging, unlike parse or read errors.
        if (file == null || !file.exists()) return null

        try {
            val text = InputStreamReader(FileInputStream(file)).use { it.readText() }
            val json = JSONObject(text)

            // klass needs an accessible no-argument constructor for newInstance.
            val item = klass.newInstance()
            item.setAttributesFromJson(json, TargetParameters.Target.CACHE)

            return item

        } catch (exception: IOException) {
            Log.e(logTag, "Caught exception whilst reading cache file for " +
                "object with ID '$id' at path '${file.absolutePath}'", exception)

        } catch (exception: JSONException) {
            Log.e(logTag, "Caught exception whilst parsing JSON from cache " +
                "file for object with ID '$id' at path '${file.absolutePath}'", exception)
        }
        return null
    }

    fun clear(): Boolean {
        Log.d(logTag, "Attempting to remove all cached objects")
        // deleteRecursively also removes the type directory itself, and the next call to
        // cacheDirectory recreates it. With no context the chain yields null, which falls back to
        // false.
        return cacheDirectory()?.deleteRecursively().apply {
            if (this == true) Log.d(logTag, "Removed all cached objects.")
            else Log.d(logTag, "Could not remove all cached objects")
        } ?: false
    }

    fun readAll(): List<T>? {
        val ids = listIds()
        if (ids != null) {
            // Files that fail to read or parse are dropped, so the list can be shorter than the ID
            // array.
            return ids.mapNotNull { read(it) }
        }
        Log.d(logTag, "Could not fetch all cached objects")
        return null
    }

    private fun fileFor(name: String): File? = cacheDirectory()?.let { File(it,name) }

    private fun cacheDirectory(): File? {
        val cacheDir = ContextHolder.context?.cacheDir?.let { File(it, type) }
        if (cacheDir != null) {
            // exists() is checked first so that an existing directory is not treated as a failed
            // mkdirs; a failure to create throws instead of returning null.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw RuntimeException("Unable to create directory at path: $cacheDir")
            }
            return cacheDir
        }

        Log.w(logTag, "The cache directory is currently null because the application context is unavailable")
        return null
    }
}
