/*
 * Stores typed properties in PropertyStore, with optional encryption. With encryptMode off, each
 * type goes straight to PropertyStore's matching typed getter or setter. With it on, every type is
 * converted to a string and sent through setString/getString: the key is replaced by a seeded
 * digest with whitespace removed and the value is encrypted with the seed. Reads convert back and
 * return the default on failure. Mode and seed are shared state, so values written in one mode or
 * under one seed are not found in another.
 */
package kr.co.sysavan

import android.app.Application

import kr.co.sysavan.common.AppInitializer
import kr.co.sysavan.common.PropertyStore
import kr.co.sysavan.sspatcher.PropertyCrypto

object SSGameProperty {
    private var encryptMode: Boolean = false
    /**
     * Used both to digest keys and to encrypt values.
     */
    private var defaultSeed = "PLACEHOLDER_SEED"

    @JvmStatic
    fun dump() {
        PropertyStore.dump()
    }

    @JvmStatic
    fun getBool(key: String, defaultValue: Boolean): Boolean {
        var value = defaultValue
        if (encryptMode) {
            try {
                // toBoolean gives true only for "true" in any case, so a stored "TRUE" reads as
                // true and any other text as false, not as the default.
                value = getString(key, value.toString()).toBoolean()
            } catch (e2: Exception) {
            }

            return value
        }
        value = PropertyStore.getBool(key, defaultValue)
        return value
    }

    @JvmStatic
    fun getDouble(key: String, defaultValue: Double): Double {
        var value = defaultValue
        if (encryptMode) {
            try {
                value = java.lang.Double.parseDouble(getString(key, value.toString()))
            } catch (e: Exception) {
            }

            return value
        }
        // Without encryption doubles are kept as floats, so setDouble(0.1) reads back as
        // 0.10000000149011612.
        value = PropertyStore.getFloat(key, defaultValue.toFloat()).toDouble()
        return value
    }

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int {
        var value = defaultValue
        if (encryptMode) {
            try {
                // A non-integer stored string throws here and the default is returned.
                value = getString(key, value.toString()).toInt()
            } catch (e: Exception) {
            }

            return value
        }
        value = PropertyStore.getInt(key, defaultValue)
        return value
    }

    // In encrypt mode both the key and the stored value are transformed with the seed
    @JvmStatic
    fun getString(key: String, defaultValue: String): String {
        var value = defaultValue
        if (encryptMode) {
            try {
                // Must match the key transform in setString exactly, or saved values cannot be
                // found.
                val newKey = PropertyCrypto.KeyDigester.digest(defaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", "")
                // A missing entry yields the encrypted default, which decrypts back to
                // defaultValue; any failure also returns defaultValue.
                value = crypto.decrypt(defaultSeed, PropertyStore.getString(newKey, crypto.encrypt(defaultSeed, value)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return value
        }
        value = PropertyStore.getString(key, defaultValue)
        return value
    }

    @JvmStatic
    fun setApplication(app: Application) {
        AppInitializer.init(app)
    }

    @JvmStatic
    fun setBool(key: String, value: Boolean) {
        if (encryptMode) {
            // Encrypted booleans are stored as the strings "true" or "false".
            setString(key, value.toString())
        } else {
            PropertyStore.setBool(key, value)
        }
    }

    @JvmStatic
    fun setDouble(key: String, value: Double) {
        if (encryptMode) {
            setString(key, value.toString())
        } else {
            PropertyStore.setFloat(key, value.toFloat())
        }
    }

    @JvmStatic
    fun setEncryptMode(mode: Boolean) {
        encryptMode = mode
    }

    // The seed is cut to at most 16 characters
    @JvmStatic
    fun setEncryptSeed(s: String) {
        // Affects only later calls, because entries written under the old seed have differently
        // digested keys.
        defaultSeed = s
        if (defaultSeed.length > 16) {
            defaultSeed = defaultSeed.substring(0, 16)
        }
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        if (encryptMode) {
            setString(key, value.toString())
        } else {
            PropertyStore.setInt(key, value)
        }
    }

    @JvmStatic
    fun setString(key: String, value: String) {
        if (encryptMode) {
            try {
                PropertyStore.setString(PropertyCrypto.KeyDigester.digest(defaultSeed, key).replace("\n", "").replace("\r", "").replace(" ", ""), crypto.encrypt(defaultSeed, value))
                return
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure is only logged, and no plain-text write is made instead.
                return
            }

        }
        PropertyStore.setString(key, value)
    }

    /**
     * Built when the object is initialised, so every encrypted read and write uses this one
     * instance.
     */
    private val crypto = PropertyCrypto()
}
