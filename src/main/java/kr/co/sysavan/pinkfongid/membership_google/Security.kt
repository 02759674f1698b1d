/*
 * Verifies signed purchase data against its signature, using SHA1withRSA and the key held in
 * GoogleMembership.base64PublicKey.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks a purchase's signature against the app's public key. */
object Security {
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        val key = GoogleMembership.base64PublicKey
        // With no key, data or signature there is nothing to check, so the purchase counts as
        // unverified.
        if (key.isNullOrEmpty() || signedData.isEmpty() || signature.isEmpty()) return false
        return try {
            // The key text is Base64 of an X.509 public key; one that fails to decode or parse
            // throws into the catch.
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                // Kotlin's toByteArray encodes the data as UTF-8.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            // Any decoding or crypto exception returns false instead of propagating.
            false
        }
    }
}
