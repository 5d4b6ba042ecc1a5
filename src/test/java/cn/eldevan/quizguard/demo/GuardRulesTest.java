/*
 * Unit tests for the pure rules, run with no Robolectric runner: which overlay GuardPolicy.decide
 * picks, how Session clamps its interval, counts usage, expires and takes answers, how
 * QuestionBank validates, rotates and moves between subjects, and how long a LaunchTransition
 * lasts. Every call gets its clock values as plain arguments, so each result depends only on the
 * numbers written here. The bank test replaces the static bank, which the @After reset puts back.
 */
package cn.eldevan.quizguard.demo;

import static cn.eldevan.quizguard.demo.GuardPolicy.SELECTED;
import static cn.eldevan.quizguard.demo.GuardPolicy.STRICT;
import static cn.eldevan.quizguard.demo.GuardPolicy.TIMED_ALL;
import static cn.eldevan.quizguard.demo.GuardPolicy.decide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The rules the guard's jobs rest on: GuardPolicy, Session, QuestionBank, LaunchTransition. */
public class GuardRulesTest {
    /**
     * Tied to Session's own constant, so the expiry boundaries below follow it if it changes.
     */
    private static final long LIMIT = Session.SAFETY_LIMIT_MS;

    /**
     * QuestionBank holds its bank statically, so an install in one test would otherwise still be
     * in place for the next test in the same JVM.
     */
    @After public void builtInBank() { QuestionBank.reset(); }

    @Test public void policyShowsNothingWhenIdleOrExemptAQuizByModeAndTheStrictGate() {
        // decide(guarding, ready, exempt, quizDue, mode, selected, locked, gateEnabled, gatePassed)
        assertEquals("", decide(false, true, false, true, TIMED_ALL, false, false, true, false));
        // Not ready gives nothing, even with a quiz due.
        assertEquals("", decide(true, false, false, true, TIMED_ALL, false, false, true, false));
        // An exempt app shows nothing even in STRICT mode with a quiz due.
        assertEquals("", decide(true, true, true, true, STRICT, false, false, true, false));
        assertEquals("quiz", decide(true, true, false, true, TIMED_ALL, false, false, true, false));
        assertEquals("", decide(true, true, false, false, TIMED_ALL, false, false, true, false));
        // In SELECTED mode a due quiz is shown only when the app is selected (156) or locked
        // (157).
        assertEquals("", decide(true, true, false, true, SELECTED, false, false, true, false));
        assertEquals("quiz", decide(true, true, false, true, SELECTED, true, false, true, false));
        assertEquals("quiz", decide(true, true, false, true, SELECTED, false, true, true, false));
        // A due quiz still wins over the strict gate after the gate has been passed.
        assertEquals("quiz", decide(true, true, false, true, STRICT, true, false, true, true));
        // Strict mode with nothing due gates an app that is neither selected nor locked; the next
        // four cases lift the gate by passing it, by selection, by lock, or by turning the gate
        // off.
        assertEquals("gate", decide(true, true, false, false, STRICT, false, false, true, false));
        assertEquals("", decide(true, true, false, false, STRICT, false, false, true, true));
        assertEquals("", decide(true, true, false, false, STRICT, true, false, true, false));
        assertEquals("", decide(true, true, false, false, STRICT, false, true, true, false));
        assertEquals("", decide(true, true, false, false, STRICT, false, false, false, false));
    }

    @Test public void sessionClampsTheIntervalCountsOnlyOnFocusAndExpiresByEitherClockOrAReset() {
        Session session = new Session();
        // Arguments are the elapsed clock, the wall clock and the wanted interval; 5,000 is raised
        // to 10,000 and one hour is cut to 300,000, so the interval stays within 10–300 s.
        session.start(1_000, 50_000, 5_000);
        assertEquals(10_000, session.intervalMs);
        session.start(1_000, 50_000, 60 * 60_000);
        assertEquals(300_000, session.intervalMs);
        // Neither a 4 s tick without focus nor a negative tick with focus changes the remaining
        // 300,000.
        session.tick(4_000, false);
        session.tick(-4_000, true);
        assertEquals(300_000, session.remainingMs);
        // 400,000 is more than the 300,000 left, and the count stops at 0 rather than going
        // negative.
        session.tick(400_000, true);
        assertEquals(0, session.remainingMs);
        // Expiry needs either clock to reach start plus LIMIT; one millisecond short on both
        // clocks is still live.
        assertFalse(session.expired(1_000 + LIMIT - 1, 50_000 + LIMIT - 1));
        assertTrue(session.expired(1_000 + LIMIT, 50_000));
        assertTrue(session.expired(1_000, 50_000 + LIMIT));
        // An elapsed clock earlier than the start (999 < 1,000) reads as a reboot and also expires
        // the round.
        assertTrue(session.expired(999, 50_000));
    }

    @Test public void sessionTakesAnswersOnlyWhileDueAndTwoRightOnesRestoreTheInterval() {
        Session session = new Session();
        session.start(0, 0, 10_000);
        // An answer before the interval has run out is refused, even a right one.
        assertFalse(session.answer(session.currentQuestion().correctOption));
        session.tick(10_000, true);
        // Indexes -1 and options.length fall outside the options and are refused.
        assertFalse(session.answer(-1));
        assertFalse(session.answer(session.currentQuestion().options.length));
        assertTrue(session.answer(session.currentQuestion().correctOption));
        assertEquals(1, session.correct);
        assertTrue(session.due());
        // After the first right answer the quiz is still due; the second resets the count to 0 and
        // restores the full 10,000.
        assertTrue(session.answer(session.currentQuestion().correctOption));
        assertEquals(0, session.correct);
        assertEquals(10_000, session.remainingMs);
        assertFalse(session.due());
    }

    @Test public void bankRejectsABadBankKeepsTheOldOneRotatesAroundTheRightAnswerAndChangesSubject() {
        // Row layout: subject, prompt, the right option, the wrong options, then hint and
        // explanation as the last two fields.
        String[] a = {"语文", "p1", "对", "错一", "错二", "h", "e"};
        String[] b = {"语文", "p2", "right", "wrong", "h", "e"};
        String[] c = {"英语", "p3", "yes", "no", "maybe", "h", "e"};
        // Rejected banks: one row, a duplicated row, two rows from one subject, repeated option
        // text, a single option, and a blank prompt.
        String[][][] bad = {{a}, {a, a}, {a, b}, {a, {"英语", "p3", "x", "x", "h", "e"}},
                {a, {"英语", "p3", "x", "h", "e"}}, {a, {"英语", " ", "x", "y", "h", "e"}}};
        for (String[][] bank : bad) {
            try { QuestionBank.install(bank); fail(); } catch (IllegalArgumentException expected) { }
        }
        // Each failed install leaves the built-in bank of 24 in place.
        assertEquals(24, QuestionBank.size());

        QuestionBank.install(new String[][]{a, b, c});
        Map<String, String> right = Map.of("p1", "对", "p2", "right", "p3", "yes");
        Set<String> orders = new HashSet<>();
        // Nine indexes over three questions wrap round each one three times; each rendering must
        // still point correctOption at the right text.
        for (int index = 0; index < 9; index++) {
            QuestionBank.Question q = QuestionBank.at(index);
            assertEquals(right.get(q.prompt), q.options[q.correctOption]);
            orders.add(String.join(",", q.options));
        }
        // More than three distinct option orders proves the options are shuffled, not fixed.
        assertTrue(orders.size() > 3);
        // Indexes 0 and 1 share a subject, so the next subject after 0 is at 2; from 2 the next
        // index, 3, wraps back to the first subject.
        assertEquals(2, QuestionBank.nextDifferent(0));
        assertEquals(3, QuestionBank.nextDifferent(2));
    }

    @Test public void launchTransitionLastsFiveSeconds() {
        LaunchTransition transition = new LaunchTransition();
        transition.begin(1_000);
        // Begun at 1,000, the transition is active through 5,999 and over at 6,000: exactly 5,000
        // ms, end excluded.
        assertTrue(transition.active(5_999));
        assertFalse(transition.active(6_000));
        transition.begin(1_000);
        // clear ends the transition at once, even at its own start time.
        transition.clear();
        assertFalse(transition.active(1_000));
    }
}
