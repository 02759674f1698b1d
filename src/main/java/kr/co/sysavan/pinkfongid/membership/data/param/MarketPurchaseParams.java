/*
 * Carries the inputs for a store purchase whose callback receives a Result of IAPReceipts, in
 * three fixed variants: Google.Subs, Google.NonConsume and Amazon. Private constructors on
 * MarketPurchaseParams and Google limit the subclasses to those nested here. Each Google variant
 * has its own Builder, which takes the Activity up front and the callback and sku through chained
 * setters. build() hands the builder to a private constructor that copies the values and rejects a
 * missing sku. Amazon instead takes sku and callback in its public constructor and defines value
 * equality over them.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.app.Activity;

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.InApp;
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public abstract class MarketPurchaseParams extends Params {
    private MarketPurchaseParams() {}

    public static abstract class Google extends MarketPurchaseParams {
        private Google() {}

        public static final class Subs extends Google {
            /**
             * Set by the field initializer from the Subs constant of InApp.GoogleType before the
             * constructor body runs, so every Subs carries the same type and no builder can change
             * it.
             */
            private final String type = InApp.GoogleType.Subs.getValue();

            private final Activity activity;
            private final Function1<Result<? extends IAPReceipts>, Unit> callback;

            private final String sku;
            /**
             * Not final, unlike the other fields, yet only the constructor assigns it; it stays
             * null when setOldReceipt was never called on the builder.
             */
            private OldReceipt.Google oldReceipt;

            public static final class Builder extends Params.Builder<Builder> {
                private final Activity activity;

                private Function1<? super Result<? extends IAPReceipts>, Unit> callback;

                private String sku;

                private OldReceipt.Google oldReceipt;

                private String type;

                /**
                 * The Activity is fixed here and never null-checked; sku, callback and old receipt
                 * come later through setters, in any order, each returning this so calls can
                 * chain.
                 */
                public Builder(Activity activity) {
                    this.activity = activity;
                }

                public final Builder setCallback(Function1<? super Result<? extends IAPReceipts>, Unit> callback) {
                    this.callback = callback;
                    return this;
                }

                public final Builder setSku(String sku) {
                    this.sku = sku;
                    return this;
                }

                public final Builder setOldReceipt(OldReceipt.Google oldReceipt) {
                    this.oldReceipt = oldReceipt;
                    return this;
                }

                public final Activity getActivity() {
                    return activity;
                }

                public final Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                    // Unchecked cast through raw Function1 narrows the stored ? super wildcard to
                    // the exact type Subs declares; it holds because a function accepting any
                    // supertype of Result<IAPReceipts> can be called with one.
                    return (Function1<Result<? extends IAPReceipts>, Unit>) (Function1) callback;
                }

                public final String getSku() {
                    return sku;
                }

                public final OldReceipt.Google getOldReceipt() {
                    return oldReceipt;
                }

                public Subs build() {
                    return new Subs(this);
                }
            }

            private Subs(Builder builder) {
                activity = builder.getActivity();
                callback = builder.getCallback();
                String sku = builder.getSku();
                // A null sku makes build() throw IllegalStateException, so setSku must be called
                // before build(); an empty string passes, and the Activity and callback get no
                // such check.
                if (sku == null) {
                    throw new IllegalStateException("must be has sku");
                }
                this.sku = sku;

                oldReceipt = builder.getOldReceipt();
            }

            public final Activity getActivity() {
                return activity;
            }

            public String getType() {
                return type;
            }

            public final OldReceipt.Google getOldReceipt() {
                return oldReceipt;
            }

            public Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                return this.callback;
            }

            public String getSku() {
                return this.sku;
            }
        }

        /**
         * Marker with no members; NonConsume implements it, so instanceof checks can single it out
         * among the Google variants.
         */
        public interface GoogleInApp {
        }

        public static final class NonConsume extends Google implements GoogleInApp {
            /**
             * Fixed from the InApp constant of InApp.GoogleType rather than Subs, which is what
             * sets this variant's type apart.
             */
            private final String type = InApp.GoogleType.InApp.getValue();

            private final Activity activity;
            private final Function1<Result<? extends IAPReceipts>, Unit> callback;

            private final String sku;

            public static final class Builder extends Params.Builder<Builder> {
                private final Activity activity;

                private Function1<? super Result<? extends IAPReceipts>, Unit> callback;

                private String sku;

                public Builder(Activity activity) {
                    this.activity = activity;
                }

                public final Builder setCallback(Function1<? super Result<? extends IAPReceipts>, Unit> callback) {
                    this.callback = callback;
                    return this;
                }

                public final Builder setSku(String sku) {
                    this.sku = sku;
                    return this;
                }

                public final Activity getActivity() {
                    return activity;
                }

                public final Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                    return (Function1<Result<? extends IAPReceipts>, Unit>) (Function1) callback;
                }

                public final String getSku() {
                    return sku;
                }

                public NonConsume build() {
                    return new NonConsume(this);
                }
            }

            /**
             * Same rules as Subs: a null sku throws IllegalStateException out of build(), while
             * callback and Activity are taken as given; this variant has no old receipt.
             */
            private NonConsume(Builder builder) {
                activity = builder.getActivity();
                callback = builder.getCallback();
                String sku = builder.getSku();
                if (sku == null) {
                    throw new IllegalStateException("must be has sku");
                }
                this.sku = sku;
            }

            public final Activity getActivity() {
                return this.activity;
            }

            public String getType() {
                return type;
            }

            public Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
                return this.callback;
            }

            public String getSku() {
                return this.sku;
            }
        }
    }

    public static final class Amazon extends MarketPurchaseParams {
        private final String sku;
        private final Function1<Result<? extends IAPReceipts>, Unit> callback;

        /**
         * No builder and no null checks here; the wildcard callback is cast to the exact field
         * type, which holds because a function accepting a supertype of the Result accepts the
         * Result itself.
         */
        public Amazon(String sku, Function1<? super Result<? extends IAPReceipts>, Unit> callback) {
            this.sku = sku;
            this.callback = (Function1<Result<? extends IAPReceipts>, Unit>) callback;
        }

        public String getSku() {
            return sku;
        }

        public Function1<Result<? extends IAPReceipts>, Unit> getCallback() {
            return callback;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Amazon)) return false;

            Amazon amazon = (Amazon) o;

            // Two Amazon params are equal when their skus are equal and their callbacks are both
            // null or equal by the callback's own equals.
            if (!getSku().equals(amazon.getSku())) return false;
            return getCallback() != null ? getCallback().equals(amazon.getCallback()) : amazon.getCallback() == null;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields equals compares, so equal objects hash alike: for a sku
            // hash of 5 and a null callback the result is 31 * 5 + 0 = 155.
            int result = getSku().hashCode();
            result = 31 * result + (getCallback() != null ? getCallback().hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Amazon(" +
                    "sku=" + getSku() +
                    ", callback=" + getCallback() +
                    ')';
        }
    }
}
