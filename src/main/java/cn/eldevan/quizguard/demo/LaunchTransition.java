/*
 * Five-second window on the elapsed clock that GuardService passes to GuardPolicy after launching
 * an allowed app.
 */
package cn.eldevan.quizguard.demo;

/** 启动允许的应用后 5 秒的过渡窗口；再次开始会覆盖之前的窗口。 */
public final class LaunchTransition {
    private long until;

    public void begin(long now) { until = now + 5_000; }
    public boolean active(long now) { return now < until; }
    public void clear() { until = 0; }
}
