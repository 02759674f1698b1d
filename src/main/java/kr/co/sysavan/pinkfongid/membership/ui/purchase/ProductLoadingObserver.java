package kr.co.sysavan.pinkfongid.membership.ui.purchase;

/**
 * Binds the product screen to the view model's streams, one method a stream.
 */
public interface ProductLoadingObserver {
    void observeState();

    void observeMessage();

    void observeProductChoice();

    void observeMessageRes();

    void observeResult();

    void observeEvent();

    void observeLoginPrompt();
}
