/*
 * Queues analytics events as JSON rows in a local SQLite table and posts them in batches to a
 * configurable server, adding session-time events taken from activity lifecycle callbacks. The
 * three event methods build a JSON object, enqueueLog turns it into an INSERT held in the shared
 * pendingQueries list, and sendLogToServer first writes those statements, then reads the oldest
 * rows, marks them 'sending' and posts them on an IO coroutine. That coroutine deletes the rows on
 * success or sets them back to 'queueing', then clears the sending flag. init must run first,
 * since it creates the database helper and stores the Application that sendUbidOnce and the
 * network check use.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import android.os.Bundle
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebLogManager {
    private lateinit var application: Application

    /**
     * Stays null until init, and sendLogToServer returns at once while it is null, so events
     * logged earlier remain only in pendingQueries.
     */
    private var dbHelper: WebLogDbHelper? = null
    private var initialized = false

    /**
     * Start of the current foreground period: set when the first activity starts, and reset when
     * the last one stops.
     */
    private var lastActivityTime = 0L
    /**
     * Earliest time at which another session-time event may be logged; stop events before it only
     * add to accumulatedTime.
     */
    private var nextTtsTime = 0L
    /**
     * Foreground milliseconds from stops that came too soon to log, added to the next logged
     * session time.
     */
    private var accumulatedTime = 0L

    private var cmsId: String = ""
    private var appId: String = ""
    private var serverUrl: String = "http://log.example/q.php"
    /**
     * Minimum number of stored rows needed before a post is made; 0 stops all sending.
     */
    private var batchSize: Int = 1

    private var appVersion: String = ""
    private var uniqueId: String = ""
    private var lang: String = ""
    private var timezone: String = ""
    private var os: String = ""
    private var osVersion: String = ""
    private var device: String = ""
    private var model: String = ""
    private var variant: String = ""
    private var country: String = ""
    /**
     * Copy of the device and locale fields filled in by init, so callers can read them without
     * touching the private fields.
     */
    private var logInfo: LogInfo = LogInfo()

    class LogInfo {
        var appVersion: String = ""
        var lang: String = ""
        var timezone: String = ""
        var os: String = ""
        var osVersion: String = ""
        var country: String = ""
        var device: String = ""
        var model: String = ""
    }


    /**
     * variant를 얻을 수 있다. `initialized`가 설정되어 있으면 `invalidVariant`가 리턴된다.
     * @param invalidVariant `initialized`가 설정되어 있을 때 반환할 값.
     */
    @Synchronized
    fun getVariantOr(invalidVariant: String): String {
        // Returns the stored variant while initialized is false, and the given value otherwise.
        if (!initialized) return variant
        return invalidVariant
    }

    /**
     * Hands out the same mutable object on every call, so callers see the values from the last
     * init.
     */
    fun getLogInfo(): LogInfo = logInfo

    /**
     * Used as a set of started activities: values are always null, and weak keys let an activity
     * be collected even if its stop is never seen.
     */
    private val activities = WeakHashMap<Any?, Any?>()

    private val lock = Any()

    private val executor = SingleThreadExecutor("SSWebLog")

    private val httpClient = HttpClientHolder.getHttpClient()
    /**
     * Set when a batch is taken and cleared by the upload coroutine, so only one batch is in
     * flight; a true value makes sendLogToServer skip its post.
     */
    private var sending = false

    /**
     * 쌓인 log중 batchSize 이상일 때만 서버에 전송시작
     * @param batchSize 전송을 시작할 log 개수
     */
    @Synchronized
    fun setThreshold(batchSize: Int) {
        this.batchSize = batchSize
        // Tries a send at once, so lowering the threshold can release rows already stored.
        sendLogToServer()
    }

    @Synchronized
    fun init(application: Application, cmsId: String, appId: String, variant: String) {
        this.application = application
        this.cmsId = cmsId
        this.appId = appId

        // Reads the version before the database and device id are set up; any lookup failure gives
        // "0.0".
        appVersion = getAppVersionName(application)
        SharedAppContext.rebase(application)
        // From here on sendLogToServer can run, which also writes any statements queued before
        // init.
        dbHelper = WebLogDbHelper(application)
        uniqueId = DeviceIdProvider.getDeviceId(application)

        val locale = Locale.getDefault()
        lang = locale.language.lowercase(Locale.US)
        // 옛 언어 코드를 새 코드로 바꾼다
        if (lang == "iw") {
            lang = "he"
        } else if (lang == "in") {
            lang = "id"
        }

        country = locale.country.lowercase(Locale.US)

        val tz = TimeZone.getDefault()
        // Raw offset in seconds, not counting daylight saving; for example UTC+9 gives 32400000 /
        // 1000 = "32400".
        timezone = (tz.rawOffset / 1000).toString()

        os = "android"
        osVersion = Build.VERSION.RELEASE
        device = Build.DEVICE
        model = Build.MODEL

        // A non-empty argument wins; otherwise the variant comes from screen size, and a warning
        // is logged only when a repeated init gives a different automatic value than the stored
        // one.
        if (variant.isNotEmpty()) {
            this.variant = variant
        } else {
            val autoVariant = if (isTablet(application)) "galtab" else "gals"
            if (this.variant.isNotEmpty() && this.variant != autoVariant) {
                Logger.warn(
                    "ssweblog",
                    String.format(
                        "Previous Variant is %s and new Variant is %s. Check it!",
                        this.variant,
                        autoVariant
                    )
                )
            }
            this.variant = autoVariant
        }

        logInfo.appVersion = appVersion
        logInfo.lang = lang
        logInfo.timezone = timezone
        logInfo.os = os
        logInfo.osVersion = osVersion
        logInfo.country = country
        logInfo.device = device
        logInfo.model = model

        // A second registration is harmless: a repeated start or stop of an activity is ignored.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Only starts and stops are forwarded; the other callbacks are left empty.
            override fun onActivityStarted(activity: Activity) = this@WebLogManager.onActivityStarted(activity)
            override fun onActivityStopped(activity: Activity) = this@WebLogManager.onActivityStopped(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun onActivityStarted(activity: Any) {
        synchronized(activities) {
            // The first activity to start after none were running opens a new foreground period.
            if (activities.isEmpty()) lastActivityTime = System.currentTimeMillis()
            activities[activity] = null
        }
    }

    /**
     * Send event log to server(Log event with 1 attribute)
     */
    fun logEvent(evt: String, key1: String, value1: Any) {
        // A JSONException from put drops the event after a debug log, so callers never see the
        // failure.
        try {
            val jobj = JSONObject()
            jobj.put("event", evt)
            jobj.put("time", currentTimestamp())
            // A key of "event" or "time" would replace the value written above.
            jobj.put(key1, value1)
            enqueueLog(jobj.toString())
        } catch (e: JSONException) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", evt))
        }
    }

    /**
     * Send event log to server(Log event with 2 attribute)
     */
    fun logEventPair(evt: String, key1: String, value1: Any, key2: String, value2: Any) {
        try {
            val jobj = JSONObject()
            jobj.put("event", evt)
            jobj.put("time", currentTimestamp())
            jobj.put(key1, value1)
            jobj.put(key2, value2)
            enqueueLog(jobj.toString())
        } catch (e: JSONException) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", evt))
        }
    }

    fun setSending(sending: Boolean) {
        // Called by the upload coroutine while it holds the singleton's monitor.
        this.sending = sending
    }

    @Synchronized
    fun sendUbidOnce() {
        // Needs init first, since application is read here; the flag in preferences keeps the
        // "ubid" event to one per install unless the data is cleared.
        val prefs = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("sent_ubid", false)) {
            logSimpleEvent("ubid")
            val editor = prefs.edit()
            editor.putBoolean("sent_ubid", true)
            editor.apply()
        }
    }

    fun onActivityStopped(activity: Any) {

        val currentTime = System.currentTimeMillis()
        // Measured from lastActivityTime, which only means the full foreground period when this
        // stop removes the last activity.
        val totalActiveTime = currentTime - lastActivityTime
        synchronized(activities) {
            var shouldLogTTS = false

            if (activities.containsKey(activity)) {
                activities.remove(activity)

                // Only the stop that empties the set ends a foreground period; stops of unknown
                // activities change nothing.
                if (activities.isEmpty()) {
                    shouldLogTTS = true
                    lastActivityTime = currentTime
                }
            }
            if (shouldLogTTS) {
                if (nextTtsTime < currentTime) {
                    // 15분
                    nextTtsTime = currentTime + 900000L

                    // Example: 120000 ms now plus 30000 ms accumulated gives 150 seconds to log.
                    val seconds = (totalActiveTime + accumulatedTime) / 1000
                    // 하루 미만일 때만
                    if (0 < seconds && seconds < 86400L) {
                        logEvent("tts", "stime", seconds)
                    }
                    accumulatedTime = 0L
                } else {
                    // Periods that end within 15 minutes of the last logged one are added up and
                    // reported together later.
                    accumulatedTime += totalActiveTime
                }
            }
        }
    }

    /**
     * Send log to this server.
     */
    @Synchronized
    fun setServerUrl(url: String) {
        serverUrl = url
    }

    @Synchronized
    fun flushPendingLogs() {
        val failed = mutableListOf<String>()
        // Each statement opens and closes its own writable database, so one failure does not stop
        // the others.
        for (i in pendingQueries.indices) {
            val sql = pendingQueries[i]
            Logger.debug("ssweblog", String.format("insert :%s", sql))
            try {
                val sqLiteDatabase = dbHelper!!.writableDatabase
                sqLiteDatabase.execSQL(sql)
                sqLiteDatabase.close()
            } catch (e: SQLiteException) {
                failed.add(sql)
                Logger.debug("ssweblog", String.format("addLog - SQLiteException : %s", e.message))
            } catch (e: Exception) {
                failed.add(sql)
                Logger.debug("ssweblog", String.format("addLog - Exception : %s", e.message))
            }
        }
        // Failed statements are put back so the next flush retries them, in their original order.
        pendingQueries.clear()
        pendingQueries.addAll(failed)
    }

    /**
     * Send event log to server(Log event without attribute)
     */
    fun logSimpleEvent(evt: String) {
        try {
            val jobj = JSONObject()
            jobj.put("event", evt)
            jobj.put("time", currentTimestamp())
            enqueueLog(jobj.toString())
        } catch (e: JSONException) {
            Logger.debug("ssweblog", String.format("invalid json : event_id(%s)", evt))
        }
    }

    /**
     * Send log to server.
     */
    @Synchronized
    fun sendLogToServer() {
        // Before init there is no helper, and queued statements stay in memory.
        val db: WebLogDbHelper = dbHelper ?: return

        // enqueueLog 결과가 한꺼번에 있도록
        flushPendingLogs()

        val connected = Patcher.getInstance().isNetworkConnected(application)
        // Even when this check fails, the pending statements have already been written to the
        // table.
        if (batchSize != 0 && connected && !sending) {
            // Set before the query so a second call cannot start another batch; every path that
            // does not launch the upload clears it again.
            sending = true
            // Up to 50 rows a post, or the threshold's count when it is larger, so it can be met.
            var sql =
                String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT ?", "weblog")
            try {
                val sqLiteDatabase = db.readableDatabase
                // Example: batchSize 1 reads up to 50 rows; batchSize 80 reads up to 80 and needs
                // all 80 to exist.
                val cursor = sqLiteDatabase.rawQuery(sql, arrayOf(maxOf(50, batchSize).toString()))
                // Fewer rows than the threshold means no post; the flag is cleared below.
                if (cursor.count >= batchSize) {
                    cursor.moveToFirst()
                    try {
                        val dataObj = JSONObject()
                        // Device and app fields are sent once per batch, and each stored row goes
                        // into the "log" array.
                        dataObj.putOpt("id", uniqueId)
                        dataObj.putOpt("cms_id", cmsId)
                        dataObj.putOpt("app_id", appId)
                        dataObj.putOpt("lang", lang)
                        dataObj.putOpt("timezone", timezone)
                        dataObj.putOpt("os", os)
                        dataObj.putOpt("device", device)
                        dataObj.putOpt("model", model)
                        dataObj.putOpt("os_ver", osVersion)
                        dataObj.putOpt("app_ver", appVersion)
                        dataObj.putOpt("country", country)
                        dataObj.putOpt("variant", variant)
                        val logs = JSONArray()


                        val cnt: Int = cursor.count
                        var firstRowId = 0
                        var lastRowId = 0
                        if (cnt > 0) {
                            var i = 0
                            while (true) {
                                val current = cursor.getString(1)
                                // Rows come in ascending rowid order, so the first and last ids
                                // bound every row read.
                                if (i == 0) {
                                    firstRowId = cursor.getInt(0)
                                }
                                if (i == cursor.count - 1) {
                                    lastRowId = cursor.getInt(0)
                                }
                                // Each _data value is parsed back into an object; a row that is
                                // not valid JSON ends the send through the JSONException handler.
                                logs.put(JSONObject(current))
                                cursor.moveToNext()
                                if (++i >= cnt) break
                            }
                        }
                        dataObj.putOpt("log", logs)
                        sql = String.format(
                            Locale.US,
                            "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
                            "weblog",
                            firstRowId,
                            lastRowId
                        )
                        val writableDb = dbHelper!!.writableDatabase
                        // Marking the range before the post records which rows are in flight.
                        writableDb.execSQL(sql)
                        writableDb.close()


                        // The network call runs off the caller's thread and lock; this method
                        // returns while it is still running.
                        GlobalScope.launch(Dispatchers.IO) {
                            val postBody = FormBody.Builder()
                                .add("data", dataObj.toString())
                                .build()

                            // Any exception, as well as a non-success HTTP status, counts as
                            // failure.
                            val success = try {
                                httpClient
                                    .newCall(Request.Builder().url(serverUrl).post(postBody).build())
                                    .execute().use { it.isSuccessful }
                            } catch (e: Throwable) {
                                Logger.error("ssweblog", "", e)
                                false
                            }

                            var resultSql = String.format(
                                Locale.US,
                                "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
                                "weblog",
                                firstRowId,
                                lastRowId
                            )

                            // Success removes the posted range; failure sets it back to 'queueing'
                            // so a later send picks it up again.
                            if (success) {
                                resultSql = String.format(
                                    Locale.US,
                                    "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
                                    "weblog",
                                    firstRowId,
                                    lastRowId
                                )
                            }

                            // Takes the singleton's monitor, the one its @Synchronized methods
                            // use, so the result write and the flag reset do not overlap a send or
                            // flush on that instance.
                            synchronized(getInstance()) {
                                val resultDb = dbHelper!!.writableDatabase
                                resultDb.execSQL(resultSql)
                                resultDb.close()
                                setSending(false)
                            }
                        }
                        cursor.close()
                        sqLiteDatabase.close()
                        // Returns without clearing sending; the coroutine clears it when the post
                        // ends.
                        return
                    } catch (e: JSONException) {
                    }
                }
                // Reached when there are too few rows or the JSON could not be built.
                sending = false
                cursor.close()
                sqLiteDatabase.close()
            } catch (e: SQLiteException) {
                Logger.debug(
                    "ssweblog",
                    String.format("sqliteexception in sendLogToServer : %s", e.message)
                )
                sending = false
            }
        }
    }

    /**
     * 작은 로그가 async하게 전송될 수 있도록 큐잉한다.
     */
    @Synchronized
    fun enqueueLog(log: String) {
        // SQL 문자열 리터럴 안의 작은따옴표를 이스케이프한다
        val sql = String.format(
            "INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
            "weblog",
            log.replace("'", "''")
        )
        pendingQueries.add(sql)
        // Storing and sending run together, so with the default threshold of 1 every event tries
        // an immediate post.
        sendLogToServer()
    }

    companion object {
        private lateinit var instance: WebLogManager

        /**
         * enqueueLog로 들어온 각 log를 pendingQueries에 모았다가 한꺼번에 저장하도록.
         */
        private val pendingQueries = mutableListOf<String>()

        @JvmStatic
        fun getInstance(): WebLogManager {
            // Creates the object on the first call and returns the same one afterward.
            if (!::instance.isInitialized) {
                instance = WebLogManager()
            }
            return instance
        }

        /**
         * Treats a diagonal of 6.9 inches or more as a tablet; for example 1200 by 1920 pixels at
         * xdpi 240 gives 5 by 8 inches and a diagonal of about 9.43.
         */
        fun isTablet(context: Context): Boolean {
            val displayMetrics = context.resources.displayMetrics
            val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
            val heightInches = displayMetrics.heightPixels / displayMetrics.xdpi
            return sqrt(((widthInches * widthInches) + (heightInches * heightInches)).toDouble()).toFloat() >= 6.9f
        }

        /**
         * Local time in the default time zone; Calendar months start at 0, so January is written
         * as 01.
         */
        fun currentTimestamp(): String {
            return try {
                val calendar = Calendar.getInstance()
                String.format(
                    Locale.US,
                    "%04d-%02d-%02d %02d:%02d:%02d",
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH] + 1,
                    calendar[Calendar.DATE],
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    calendar[Calendar.SECOND]
                )
            } catch (exception: Exception) {
                // On failure the event gets an empty time string rather than losing the event.
                exception.printStackTrace()
                ""
            }
        }

        @Synchronized
        fun getAppVersionName(c: Context): String {
            return try {
                // A null versionName throws here and is caught below, giving "0.0".
                c.packageManager.getPackageInfo(c.packageName, 0).versionName!!
            } catch (exception: Exception) {
                "0.0"
            }
        }
    }
}
