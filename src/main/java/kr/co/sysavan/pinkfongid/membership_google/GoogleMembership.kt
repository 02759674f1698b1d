package kr.co.sysavan.pinkfongid.membership_google

/** Google Play settings of the membership library. */
class GoogleMembership {
    companion object {
        /** The app's Base64 RSA public key from Play, which Security checks purchases with. */
        var base64PublicKey: String? = null
    }
}
