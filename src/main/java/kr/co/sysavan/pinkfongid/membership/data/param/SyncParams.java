/*
 * Carries the single callback for a sync, which receives a Result over a list of strings. Builder
 * collects it through setCallback, and build() passes the builder to the private constructor,
 * which copies the callback without a null check, so a builder never given one yields null.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.Result;

public final class SyncParams extends Params {
    private final Function1<Result<? extends List<String>>, Unit> callback;

    public static final class Builder extends Params.Builder<Builder> {
        private Function1<? super Result<? extends List<String>>, Unit> callback;

        public final Builder setCallback(Function1<? super Result<? extends List<String>>, Unit> callback) {
            this.callback = callback;
            return this;
        }

        public final Function1<Result<? extends List<String>>, Unit> getCallback() {
            // Unchecked cast narrows the ? super wildcard to the exact field type the constructor
            // copies.
            return (Function1<Result<? extends List<String>>, Unit>) (Function1) callback;
        }

        public SyncParams build() {
            return new SyncParams(this);
        }
    }

    private SyncParams(Builder builder) {
        this.callback = builder.getCallback();
    }

    public final Function1<Result<? extends List<String>>, Unit> getCallback() {
        return callback;
    }
}
