/*
 * Tracks one quiz round: a countdown that drains only while the target is on stage, a question
 * pointer, and a ten-minute cap measured on both the elapsed and the wall clock. Store persists
 * every field.
 */
package cn.eldevan.quizguard.demo;

/** Durable pure state for one bounded quiz session. */
public final class Session {
    public static final long SAFETY_LIMIT_MS = 10 * 60 * 1000L;

    public boolean active;
    public long remainingMs;
    public long intervalMs = 30_000L;
    public long endElapsed;
    public long endWall;
    public int correct;
    public int question;

    public void start(long nowElapsed, long nowWall, long configuredInterval) {
        active = true;
        // Clamps the interval to 10 s–5 min: 5,000 becomes 10,000 and 600,000 becomes 300,000.
        intervalMs = Math.max(10_000L, Math.min(5 * 60_000L, configuredInterval));
        remainingMs = intervalMs;
        endElapsed = nowElapsed + SAFETY_LIMIT_MS;
        endWall = nowWall + SAFETY_LIMIT_MS;
        correct = 0;
        // The starting question is nowElapsed modulo the bank size.
        question = (int) Math.floorMod(nowElapsed, (long) QuestionBank.size());
    }

    public boolean expired(long nowElapsed, long nowWall) {
        // An elapsed time before the start point (endElapsed minus the limit) also ends the round.
        return active && (nowElapsed >= endElapsed
            || nowWall >= endWall
            || nowElapsed < endElapsed - SAFETY_LIMIT_MS);
    }

    public void tick(long elapsedForegroundMs, boolean targetOnStage) {
        if (active && targetOnStage && remainingMs > 0) {
            // Negative deltas count as zero, and the result stops at zero.
            remainingMs = Math.max(0, remainingMs - Math.max(0, elapsedForegroundMs));
        }
    }

    public boolean due() { return active && remainingMs <= 0; }

    public QuestionBank.Question currentQuestion() { return QuestionBank.at(question); }

    public boolean answer(int selectedOption) {
        if (!due()) return false;
        // A wrong answer returns false and leaves the question and the correct count unchanged.
        if (selectedOption < 0 || selectedOption >= currentQuestion().options.length
            || selectedOption != currentQuestion().correctOption) {
            return false;
        }
        correct++;
        question = QuestionBank.nextDifferent(question);
        if (correct >= 2) {
            // Every second correct answer restores the full interval.
            correct = 0;
            remainingMs = intervalMs;
        }
        return true;
    }

    public void stop() {
        active = false;
        correct = 0;
    }
}
