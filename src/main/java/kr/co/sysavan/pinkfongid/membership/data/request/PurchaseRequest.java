/*
 * Describes a purchase to start, split by store. An Amazon request carries only a SKU. A Google
 * request needs an Activity and a SKU and comes as either Subs, which can also carry an old
 * receipt, or NcItem. Each store's Companion builds a request from a Product: the Amazon one reads
 * the SKU from the product's InApp, and the Google one chooses Subs or NcItem from the product's
 * concrete class and, for Interactive products, its type string. Both factories can return null,
 * so callers must check the result before using it.
 */
package kr.co.sysavan.pinkfongid.membership.data.request;

import kotlin.NoWhenBranchMatchedException;

import android.app.Activity;

import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.data.InApp;
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt;
import kr.co.sysavan.pinkfongid.membership.data.Product;

public abstract class PurchaseRequest implements Request {

    private PurchaseRequest() {

    }

    public static final class Amazon extends PurchaseRequest {

        /**
         * Single shared factory instance, reached as Amazon.Companion.createFromProduct(...).
         */
        public static final Companion Companion = new Companion();

        private final String sku;

        public Amazon(String sku) {
            Objects.requireNonNull(sku, "sku");
            this.sku = sku;
        }

        public final String getSku() {
            return this.sku;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Amazon)) return false;

            Amazon that = (Amazon) o;

            if (!Objects.equals(this.sku, that.sku)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return this.sku.hashCode();
        }

        @Override
        public String toString() {
            return "Amazon(sku=" + this.sku + ")";
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * Returns null when the product has no InApp or the InApp has no SKU; otherwise it
             * wraps that SKU. The product itself must be non-null, because getInApp is called on
             * it directly.
             */
            public final PurchaseRequest createFromProduct(Product product) {
                InApp inApp = product.getInApp();
                String sku = inApp == null ? null : inApp.getSku();
                if (sku == null) {
                    return null;
                }

                return new Amazon(sku);
            }
        }
    }

    /**
     * Abstract, and with a private constructor, so Subs and NcItem are the only Google requests.
     * Both expose the Activity and SKU through the getters declared here.
     */
    public static abstract class Google extends PurchaseRequest {

        public static final Companion Companion = new Companion();

        private Google() {
        }

        public abstract Activity getActivity();

        public abstract String getSku();


        public static final class Subs extends Google {

            private final Activity activity;
            private final String sku;
            /**
             * This is the only field that is not null-checked, and equals, hashCode and toString
             * each handle it being null.
             */
            private final OldReceipt.Google oldReceipt;
            /**
             * The Companion sets this to the value of InApp.GoogleType.Subs. Direct constructor
             * callers may pass any non-null string.
             */
            private final String type;

            public Subs(Activity activity, String sku, OldReceipt.Google oldReceipt, String type) {
                Objects.requireNonNull(activity, "activity");
                Objects.requireNonNull(sku, "sku");
                Objects.requireNonNull(type, "type");
                this.activity = activity;
                this.sku = sku;
                this.oldReceipt = oldReceipt;
                this.type = type;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public String getSku() {
                return sku;
            }

            public final OldReceipt.Google getOldReceipt() {
                return oldReceipt;
            }

            public String getType() {
                return type;
            }

            /**
             * Compares activity, SKU, old receipt and type. Because the instanceof check is on
             * Subs, a Subs never equals an NcItem, even with the same activity and SKU.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Subs)) return false;

                Subs that = (Subs) o;

                if (!Objects.equals(this.getActivity(), that.getActivity())) return false;
                if (!Objects.equals(this.getSku(), that.getSku())) return false;
                if (!Objects.equals(this.oldReceipt, that.oldReceipt)) return false;
                if (!Objects.equals(this.getType(), that.getType())) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = this.getActivity().hashCode();
                result = result * 31 + this.getSku().hashCode();
                // A null old receipt contributes 0 to the hash, matching equals, where two null
                // receipts compare equal.
                result = result * 31 + (this.oldReceipt == null ? 0 : this.oldReceipt.hashCode());
                result = result * 31 + this.getType().hashCode();
                return result;
            }

            @Override
            public String toString() {
                return "Subs(activity=" + this.getActivity() + ", sku=" + this.getSku() + ", oldReceipt=" + this.oldReceipt + ", type=" + this.getType() + ")";
            }
        }

        /**
         * Google request for a single item. Unlike Subs it has no old receipt, and the Companion
         * fills type with the value of InApp.GoogleType.InApp.
         */
        public static final class NcItem extends Google {

            private final Activity activity;
            private final String sku;
            private final String type;

            public NcItem(Activity activity, String sku, String type) {
                Objects.requireNonNull(activity, "activity");
                Objects.requireNonNull(sku, "sku");
                Objects.requireNonNull(type, "type");
                this.activity = activity;
                this.sku = sku;
                this.type = type;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public String getSku() {
                return sku;
            }

            public String getType() {
                return type;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof NcItem)) return false;

                NcItem that = (NcItem) o;

                if (!Objects.equals(this.getActivity(), that.getActivity())) return false;
                if (!Objects.equals(this.getSku(), that.getSku())) return false;
                if (!Objects.equals(this.getType(), that.getType())) return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = this.getActivity().hashCode();
                result = result * 31 + this.getSku().hashCode();
                result = result * 31 + this.getType().hashCode();
                return result;
            }

            @Override
            public String toString() {
                return "NcItem(activity=" + this.getActivity() + ", sku=" + this.getSku() + ", type=" + this.getType() + ")";
            }
        }

        public static final class Companion {

            private Companion() {
            }

            /**
             * Returns null before reading the type if the product has no InApp. Otherwise the type
             * string decides the result. The TotalSubs value gives a Subs with an old receipt
             * built from the same InApp. The NcItem value gives an NcItem. Any other type leaves
             * purchaseRequest null, and that null is returned.
             */
            private final PurchaseRequest createFromInteractive(Activity activity, Product.Interactive interactive) {
                PurchaseRequest purchaseRequest = null;
                InApp inApp = interactive.getInApp();
                if (inApp == null) {
                    return null;
                }


                String type = interactive.getType();
                if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                    purchaseRequest = new Subs(activity, inApp.getSku(), OldReceipt.Google.Companion.fromInApp(interactive.getInApp()), InApp.GoogleType.Subs.getValue());
                } else if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                    purchaseRequest = new NcItem(activity, inApp.getSku(), InApp.GoogleType.InApp.getValue());
                }

                return purchaseRequest;
            }


            /**
             * Ptv products are always treated as subscriptions. When an InApp is present the
             * result is a Subs carrying an old receipt built from it; otherwise it is null.
             */
            private final PurchaseRequest createFromPtv(Activity activity, Product.Ptv ptv) {
                InApp inApp = ptv.getInApp();
                if (inApp == null) {
                    return null;
                }

                OldReceipt.Google oldReceipt = OldReceipt.Google.Companion.fromInApp(ptv.getInApp());
                return new Subs(activity, inApp.getSku(), oldReceipt, InApp.GoogleType.Subs.getValue());
            }

            /**
             * Entry point for Google requests, and both arguments must be non-null. Interactive
             * and Ptv products go to their own builders. Any other Product subclass throws
             * NoWhenBranchMatchedException, so a new Product kind fails here until it is given a
             * branch.
             */
            public final PurchaseRequest createPurchaseRequest(Activity activity, Product product) {
                Objects.requireNonNull(activity, "activity");
                Objects.requireNonNull(product, "product");

                if (product instanceof Product.Interactive) {
                    return createFromInteractive(activity, (Product.Interactive) product);
                } else if (product instanceof Product.Ptv) {
                    return createFromPtv(activity, (Product.Ptv) product);
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            }
        }
    }
}
