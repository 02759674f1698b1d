/*
 * Sends the player's requests to the game server as JSON POSTs and reports each answer to a
 * one-method listener. PatcherSettingsProvider is the single shared instance: setApplication loads
 * the saved player, the register calls replace it, and every request goes through call, which adds
 * the current player key. Answers arrive on an OkHttp worker thread, so listeners run off the main
 * thread. A failed, non-2xx or non-JSON answer becomes success false with null data.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The game server's client: registers the player (kept as id, name and key) and asks the server
 * for events, counters, the player's meta and payment reports, answering through the listeners.
 */
object PatcherConfig {

    /**
     * Delegates to the provider's instance, so Kotlin and Java callers share one player state.
     */
    fun getInstance(): PatcherSettingsProvider = PatcherSettingsProvider.getInstance()

    /**
     * In every listener, success is true only when the server's answer parsed as a JSON object;
     * data or obj is then that object, otherwise null.
     */
    interface EventListListener { fun onSSApiEventList(success: Boolean, data: Any?) }
    interface CounterSetListener { fun onSSApiCounterDetailSet(success: Boolean, key: String, data: Any?) }
    interface CounterGetListener { fun onSSApiCounterDetailGet(success: Boolean, key: String, data: Any?) }
    interface EventAppliedListener { fun onSSApiEventApplied(success: Boolean, ret: Int) }
    interface RegisteredListener { fun onSSApiPlayerRegistered(success: Boolean, isOnline: Boolean) }
    interface MetaGetListener { fun onSSApiPlayerGetMeta(success: Boolean, obj: Any?) }
    interface ConnectMetaListener { fun onSSApiPlayerGetMetaByConnectId(success: Boolean, obj: Any?, getKey: String) }
    interface MetaSetListener { fun onSSApiPlayerSetMeta(success: Boolean) }
    interface ClearMetaListener { fun onSSApiPlayerClearMeta(success: Boolean, getKey: String) }
    interface MetaExtensionListener { fun onSSApiPlayerSetMetaExtension(success: Boolean, obj: Any?, tag: String) }
    interface SendPaymentListener { fun onSSApiConnectkakaoSendPayment(success: Boolean) }

    /**
     * Holds the player in memory and mirrors it to private preferences; call setApplication first,
     * since without an application savePlayer changes only the fields and nothing survives a
     * restart.
     */
    class PatcherSettingsProvider private constructor() {
        private var application: Application? = null
        private var playerId = ""
        private var playerName = ""
        private var playerKey = ""

        /** Loads the player registered before. */
        fun setApplication(app: Application) {
            // Kept so that later savePlayer calls can write the preferences.
            application = app
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Missing entries read as empty strings; the elvis covers the null the platform type
            // allows.
            playerId = prefs.getString("id", "") ?: ""
            playerName = prefs.getString("name", "") ?: ""
            playerKey = prefs.getString("key", "") ?: ""
        }

        fun getPlayerId(): String = playerId
        fun getPlayerName(): String = playerName
        fun getPlayerKey(): String = playerKey

        /**
         * Memory changes at once, while apply writes the preferences in the background.
         */
        private fun savePlayer(id: String, name: String, key: String) {
            playerId = id
            playerName = name
            playerKey = key
            application?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
                ?.putString("id", id)?.putString("name", name)?.putString("key", key)?.apply()
        }

        /**
         * Overwrites the saved player with empty values rather than removing the entries.
         */
        fun logout() = savePlayer("", "", "")

        /** POSTs the fields (with the player key) and hands the answer, or null on failure, to done. */
        private fun call(path: String, fields: Map<String, Any>, done: (JSONObject?) -> Unit) {
            // The key is put last, so it replaces any playerKey in fields. For example,
            // getMeta("coins") posts {"key":"coins","playerKey":<held key>} to BASE_URL +
            // "meta/get".
            val body = JSONObject(fields).put("playerKey", playerKey)
            val request = Request.Builder().url(BASE_URL + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build()
            HttpClientHolder.getHttpClient().newCall(request).enqueue(object : Callback {
                // Network errors, timeouts and cancellation all reach done as null.
                override fun onFailure(call: Call, e: IOException) = done(null)
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even if reading the body throws; a non-2xx status
                    // gives null without reading the body.
                    val text = response.use { if (it.isSuccessful) it.body()?.string() else null }
                    // A body that is empty or not a JSON object becomes null, so done never sees a
                    // parse exception.
                    done(text?.let { try { JSONObject(it) } catch (e: Exception) { null } })
                }
            })
        }

        /**
         * Saves the answered id, name and key before telling the listener, so the listener can
         * already read them through the getters; fields missing from the answer are saved as empty
         * strings.
         */
        private fun register(fields: Map<String, Any>, l: RegisteredListener) = call("player/register", fields) {
            if (it != null) savePlayer(it.optString("id"), it.optString("name"), it.optString("key"))
            // online falls back to false both on failure and when the answer lacks it.
            l.onSSApiPlayerRegistered(it != null, it?.optBoolean("online") ?: false)
        }

        /**
         * Plain registration sends only the realm; the connect variants add the account id, token
         * and client id as "uid", "token" and "clientId", with "connect" naming the service.
         */
        fun registerToRealm(realm: String, l: RegisteredListener) = register(mapOf("realm" to realm), l)

        fun registerToFacebook(realm: String, userId: String, accToken: String, clientId: String, l: RegisteredListener) =
            register(mapOf("realm" to realm, "connect" to "facebook", "uid" to userId, "token" to accToken, "clientId" to clientId), l)

        fun registerToKakao(realm: String, userId: String, accToken: String, clientId: String, sdkVer: String, l: RegisteredListener) =
            register(mapOf("realm" to realm, "connect" to "kakao", "uid" to userId, "token" to accToken, "clientId" to clientId, "sdkVer" to sdkVer), l)

        fun getEventList(addSuspended: Boolean, l: EventListListener) =
            call("events", mapOf("addSuspended" to addSuspended)) { l.onSSApiEventList(it != null, it) }

        /**
         * The result is 0 on failure or when the answer has no integer "result"; check success to
         * tell these apart.
         */
        fun applyEvent(id: Int, l: EventAppliedListener) =
            call("events/apply", mapOf("id" to id)) { l.onSSApiEventApplied(it != null, it?.optInt("result") ?: 0) }

        /**
         * The key handed to the listener is the argument, not a value from the answer, so several
         * counters in flight can be matched to their answers.
         */
        fun setCounterDetail(key: String, add: Int, tag1: String, tag2: String, l: CounterSetListener) =
            call("counter/set", mapOf("key" to key, "add" to add, "tag1" to tag1, "tag2" to tag2)) { l.onSSApiCounterDetailSet(it != null, key, it) }

        fun getCounterDetail(key: String, l: CounterGetListener) =
            call("counter/get", mapOf("key" to key)) { l.onSSApiCounterDetailGet(it != null, key, it) }

        fun getMeta(key: String, l: MetaGetListener) =
            call("meta/get", mapOf("key" to key)) { l.onSSApiPlayerGetMeta(it != null, it) }

        /**
         * getKey is not sent; it is only passed back to the listener to tag the answer.
         */
        fun getMetaByFacebookId(id: String, accToken: String, key: String, getKey: String, l: ConnectMetaListener) =
            call("meta/connect", mapOf("connect" to "facebook", "uid" to id, "token" to accToken, "key" to key)) { l.onSSApiPlayerGetMetaByConnectId(it != null, it, getKey) }

        fun getMetaByKakaoId(id: String, accToken: String, key: String, getKey: String, l: ConnectMetaListener) =
            call("meta/connect", mapOf("connect" to "kakao", "uid" to id, "token" to accToken, "key" to key)) { l.onSSApiPlayerGetMetaByConnectId(it != null, it, getKey) }

        fun setMeta(key: String, value: String, l: MetaSetListener) =
            call("meta/set", mapOf("key" to key, "value" to value)) { l.onSSApiPlayerSetMeta(it != null) }

        /**
         * As with the connect lookups, getKey only tags the listener call.
         */
        fun clearMeta(key: String, getKey: String, l: ClearMetaListener) =
            call("meta/clear", mapOf("key" to key)) { l.onSSApiPlayerClearMeta(it != null, getKey) }

        /** oper "add" adds value to the number kept under key; any other oper sets it. */
        fun setMetaExtension(key: String, value: String, tag: String, getKey: String, oper: String, l: MetaExtensionListener) =
            call("meta/extension", mapOf("key" to key, "value" to value, "tag" to tag, "oper" to oper)) { l.onSSApiPlayerSetMetaExtension(it != null, it, tag) }

        /**
         * Every value, price included, is sent as the string given.
         */
        fun sendPaymentToKakao(userId: String, clientId: String, platform: String, os: String, price: String, currency: String, countryIso: String, l: SendPaymentListener) =
            call("connect/kakao/payment", mapOf("uid" to userId, "clientId" to clientId, "platform" to platform, "os" to os,
                "price" to price, "currency" to currency, "countryIso" to countryIso)) { l.onSSApiConnectkakaoSendPayment(it != null) }

        companion object {
            /**
             * Preferences file shared by setApplication and savePlayer.
             */
            private const val PREFS = "sspatcher_player"
            /** The game server; a setting of this code (sysavan.server points it elsewhere). */
            const val BASE_URL = "https://api.game.example/game/"
            /**
             * Created once with the companion, so every getInstance returns this one object.
             */
            private val instance = PatcherSettingsProvider()

            @JvmStatic
            fun getInstance(): PatcherSettingsProvider = instance
        }
    }
}
