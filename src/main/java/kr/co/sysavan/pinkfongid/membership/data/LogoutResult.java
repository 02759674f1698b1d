package kr.co.sysavan.pinkfongid.membership.data;

/**
 * How a logout ended; the code is what the logout callbacks receive.
 */
public enum LogoutResult {
    Ok(0),
    Failure(1),
    Cancel(2);

    private final int code;

    LogoutResult(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
