/*
 * Carries the inputs for a restore whose callback receives a Result of IAPReceipts, in two fixed
 * variants, Google and Amazon, each built through its own Builder. Each builder collects a
 * callback and one boolean through chained setters. build() hands the builder to a private
 * constructor that copies both values with no null check, so a missing callback yields null.
 * Google's flag is isFullRestore and Amazon's is isReset, both false unless set.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public abstract class RestoreParams extends Params {
    /**
     * Private, so Google and Amazon, nested here, are the only subclasses.
     */
    private RestoreParams() {}

    public static final class Google extends RestoreParams {
        private final Function1<Result<? extends IAPReceipts>, Unit> callback;

        private final boolean isFullRestore;

        public static final class Builder extends Params.Builder<Builder> {
            private Function1<? super Result<? extends IAPReceipts>, Unit> callback;

            /**
             * Starts false unless setFullRestore is called; build() copies whatever value the
             * builder holds.
             */
            private boolean isFullRestore = false;

            public final Builder setFullRestore(boolean isFullRestore) {
                this.isFullRestore = isFullRestore;
                return this;
            }

            public final Builder setCallback(Function1<? super Result<? extends IAPReceipts>, Unit> callback) {
                this.callback = callback;
                return this;
            }

            public final Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                // Unchecked cast through raw Function1 narrows the stored ? super wildcard to the
                // exact field type; it holds because a function accepting a supertype of the
                // Result can be called with the Result.
                return (Function1<Result<? extends IAPReceipts>, Unit>) (Function1) callback;
            }

            public final boolean isFullRestore() {
                return isFullRestore;
            }

            public Google build() {
                return new Google(this);
            }
        }

        private Google(Builder builder) {
            callback = builder.getCallback();

            // Copies the boolean the builder holds at build() time, so setFullRestore must come
            // before build(); later calls on the builder do not reach this object.
            isFullRestore = builder.isFullRestore();
        }

        public Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
            return callback;
        }

        public final boolean isFullRestore() {
            return isFullRestore;
        }
    }

    public static final class Amazon extends RestoreParams {
        private final Function1<Result<? extends IAPReceipts>, Unit> callback;

        private final boolean isReset;

        public static final class Builder extends Params.Builder<Builder> {
            private Function1<? super Result<? extends IAPReceipts>, Unit> callback;

            /**
             * Defaults to false, and build() copies whatever value it holds at that moment.
             */
            private boolean isReset = false;

            public final Builder setCallback(Function1<? super Result<? extends IAPReceipts>, Unit> callback) {
                this.callback = callback;
                return this;
            }

            public final Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                return (Function1<Result<? extends IAPReceipts>, Unit>) (Function1) callback;
            }

            public final Builder setReset(boolean isReset) {
                this.isReset = isReset;
                return this;
            }

            public final boolean isReset() {
                return isReset;
            }

            public Amazon build() {
                return new Amazon(this);
            }
        }

        private Amazon(Builder builder) {
            callback = builder.getCallback();

            isReset = builder.isReset();
        }
    }
}
