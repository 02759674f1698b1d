/*
 * Carries the inputs for a consume request: a sku and a callback that receives a Result of
 * ConsumeResult. The private constructor leaves the nested Google as the only subclass. Its
 * Builder takes the sku up front and the callback through a chained setter. build() then passes
 * the builder to Google's private constructor, which copies both values without null checks.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public abstract class ConsumeParams extends Params {
    private ConsumeParams() {}

    public static final class Google extends ConsumeParams {
        private final Function1<Result<? extends ConsumeResult>, Unit> callback;

        private final String sku;

        public static final class Builder extends Params.Builder<Builder> {
            private Function1<? super Result<? extends ConsumeResult>, Unit> callback;
            private final String sku;

            public Builder(final String sku) {
                this.sku = sku;
            }

            public final Builder setCallback(Function1<? super Result<? extends ConsumeResult>, Unit> callback) {
                this.callback = callback;
                return this;
            }

            public final Function1<Result<? extends ConsumeResult>, Unit> getCallback() {
                // Unchecked cast through raw Function1 narrows the ? super wildcard to the exact
                // field type; it holds because a function accepting a supertype of the Result can
                // also accept the Result.
                return (Function1<Result<? extends ConsumeResult>, Unit>) (Function1) callback;
            }

            public final String getSku() {
                return sku;
            }

            public Google build() {
                return new Google(this);
            }
        }

        private Google(Builder builder) {
            callback = builder.getCallback();

            sku = builder.getSku();
        }

        public Function1<Result<? extends ConsumeResult>, Unit> getCallback() {
            return callback;
        }

        public final String getSku() {
            return sku;
        }
    }
}
