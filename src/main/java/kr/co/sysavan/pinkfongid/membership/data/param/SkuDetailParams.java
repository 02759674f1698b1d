/*
 * Carries the inputs for a product details lookup, in two fixed variants, Google and Amazon: a
 * list of skus and a callback that receives a Result over a list of SkuDetail. Each variant has a
 * Builder with chained setters. build() hands the builder to a private constructor that copies the
 * values and throws IllegalStateException when a required one is missing. Google needs both a sku
 * list and a type string; Amazon needs only the sku list.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail;

public abstract class SkuDetailParams extends Params {
    private SkuDetailParams() {}

    public static final class Google extends SkuDetailParams {
        private final Function1<Result<? extends List<? extends SkuDetail>>, Unit> callback;

        /**
         * The list is stored by reference, not copied, so changes a caller makes to it after
         * build() show up here; an empty list passes the null check.
         */
        private final List<String> skuList;
        private final String type;

        public static final class Builder extends Params.Builder<Builder> {
            private Function1<? super Result<? extends List<? extends SkuDetail>>, Unit> callback;

            private List<String> skuList;

            private String type;

            public final Builder setCallback(Function1<? super Result<? extends List<? extends SkuDetail>>, Unit> callback) {
                this.callback = callback;
                return this;
            }

            public final Builder setType(String type) {
                this.type = type;
                return this;
            }

            public final Builder setSkuList(List<String> skuList) {
                this.skuList = skuList;
                return this;
            }

            public final Function1<Result<? extends List<? extends SkuDetail>>, Unit> getCallback() {
                // Unchecked cast through raw Function1 narrows the ? super wildcard to the exact
                // field type; a function accepting a supertype of the Result accepts the Result,
                // so the cast holds.
                return (Function1<Result<? extends List<? extends SkuDetail>>, Unit>) (Function1) callback;
            }

            public final List<String> getSkuList() {
                return skuList;
            }

            public final String getType() {
                return type;
            }

            public Google build() {
                return new Google(this);
            }
        }

        private Google(Builder builder) {
            callback = builder.getCallback();

            List<String> skuList = builder.getSkuList();
            // Checked before type, so a builder missing both reports the sku list first; the
            // callback is not checked and may be null.
            if (skuList == null) {
                throw new IllegalStateException("must be has sku list");
            }
            this.skuList = skuList;

            String type = builder.getType();
            // Google only: build() also fails here when setType was never called, though any
            // non-null string, including an empty one, passes.
            if (type == null) {
                throw new IllegalStateException("must be has type");
            }
            this.type = type;
        }

        public Function1<Result<? extends List<? extends SkuDetail>>, Unit> getCallback() {
            return callback;
        }

        public final List<String> getSkuList() {
            return skuList;
        }

        public final String getType() {
            return type;
        }
    }

    public static final class Amazon extends SkuDetailParams {
        private final Function1<Result<? extends List<? extends SkuDetail>>, Unit> callback;

        private final List<String> skuList;

        public static final class Builder extends Params.Builder<Builder> {
            private Function1<? super Result<? extends List<? extends SkuDetail>>, Unit> callback;

            private List<String> skuList;

            public final Builder setCallback(Function1<? super Result<? extends List<? extends SkuDetail>>, Unit> callback) {
                this.callback = callback;
                return this;
            }

            public final Builder setSkuList(List<String> skuList) {
                this.skuList = skuList;
                return this;
            }

            public final Function1<Result<? extends List<? extends SkuDetail>>, Unit> getCallback() {
                return (Function1<Result<? extends List<? extends SkuDetail>>, Unit>) (Function1) callback;
            }

            public final List<String> getSkuList() {
                return skuList;
            }

            public Amazon build() {
                return new Amazon(this);
            }
        }

        private Amazon(Builder builder) {
            callback = builder.getCallback();

            List<String> skuList = builder.getSkuList();
            // Amazon has no type, so this is its only required value; as with Google, an empty
            // list is accepted.
            if (skuList == null) {
                throw new IllegalStateException("must be has sku list");
            }

            this.skuList = skuList;
        }
    }
}
