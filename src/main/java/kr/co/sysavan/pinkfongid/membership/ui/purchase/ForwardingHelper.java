/*
 * Wraps another ProductLoadingObserver and passes each observe call straight to it, adding no
 * behaviour of its own.
 */
package kr.co.sysavan.pinkfongid.membership.ui.purchase;

import androidx.annotation.NonNull;

import java.util.Objects;


public final class ForwardingHelper implements ProductLoadingObserver {
    private final ProductLoadingObserver helper;

    /**
     * The wrapped observer must be non-null; requireNonNull throws with the message helper.
     */
    public ForwardingHelper(@NonNull ProductLoadingObserver helper) {
        Objects.requireNonNull(helper, "helper");
        this.helper = helper;
    }

    @Override
    public void observeState() {
        helper.observeState();
    }

    @Override
    public void observeMessage() {
        helper.observeMessage();
    }

    @Override
    public void observeProductChoice() {
        helper.observeProductChoice();
    }

    @Override
    public void observeMessageRes() {
        helper.observeMessageRes();
    }

    @Override
    public void observeResult() {
        helper.observeResult();
    }

    @Override
    public void observeEvent() {
        helper.observeEvent();
    }

    @Override
    public void observeLoginPrompt() {
        helper.observeLoginPrompt();
    }
}
