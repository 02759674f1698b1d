/*
 * Collects board settings as a string map and turns them into the address the board view loads.
 * Every way of writing a value goes through putTrimmed, so keys and values are stored without
 * surrounding whitespace. The way in is put, putAll, the named setters, URI query parameters or
 * JSON fields. buildUrl puts url, boardset_uid and board_uid in the path and hands the other
 * entries to buildQuery as the query string. writeMode and the result listener are kept in fields,
 * not in the map.
 */
package kr.co.sysavan.ssboard

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.net.URLEncoder

class Config : HashMap<String, String>() {
    private var writeMode = false
    private var resultListener: BoardCloseListener? = null

    init {
        setUrl("https://board.example")
    }

    fun buildUrl(context: Context): String {
        return String.format("%s/%s/%s%s?%s"
                , get("url")
                , get("boardset_uid")
                , get("board_uid")
                , if (writeMode) "/write" else ""
                , buildQuery(context)
        )
    }

    /**
     * Overridden so plain map writes are trimmed too; the HashMap copy made in buildQuery is a
     * plain map and skips this.
     */
    override fun put(key: String, value: String): String? {
        return putTrimmed(key, value)
    }

    override fun putAll(from: Map<out String, String>) {
        for ((key, value) in from) {
            putTrimmed(key, value)
        }
    }

    fun putTrimmed(key: String, value: String): String? {
        // Strips every leading and trailing character at or below the space code, control
        // characters included, so " a b " is stored as "a b" under the trimmed key; the previous
        // value for that key is returned.
        return super.put(key.trim { it <= ' ' }, value.trim { it <= ' ' })
    }

    fun setName(name: String): Config {
        putTrimmed("name", name)
        return this
    }

    fun setTitle(title: String): Config {
        putTrimmed("title", title)
        return this
    }

    fun setImageUrl(url: String): Config {
        putTrimmed("image_url", url)
        return this
    }

    fun setUrl(url: String): Config {
        putTrimmed("url", url)
        return this
    }

    fun setAppId(cmsId: String): Config {
        putTrimmed("app_id", cmsId)
        return this
    }

    fun setPlayerKey(playerKey: String): Config {
        putTrimmed("player_key", playerKey)
        return this
    }

    fun putQueryParams(uri: Uri) {
        for (key in uri.queryParameterNames) {
            // A null value is skipped rather than stored as text.
            val value = uri.getQueryParameter(key) ?: continue
            putTrimmed(key, value)
        }
    }

    fun putJson(obj: JSONObject) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Non-string JSON values are stored in their text form, so a number 5 becomes "5".
            val value = obj.optString(key, "")
            putTrimmed(key, value)
        }
    }

    fun buildQuery(context: Context): String {
        val dat = HashMap(this)
        dat.put("os", "android")
        dat.put("os_ver", osVersion)

        // The extra entries go only into the copy, never into this map; a caller-supplied app_ver
        // wins, and a failed package lookup only logs and leaves app_ver out.
        if (!dat.containsKey("app_ver")) {
            try {
                dat.put("app_ver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
            } catch (e: Exception) {
                Log.e("ssboard", "", e)
            }

        }

        val buf = StringBuilder()
        for (entry in dat.entries) {
            val key = entry.key
            val value = entry.value
            // These keys are already in the path or only steer the web view, so they stay out of
            // the query; matching ignores case.
            if ("url".equals(key, ignoreCase = true)) continue
            if ("overview".equals(key, ignoreCase = true)) continue
            if ("boardset_uid".equals(key, ignoreCase = true)) continue
            if ("board_uid".equals(key, ignoreCase = true)) continue
            if ("overwriteuseragent".equals(key, ignoreCase = true)) continue
            try {
                buf.append("&")
                buf.append(String.format("%s=%s", URLEncoder.encode(key, "utf-8"), URLEncoder.encode(value, "utf-8")))
            } catch(e: Exception) {
                Log.e("ssboard", "", e)
            }
        }
        var res = buf.toString()
        // Each pair is written with a leading separator, so the first one is dropped here.
        if (res.startsWith("&")) {
            res = res.substring(1)
        }
        return res
    }

    fun setWriteMode(): Config {
        writeMode = true
        return this
    }

    fun setBoardsetUid(boardsetUid: String): Config {
        putTrimmed("boardset_uid", boardsetUid)
        return this
    }

    fun setBoardUid(boardUid: String): Config {
        putTrimmed("board_uid", boardUid)
        return this
    }

    fun setBoardTitle(title: String): Config {
        putTrimmed("board_title", title)
        return this
    }

    fun setBoardImageUrl(imageUrl: String): Config {
        putTrimmed("board_image_url", imageUrl)
        return this
    }

    fun setResultListener(resultListener: BoardCloseListener): Config {
        this.resultListener = resultListener
        return this
    }

    fun getResultListener(): BoardCloseListener? {
        return resultListener
    }

    companion object {
        private val osVersion: String = Build.VERSION.SDK_INT.toString()
    }
}
