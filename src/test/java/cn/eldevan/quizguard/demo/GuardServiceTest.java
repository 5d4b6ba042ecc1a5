/*
 * Drives GuardService as Android would: Driver.connect creates and connects it, begin starts a
 * round from the settings saved in Store, foreground feeds it window-state events, and idling the
 * main looper runs its timed work. The overlay is read back as the newest view in the shadow
 * WindowManager, and Driver taps it by its visible text. Each test clears the static
 * GuardService.live so no connected service lingers into the next one.
 */
package cn.eldevan.quizguard.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The guard's jobs, through GuardService connected as Android connects it. */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);
    private GuardService service;

    /**
     * Connecting the service sets this static, so it has to be cleared after each test.
     */
    @After public void disconnect() { GuardService.live = null; }

    /** Connects the service, then starts a round as the app's 开启守护 does. */
    private void begin(int mode, int seconds, String... apps) throws Exception {
        // The PIN is set so the overlay's parent unlock has something to check against.
        store.setPin(Driver.PIN);
        store.configure(new HashSet<>(Arrays.asList(apps)), mode);
        store.duration(seconds);
        service = Driver.connect();
        // The length is read back from Store so the 10–300 s clamp Store applies reaches the
        // round; 10 s becomes 10,000 ms.
        service.begin(store.duration() * 1000L);
    }

    private void foreground(String pkg) {
        // The same event type Android sends when a new app comes to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    /**
     * The service's timed work runs only as the looper is idled through simulated time.
     */
    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }
    private long remaining() { return service.state().remainingMs; }

    /** The overlay the service added to the WindowManager, or null. */
    private View overlay() {
        // When the overlay is removed the list empties, so null here means no overlay is showing.
        ShadowWindowManagerImpl windows = Shadow.extract((WindowManagerImpl) service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** Answers the current question with its right option, or with the next one if wrong. */
    private QuestionBank.Question answer(boolean right) {
        QuestionBank.Question q = service.state().currentQuestion();
        // A wrong answer is the next option, wrapping round; with four options and the right one
        // at 3, option 0 is tapped.
        int option = right ? q.correctOption : (q.correctOption + 1) % q.options.length;
        // Option buttons read letter, three spaces, option text, so option 2 is "C   " followed by
        // its text.
        Driver.click(overlay(), (char) ('A' + option) + "   " + q.options[option]);
        return q;
    }

    private void due() throws Exception {
        // Mode 0 with no chosen apps and a 10 s round; 10.5 s in a counted app runs the interval
        // out and brings up the quiz.
        begin(0, 10);
        foreground("com.example.game");
        idle(10_500);
    }

    @Test public void usageCountsOnlyWhileTheScreenIsOnAndUnlockedAndTheAppIsNotExempt() throws Exception {
        begin(0, 60);
        foreground("com.example.game");
        idle(5_000);
        long counted = remaining();
        // Five seconds in the game should take at least 5,000 off the 60,000.
        assertTrue(counted <= 55_000);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen off, then the keyguard locked, then system UI in front: three stretches of 3
        // s, none of which may count.
        shadowOf(power).setIsInteractive(false);
        idle(3_000);
        shadowOf(power).setIsInteractive(true);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        idle(3_000);
        shadowOf(keyguard).setKeyguardLocked(false);
        foreground("com.android.systemui");
        idle(3_000);
        assertEquals(counted, remaining());

        // The 1 s window poll sees the game again.
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        // An active application window rooted in the game's package is what the poll must find,
        // with no new event sent.
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setActive(true);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.example.game");
        shadowOf(window).setRoot(root);
        shadowOf(service).setWindows(Collections.singletonList(window));
        idle(3_000);
        assertTrue(remaining() < counted);
    }

    @Test public void quizCoversTheAppWhenTimeIsUpAndTwoRightAnswersFromTwoSubjectsLiftIt() throws Exception {
        due();
        assertNotNull(Driver.text(overlay(), "换个脑筋，继续探索"));
        // A wrong answer keeps the overlay up and shows the question's hint.
        QuestionBank.Question first = answer(false);
        assertNotNull(Driver.text(overlay(), "再想一想：" + first.hint));
        answer(true);
        assertNotNull(Driver.text(overlay(), "已答对 1 / 2"));
        // After one right answer the next question comes from another subject.
        assertNotEquals(first.category, service.state().currentQuestion().category);
        QuestionBank.Question second = answer(true);
        // The second right answer removes the overlay, restores the full 10,000 and toasts the
        // explanation.
        assertNull(overlay());
        assertEquals(10_000, remaining());
        assertEquals("答对了！" + second.explanation, ShadowToast.getTextOfLatestToast());
    }

    @Test public void strictModeGatesOtherAppsAndLaunchesAChosenOneWithAFiveSecondTransition() throws Exception {
        Driver.install("com.example.zoo", "动物园", Intent.CATEGORY_LAUNCHER);
        // Mode 2 with only the zoo app allowed; starting the round alone shows nothing.
        begin(2, 60, "com.example.zoo");
        assertNull(overlay());
        foreground("com.example.other");
        // The gate on another app offers the allowed app by label; tapping it launches that
        // package.
        Driver.click(overlay(), "打开 动物园");
        assertEquals("com.example.zoo", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(overlay());
        // No event for the zoo app is sent, so the last foreground app is still the other one; the
        // gate stays away for the 5 s transition and comes back once it is over.
        idle(4_900);
        assertNull(overlay());
        idle(200);
        assertNotNull(Driver.text(overlay(), "儿童使用入口"));
    }

    @Test public void parentUnlockOnTheOverlayLocksEveryFifthFailureForThirtySecondsAndEndsTheRound() throws Exception {
        due();
        Driver.click(overlay(), "家长解除");
        // Five wrong PINs trigger the 30 s lock.
        for (int i = 0; i < 5; i++) Driver.keypad(overlay(), "000000", "验证并结束");
        assertNotNull(Driver.text(overlay(), "尝试较多，请 30 秒后再试。"));
        // Even the right PIN is refused while locked, so the round stays active.
        Driver.keypad(overlay(), Driver.PIN, "验证并结束");
        assertTrue(service.state().active);
        idle(30_000);
        // After the 30 s lock the right PIN ends the stored round and removes the overlay.
        Driver.keypad(overlay(), Driver.PIN, "验证并结束");
        assertFalse(store.load().active);
        assertNull(overlay());
    }

    @Test public void phoneButtonOpensTheDialerAndRemovesTheOverlay() throws Exception {
        due();
        // With activity checking on, an intent no activity can take fails to start, so the overlay
        // shows its fallback text instead.
        shadowOf(app).checkActivities(true);
        Driver.click(overlay(), "电话联系");
        assertNotNull(Driver.text(overlay(), "请使用系统紧急呼叫入口"));
        shadowOf(app).checkActivities(false);
        Driver.click(overlay(), "电话联系");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer opens with an empty number, and the overlay goes.
        assertEquals("tel:", dial.getDataString());
        assertNull(overlay());
        // A second of the dialer in front does not bring the overlay back.
        foreground("com.android.dialer");
        idle(1_000);
        assertNull(overlay());
    }

    @Test public void roundEndsAfterTenMinutesOnInterruptOrErrorAndDisconnectSavesIt() throws Exception {
        begin(0, 300);
        // Ten minutes and 250 ms pass the round's safety limit, so the round ends with no app in
        // front.
        idle(10 * 60_000 + 250);
        assertFalse(store.load().active);
        service.begin(300_000);
        service.onInterrupt();
        assertFalse(store.load().active);
        // Nulling the service's private field makes its timed work fail when the quiz falls due;
        // the round must end, not stay on, and the field is put back before the next case.
        for (String broken : new String[]{"exempt", "wm"}) {
            service.begin(10_000);
            foreground("com.example.game");
            Field field = GuardService.class.getDeclaredField(broken);
            field.setAccessible(true);
            Object kept = field.get(service);
            field.set(service, null);
            idle(10_500);
            assertFalse(store.load().active);
            field.set(service, kept);
        }
        service.begin(300_000);
        idle(1_500);
        // Destroying the service saves the running round with its remaining time and clears live.
        service.onDestroy();
        assertTrue(store.load().active);
        assertEquals(remaining(), store.load().remainingMs);
        assertNull(GuardService.live);
    }
}
