package kr.co.sysavan.pinkfongid;

/** Stand-in for the sign-in SDK's GeoIpCallback (the sign-in service is not rebuilt). */
public interface GeoIpCallback {
    void onResult(GeoIpResult result);
}
