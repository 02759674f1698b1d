/*
 * Schedules and cancels local notifications keyed by string, passing them to SSLocalPush with the
 * Application stored by setApplication. Each key becomes an integer request code through its hash,
 * so adding and removing with the same key reach the same entry. addLocalPush replaces any earlier
 * entry for its key, then builds and stores the new record on the IO dispatcher. Every call except
 * setApplication does nothing until an Application has been set.
 */
package kr.co.sysavan

import android.app.Application

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kr.co.sysavan.sspush.LocalPushInfo
import kr.co.sysavan.sspush.SSLocalPush

import org.json.JSONObject

object SSGameLocalPush {

    var app: Application? = null

    @JvmStatic
    fun setApplication(application: Application) {
        app = application
    }

    @JvmStatic
    fun addLocalPush(key: String, datetime: String?, msg: String, type: Int, picturePath: String) {
        val currentCal = Calendar.getInstance()
        // Expects 14 digits: four for the year, then two each for month, day, hour, minute and
        // second.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        try {
            // A null datetime is parsed as an empty string, which fails and returns below.
            format.parse(datetime ?: "")
        } catch (e: ParseException) {
            // a datetime that doesn't parse schedules nothing
            return
        }
        // After a successful parse the format's calendar holds the parsed time; a time already in
        // the past schedules nothing.
        val fromCal = format.calendar
        if (fromCal.before(currentCal)) return
        // Runs on the calling thread before the launch, so the old entry for this key is gone
        // before the new one is added.
        removeLocalPush(key)

        CoroutineScope(Dispatchers.IO).launch {
            app?.let {
                val reqCode = convertKeyToReqCode(key)
                val data = LocalPushInfo(
                    reqCode,
                    fromCal, msg, try {
                        JSONObject().toString()
                    } catch (e: Exception) {
                        "{}"
                    }, picturePath, false
                )
                SSLocalPush.addLocalPush(
                    it,
                    data
                )
            }
        }
    }

    @JvmStatic
    fun removeLocalPush(key: String) {
        val app = app ?: return
        val reqCode = convertKeyToReqCode(key)
        SSLocalPush.removeLocalPush(
            app,
            reqCode
        )
    }

    @JvmStatic
    fun removeAllLocalPushes() {
        app?.let {
            for (pushData in SSLocalPush.getLocalPushes(it)) {
                SSLocalPush.removeLocalPush(
                    it,
                    pushData.reqCode
                )
            }
        }
    }

    @JvmStatic
    private fun convertKeyToReqCode(key: String): Int {
        // Equal keys always give the same code, which is what lets removeLocalPush find what
        // addLocalPush stored.
        return key.hashCode()
    }
}
