package kr.co.sysavan.pinkfongid;

/** Stand-in for the sign-in SDK's SdkResultCallback (the sign-in service is not rebuilt). */
public interface SdkResultCallback {
    void onResult(SdkResult result);
}
