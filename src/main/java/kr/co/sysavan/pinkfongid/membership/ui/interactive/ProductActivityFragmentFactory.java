/*
 * Supplies ProductActivity's lazily created hidden fragment: passed to LazyKt.lazy as a Function0,
 * its invoke delegates to createFragment, which calls HiddenInteractiveFragment.Factory.create().
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive;

import kotlin.jvm.functions.Function0;

final class ProductActivityFragmentFactory implements Function0<HiddenInteractiveFragment> {

    public static final ProductActivityFragmentFactory INSTANCE =
            new ProductActivityFragmentFactory();

    ProductActivityFragmentFactory() {
    }

    public final HiddenInteractiveFragment createFragment() {
        return HiddenInteractiveFragment.Factory.create();
    }

    @Override
    public HiddenInteractiveFragment invoke() {
        return this.createFragment();
    }
}
