package kr.co.sysavan.pinkfongid;

/** Stand-in for the sign-in SDK's GeoIpResult (the sign-in service is not rebuilt): the region a lookup found. */
public final class GeoIpResult {
    public final String region;
    public final boolean success;

    GeoIpResult(String region, boolean success) {
        this.region = region;
        this.success = success;
    }
}
