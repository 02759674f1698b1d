package kr.co.sysavan.pinkfongid;

/** Stand-in for the sign-in SDK's PinkfongIdCallback (the sign-in service is not rebuilt). */
public interface PinkfongIdCallback {
    void execute(SdkResult result);
}
