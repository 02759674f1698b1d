/*
 * Carries the inputs for a purchase whose callback receives a Result over a list of strings, in
 * three fixed variants: Google.Subs, Google.NonConsume and Amazon. The abstract getCallback and
 * getSku let callers read those two values from any variant without knowing which one it is. The
 * Google variants are built through a Builder that takes the Activity first and the callback and
 * sku through chained setters. build() then passes the builder to a private constructor that
 * copies the values and throws if sku is missing. Amazon takes both values in its public
 * constructor.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.app.Activity;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.InApp;
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public abstract class PurchaseParams extends Params {
    /**
     * Private, so only the classes nested in this file can extend PurchaseParams, which fixes the
     * set of variants.
     */
    private PurchaseParams() {}

    /**
     * Each variant returns its stored callback, which may be null because no constructor checks
     * it.
     */
    public abstract Function1<Result<? extends List<String>>, Unit> getCallback();

    /**
     * Never null for the Google variants, whose constructors reject a missing sku; Amazon stores
     * whatever it is given.
     */
    public abstract String getSku();

    public static abstract class Google extends PurchaseParams {
        private Google() {}

        public static final class Subs extends Google {
            private final String type = InApp.GoogleType.Subs.getValue();

            private final Activity activity;
            private final Function1<Result<? extends List<String>>, Unit> callback;

            private final String sku;
            private final OldReceipt.Google oldReceipt;

            private Subs(PurchaseParams.Google.Subs.Builder builder) {
                activity = builder.getActivity();
                callback = builder.getCallback();
                String sku = builder.getSku();
                // Throws IllegalStateException out of build() when setSku was never called or was
                // given null; an empty string passes, and the Activity, callback and old receipt
                // are not checked.
                if (sku == null) {
                    throw new IllegalStateException("must be has sku");
                }
                this.sku = sku;

                // Stays null unless setOldReceipt was called before build().
                oldReceipt = builder.getOldReceipt();
            }

            @Override
            public Function1<Result<? extends List<String>>, Unit> getCallback() {
                return this.callback;
            }

            @Override
            public String getSku() {
                return this.sku;
            }

            public final Activity getActivity() {
                return activity;
            }

            public final OldReceipt.Google getOldReceipt() {
                return oldReceipt;
            }

            public static final class Builder extends Params.Builder<Builder> {
                private final Activity activity;

                private Function1<? super Result<? extends List<String>>, Unit> callback;

                private String sku;

                private OldReceipt.Google oldReceipt;

                /**
                 * The Activity is required up front; the other values arrive through setters that
                 * return this, so a typical chain is new
                 * Builder(activity).setSku(sku).setCallback(cb).build().
                 */
                public Builder(Activity activity) {
                    this.activity = activity;
                }

                public final PurchaseParams.Google.Subs.Builder setCallback(Function1<? super Result<? extends List<String>>, Unit> callback) {
                    this.callback = callback;
                    return this;
                }

                public final PurchaseParams.Google.Subs.Builder setSku(String sku) {
                    this.sku = sku;
                    return this;
                }

                public final PurchaseParams.Google.Subs.Builder setOldReceipt(OldReceipt.Google oldReceipt) {
                    this.oldReceipt = oldReceipt;
                    return this;
                }

                public final Activity getActivity() {
                    return activity;
                }

                public final Function1<Result<? extends List<String>>, Unit> getCallback() {
                    // Unchecked cast through raw Function1 narrows the ? super wildcard to the
                    // exact type the Subs field declares; a function that accepts any supertype of
                    // Result<List<String>> can be called with one, so the cast holds.
                    return (Function1<Result<? extends List<String>>, Unit>) (Function1) callback;
                }

                public final String getSku() {
                    return sku;
                }

                public final OldReceipt.Google getOldReceipt() {
                    return oldReceipt;
                }

                public PurchaseParams.Google.Subs build() {
                    return new PurchaseParams.Google.Subs(this);
                }
            }
        }

        public interface GoogleInApp {
        }

        public static final class NonConsume extends Google implements GoogleInApp {
            private final String type = InApp.GoogleType.InApp.getValue();

            private final Activity activity;
            private final Function1<Result<? extends List<String>>, Unit> callback;

            private final String sku;

            private NonConsume(PurchaseParams.Google.NonConsume.Builder builder) {
                activity = builder.getActivity();
                callback = builder.getCallback();
                String sku = builder.getSku();
                // Same rule as Subs: a null sku makes build() throw IllegalStateException; this
                // variant has no old receipt.
                if (sku == null) {
                    throw new IllegalStateException("must be has sku");
                }
                this.sku = sku;
            }

            @Override
            public Function1<Result<? extends List<String>>, Unit> getCallback() {
                return callback;
            }

            @Override
            public String getSku() {
                return sku;
            }

            public final Activity getActivity() {
                return activity;
            }

            public static final class Builder extends Params.Builder<Builder> {
                private final Activity activity;

                private Function1<? super Result<? extends List<String>>, Unit> callback;

                private String sku;

                public Builder(Activity activity) {
                    this.activity = activity;
                }

                public final PurchaseParams.Google.NonConsume.Builder setCallback(Function1<? super Result<? extends List<String>>, Unit> callback) {
                    this.callback = callback;
                    return this;
                }

                public final PurchaseParams.Google.NonConsume.Builder setSku(String sku) {
                    this.sku = sku;
                    return this;
                }

                public final Activity getActivity() {
                    return activity;
                }

                public final Function1<Result<? extends List<String>>, Unit> getCallback() {
                    // Same unchecked wildcard-narrowing cast as in the Subs builder.
                    return (Function1<Result<? extends List<String>>, Unit>) (Function1) callback;
                }

                public final String getSku() {
                    return sku;
                }

                public PurchaseParams.Google.NonConsume build() {
                    return new PurchaseParams.Google.NonConsume(this);
                }
            }
        }
    }

    public static final class Amazon extends PurchaseParams {
        private final String sku;
        private final Function1<Result<? extends List<String>>, Unit> callback;

        /**
         * No builder and no null checks here: the callback is narrowed by the same unchecked cast
         * the Google builders use, and sku is stored as given.
         */
        public Amazon(String sku, Function1<? super Result<? extends List<String>>, Unit> callback) {
            this.sku = sku;
            this.callback = (Function1<Result<? extends List<String>>, Unit>) callback;
        }

        @Override
        public String getSku() {
            return sku;
        }

        @Override
        public Function1<Result<? extends List<String>>, Unit> getCallback() {
            return callback;
        }
    }
}
