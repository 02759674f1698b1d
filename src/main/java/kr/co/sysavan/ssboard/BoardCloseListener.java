package kr.co.sysavan.ssboard;

/** Hears that the board was closed. */
public interface BoardCloseListener {
    void onClose();
}
