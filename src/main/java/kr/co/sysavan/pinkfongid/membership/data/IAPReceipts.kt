package kr.co.sysavan.pinkfongid.membership.data

import java.math.BigInteger
import java.security.MessageDigest

// SHA-512 hex digest of all receipt tokens joined together
internal fun List<IAPReceipt>.hashReceipts(): String {
    val joined = map { it.token }.filterNotNull().joinToString(separator = "")
    val md = MessageDigest.getInstance("SHA-512").apply {
        reset()
        update(joined.toByteArray())
    }
    // Padding to 128 hex digits keeps leading zero bytes of the 64-byte digest.
    return String.format("%0128x", BigInteger(1, md.digest()))
}
