package kr.co.sysavan.pinkfongid.membership.ui.interactive;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Initializer for the lazy hidden fragment in ProductActivity. The lazy calls it once and keeps
 * the HiddenInteractiveFragment it returns.
 */
final class ProductActivityFragmentFactory extends Lambda implements Function0 {

    public static final ProductActivityFragmentFactory INSTANCE =
            new ProductActivityFragmentFactory();

    ProductActivityFragmentFactory() {
        super(0);
    }

    public final HiddenInteractiveFragment createFragment() {
        return HiddenInteractiveFragment.FACTORY.create();
    }

    @Override
    public Object invoke() {
        return this.createFragment();
    }
}
