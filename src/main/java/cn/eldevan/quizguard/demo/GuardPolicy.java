/*
 * Decides without state whether to show a quiz, a gate or nothing; a due quiz always takes
 * precedence over the gate.
 */
package cn.eldevan.quizguard.demo;

/** Pure gate decision: returns "quiz", "gate" or an empty string. */
public final class GuardPolicy {
    public static final int TIMED_ALL = 0;
    public static final int SELECTED = 1;
    public static final int STRICT = 2;

    public static String decide(boolean guarding, boolean ready, boolean exempt,
            boolean quizDue, int mode, boolean selected, boolean locked,
            boolean gateEnabled, boolean gatePassed) {
        if (!guarding || !ready || exempt) return "";
        // In SELECTED mode a due quiz applies only to selected or locked targets; other modes
        // apply it everywhere.
        if (quizDue && (mode != SELECTED || selected || locked)) return "quiz";
        if (mode == STRICT && !gatePassed && gateEnabled && !selected && !locked) return "gate";
        return "";
    }
}
