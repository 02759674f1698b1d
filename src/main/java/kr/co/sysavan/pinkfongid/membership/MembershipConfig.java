/*
 * Holds the server and market choices an app makes for membership, built through Builder and
 * checked in the private constructor. build hands the builder to that constructor, which rejects a
 * missing server or market. It derives a Membership server from the chosen server's test flag,
 * timeout and retry count, and copies timeout and retry into static fields that
 * Companion.getTimeout reads. Server and Market have private constructors, so their only
 * subclasses are the nested ones. The timeout and retry statics are shared, so each successfully
 * built config overwrites them and the last one built wins.
 */
package kr.co.sysavan.pinkfongid.membership;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MembershipConfig {
    public static final Companion Companion = new Companion();
    /**
     * Shared by every config: it stays at 10000 until a config is built, then holds the timeout of
     * the most recently built config's server.
     */
    private static long timeout = 10000L;
    /**
     * Shared in the same way as timeout; it starts at 1 and is replaced on each successful build.
     */
    private static int retry = 1;
    /**
     * The builder's server; MembershipManager.startProductActivity accepts only Tv or Interactive
     * here and throws for any other Server.
     */
    private final Server server;
    private final Server.Membership membershipServer;
    private final Market market;
    /**
     * Copied from the builder's own flag, which is separate from server.isTest();
     * MembershipManager sends this value as a screen extra.
     */
    private final boolean test;

    private MembershipConfig(Builder builder) {
        Server builderServer = builder.getServer();
        // Both checks run before the statics change, so a rejected builder leaves the shared
        // timeout and retry as they were.
        if (builderServer == null) {
            throw new IllegalArgumentException();
        }
        server = builderServer;
        // The membership server always follows the chosen server's mode, timeout and retry count.
        membershipServer = new Server.Membership(server.isTest(), server.getTimeout(), server.getRetry());
        Market builderMarket = builder.getMarket();
        if (builderMarket == null) {
            throw new IllegalArgumentException();
        }
        market = builderMarket;
        timeout = server.getTimeout();
        retry = server.getRetry();
        test = builder.isTest();
    }

    public final Server.Membership getMembershipServer() {
        return membershipServer;
    }

    public final Server getServer() {
        return server;
    }

    public final boolean isTest() {
        return test;
    }

    /**
     * Static access point shaped like a Kotlin companion object; getTimeout reports the shared
     * static, not any one config's server.
     */
    public static final class Companion {
        private Companion() {
        }

        public final long getTimeout() {
            return timeout;
        }

        public final Builder createBuilder() {
            return new Builder();
        }

        /**
         * Returns the id that MembershipManager stores during initialization, the app's package
         * name; it is null before initialize has run.
         */
        public final String getApplicationId() {
            return MembershipManager.applicationId;
        }
    }

    /**
     * Common shape of a backend endpoint: test flag, base URL, timeout and retry count. The
     * private constructor limits subclasses to the three nested classes.
     */
    public abstract static class Server {
        private Server() {
        }

        public abstract boolean isTest();

        public abstract String getUrl();

        public abstract long getTimeout();

        public abstract int getRetry();

        public static final class Tv extends Server {
            private boolean isTest;
            private long timeout;
            private int retry;
            private String url;

            @Override
            public boolean isTest() {
                return isTest;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public long getTimeout() {
                return timeout;
            }

            @Override
            public int getRetry() {
                return retry;
            }

            /**
             * Equality compares the test flag, timeout and retry but not url; Interactive and
             * Membership do the same, and there the url follows from the test flag anyway.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Tv)) {
                    return false;
                }
                Tv other = (Tv) o;
                if (isTest() != other.isTest()) {
                    return false;
                }
                if (getTimeout() != other.getTimeout()) {
                    return false;
                }
                return getRetry() == other.getRetry();
            }

            /**
             * Combines the three compared fields so that equal servers hash alike; for isTest
             * true, timeout 10000 and retry 1 the result is (1*31 + 10000)*31 + 1 = 310962.
             */
            @Override
            public int hashCode() {
                int result = isTest() ? 1 : 0;
                return (result * 31 + Long.hashCode(getTimeout())) * 31 + getRetry();
            }

            @Override
            public String toString() {
                return "Pinkfongtv(isTest=" + isTest() + ", timeout=" + getTimeout() + ", retry=" + getRetry() + ")";
            }

            protected Tv() {
            }
        }

        public static final class Interactive extends Server {
            private final boolean isTest;
            private final long timeout;
            private final int retry;
            private final String url;

            /**
             * The base URL is fixed at construction from the test flag, which picks the test or
             * the live interactive host.
             */
            public Interactive(boolean isTest, long timeout, int retry) {
                this.isTest = isTest;
                this.timeout = timeout;
                this.retry = retry;
                url = isTest() ? "https://interactive-test.service.example" : "https://interactive.service.example";
            }

            // Fills in the default timeout and retry count for the arguments flagged in mask.
            public Interactive(boolean isTest, long timeout, int retry, int mask, DefaultConstructorMarker marker) {
                // For example, mask 6 sets bits 2 and 4 and gives Interactive(isTest, 10000, 1)
                // whatever timeout and retry were passed; mask 0 keeps both arguments.
                this(isTest, (mask & 2) != 0 ? 10000L : timeout, (mask & 4) != 0 ? 1 : retry);
            }

            @Override
            public boolean isTest() {
                return isTest;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public long getTimeout() {
                return timeout;
            }

            @Override
            public int getRetry() {
                return retry;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Interactive)) {
                    return false;
                }
                Interactive other = (Interactive) o;
                if (isTest() != other.isTest()) {
                    return false;
                }
                if (getTimeout() != other.getTimeout()) {
                    return false;
                }
                return getRetry() == other.getRetry();
            }

            @Override
            public int hashCode() {
                int result = isTest() ? 1 : 0;
                return (result * 31 + Long.hashCode(getTimeout())) * 31 + getRetry();
            }

            @Override
            public String toString() {
                return "Interactive(isTest=" + isTest() + ", timeout=" + getTimeout() + ", retry=" + getRetry() + ")";
            }
        }

        /**
         * Built by MembershipConfig's constructor from the chosen server, so it shares that
         * server's test flag, timeout and retry while pointing at the membership host.
         */
        public static final class Membership extends Server {
            private final boolean isTest;
            private final long timeout;
            private final int retry;
            private final String url;

            public Membership(boolean isTest, long timeout, int retry) {
                this.isTest = isTest;
                this.timeout = timeout;
                this.retry = retry;
                url = isTest() ? "https://membership-test.service.example" : "https://membership.service.example";
            }

            @Override
            public boolean isTest() {
                return isTest;
            }

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public long getTimeout() {
                return timeout;
            }

            @Override
            public int getRetry() {
                return retry;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Membership)) {
                    return false;
                }
                Membership other = (Membership) o;
                if (isTest() != other.isTest()) {
                    return false;
                }
                if (getTimeout() != other.getTimeout()) {
                    return false;
                }
                return getRetry() == other.getRetry();
            }

            @Override
            public int hashCode() {
                int result = isTest() ? 1 : 0;
                return (result * 31 + Long.hashCode(getTimeout())) * 31 + getRetry();
            }

            @Override
            public String toString() {
                return "Membership(isTest=" + isTest() + ", timeout=" + getTimeout() + ", retry=" + getRetry() + ")";
            }
        }
    }

    /**
     * Market choice carried by the config; the private constructor leaves DefaultMarket as the
     * only subclass, used through its single INSTANCE.
     */
    public abstract static class Market {
        private Market() {
        }

        public static final class DefaultMarket extends Market {
            public static final DefaultMarket INSTANCE = new DefaultMarket();

            private DefaultMarket() {
            }
        }
    }

    /**
     * Collects settings before build. The setters return the builder for chaining, and build
     * throws IllegalArgumentException if server or market was never set.
     */
    public static final class Builder {
        private Server server;
        private Market market;
        private boolean test;

        public final Builder setMarket(Market market) {
            this.market = market;
            return this;
        }

        public final Builder setServer(Server server) {
            this.server = server;
            return this;
        }

        public final Server getServer() {
            return server;
        }

        public final Market getMarket() {
            return market;
        }

        public final boolean isTest() {
            return test;
        }

        public final MembershipConfig build() {
            return new MembershipConfig(this);
        }
    }
}
