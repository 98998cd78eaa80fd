/*
 * Control contract for encoder threads: start, restart, stop and release encoding, plus the Thread
 * methods start, interrupt and isAlive.
 */
package screen;

public interface StreamWorker {
    /**
     * 触发开始编码
     */
    void startEncoding();
    /**
     * 触发重编码
     */
    void scheduleRestart();
    /**
     * 触发结束编码
     */
    void requestStop();
    /**
     * 释放编码器
     */
    void releaseCodec();
    /**
     * 中止线程
     */
    void interrupt();
    /**
     * 获取线程状态
     */
    boolean isAlive();
    /**
     * 启动线程
     */
    void start();
}
