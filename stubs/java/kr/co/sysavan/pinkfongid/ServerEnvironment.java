package kr.co.sysavan.pinkfongid;

import android.content.Context;

/** Stand-in for the sign-in SDK's ServerEnvironment (the sign-in service is not rebuilt): test or production. */
public final class ServerEnvironment {
    final boolean test;

    private ServerEnvironment(boolean test) {
        this.test = test;
    }

    public static ServerEnvironment test(Context context) {
        return new ServerEnvironment(true);
    }

    public static ServerEnvironment production(Context context) {
        return new ServerEnvironment(false);
    }
}
