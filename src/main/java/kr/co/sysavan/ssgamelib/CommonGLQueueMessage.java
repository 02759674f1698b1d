package kr.co.sysavan.ssgamelib;

/**
 * Queues work onto the game's GL thread. Every proxy posts its native callbacks through one.
 */
public interface CommonGLQueueMessage {
    void run(Runnable runnable);
}
