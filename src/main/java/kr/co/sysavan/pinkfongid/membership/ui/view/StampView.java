/*
 * Shows an optional badge icon for a product card. setProduct picks a binder by the ProductState
 * subtype. The binder maps the product's subscription and upgrade flags to a drawable id, or to
 * null for no badge. showIcon then either hides the view or rounds two of its corners and shows
 * the image. Unrecognised product kinds return early, leaving the icon and visibility unchanged,
 * and in test mode show a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.MembershipResources;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.ui.ProductState;

public final class StampView extends ShapeableImageView {
    public StampView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public <T extends Product> void setProduct(ProductState<T> bundle) {
        if (bundle instanceof ProductState.InteractiveItem) {
            new InteractiveStampBinder().bindIcon((ProductState.InteractiveItem) bundle);
        } else if (bundle instanceof ProductState.PtvItem) {
            new PtvStampBinder().bindIcon((ProductState.PtvItem) bundle);
        }
    }

    /**
     * A null id sets GONE, so the badge takes no layout space. Otherwise the current shape model
     * is rebuilt with only the top-left and bottom-right corners changed, so the other two corners
     * keep their settings. The radius comes from a dimension resource in pixels.
     */
    private void showIcon(Integer drawableRes) {
        int visibility = View.VISIBLE;
        if (drawableRes == null) {
            visibility = View.GONE;
        } else {
            ShapeAppearanceModel.Builder builder = getShapeAppearanceModel().toBuilder();
            setShapeAppearanceModel(builder
                    .setTopLeftCorner(CornerFamily.ROUNDED, ViewExtensionsKt.getDimensionPx(this, MembershipResources.Dimen.cornerRadius))
                    .setBottomRightCorner(CornerFamily.ROUNDED, ViewExtensionsKt.getDimensionPx(this, MembershipResources.Dimen.cornerRadius))
                    .build());
            setImageResource(drawableRes);
        }
        setVisibility(visibility);
    }

    private final class InteractiveStampBinder {
        private Integer getNcIconRes(ProductState.InteractiveItem bundle) {
            Product.Interactive product = bundle.getProduct();
            // When logged out, the plain subscription flag decides; when logged in, only a bound
            // subscription counts as owned.
            boolean owned = !bundle.isLoggedIn() ? product.isSubscribed() : product.isBoundSubscribedNcItem();
            return owned ? MembershipResources.Drawable.iconNcOwned : null;
        }

        /**
         * Checked in order: an other-store subscription beats a pending upgrade, and a pending
         * upgrade beats an own subscription; e.g. subscribed and ready to upgrade gives the
         * upgrade icon.
         */
        private Integer getTotalSubsIconRes(ProductState.InteractiveItem bundle) {
            Product.Interactive product = bundle.getProduct();
            if (product.isSubscribedFromOtherStores()) {
                return MembershipResources.Drawable.iconSubscribed;
            } else if (product.isReadyForDownUpGrade() || product.isReadyForDownUpGradeFromOtherStore()) {
                return MembershipResources.Drawable.iconUpgrade;
            } else if (product.isSubscribed()) {
                return MembershipResources.Drawable.iconSubscribed;
            } else {
                return null;
            }
        }

        void bindIcon(ProductState.InteractiveItem bundle) {
            String type = bundle.getProduct().getType();
            Integer drawableRes;
            if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                drawableRes = getNcIconRes(bundle);
            } else if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                drawableRes = getTotalSubsIconRes(bundle);
            } else {
                if (MembershipManager.instance.isTest()) {
                    ViewExtensionsKt.showToast(getContext(), "Stamp. 잘못된 Type " + bundle.getProduct().getType());
                }
                return;
            }
            showIcon(drawableRes);
        }
    }

    private final class PtvStampBinder {
        private Integer getPtvIconRes(ProductState.PtvItem bundle) {
            Product.Ptv ptv = bundle.getProduct();
            // When logged out, only the subscription flag matters and the upgrade flags are
            // ignored, so no upgrade badge can appear.
            if (!bundle.isLoggedIn()) {
                if (!ptv.isSubscribed()) {
                    return null;
                }
                return MembershipResources.Drawable.iconSubscribed;
            } else if (ptv.isReadyForDownUpGrade() || ptv.isReadyForDownUpGradeFromOtherStore()) {
                return MembershipResources.Drawable.iconUpgrade;
            } else if (ptv.isSubscribedFromOtherStores() || ptv.isSubscribed()) {
                return MembershipResources.Drawable.iconSubscribed;
            } else {
                return null;
            }
        }

        private Integer getPtvSubsIconRes(ProductState.PtvItem bundle) {
            Product.Ptv ptv = bundle.getProduct();
            // Login state is not consulted for Ptv subscriptions; the upgrade check comes before
            // the subscription check.
            if (ptv.isReadyForDownUpGrade() || ptv.isReadyForDownUpGradeFromOtherStore()) {
                return MembershipResources.Drawable.iconUpgrade;
            } else if (ptv.isSubscribedFromOtherStores() || ptv.isSubscribed()) {
                return MembershipResources.Drawable.iconSubscribed;
            } else {
                return null;
            }
        }

        void bindIcon(ProductState.PtvItem bundle) {
            Integer drawableRes;
            if (bundle.getProduct().isTotalSubs()) {
                drawableRes = getPtvIconRes(bundle);
            } else if (bundle.getProduct().isPtvSubs()) {
                drawableRes = getPtvSubsIconRes(bundle);
            } else {
                // The test toast shows the subscription flag rather than a type string, because
                // Ptv products are classified by boolean flags here.
                if (MembershipManager.instance.isTest()) {
                    ViewExtensionsKt.showToast(getContext(), "Stamp. 잘못된 Type " + bundle.getProduct().isSubscribed());
                }
                return;
            }
            showIcon(drawableRes);
        }
    }
}
