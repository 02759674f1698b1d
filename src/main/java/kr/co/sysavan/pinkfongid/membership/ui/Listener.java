package kr.co.sysavan.pinkfongid.membership.ui;

/**
 * Implemented by the product activity: the hidden area's event opens the hidden screen.
 */
public interface Listener {
    void onEvent();
}
