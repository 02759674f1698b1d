package kr.co.sysavan.pinkfongid.membership.common;

/**
 * Request codes of the login screens the product screen opens.
 */
public enum RequestCode {
    Login(8301),
    LoginAndPurchase(8302);

    private final int code;

    RequestCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
