/*
 * Keeps a full-screen overlay over the foreground app while a session is active: a quiz page, a
 * child launcher page or a parent PIN page. A 250 ms ticker on the main looper calls tick, which
 * adds usage time to Session, polls windows once a second and calls evaluate. Accessibility events
 * also update the foreground package and call evaluate. GuardPolicy.decide picks the page from the
 * shared state. onServiceConnected must run first, because it creates store, session and wm, which
 * the other methods use. Errors in the ticker or in adding the overlay end the session rather than
 * leave the device blocked.
 */
package cn.eldevan.quizguard.demo;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

// 无障碍服务：跟踪前台应用，到时显示答题页或拦截覆盖层。
public final class GuardService extends AccessibilityService {
    /**
     * Set on connect and cleared in onDestroy only if it still points at this instance, so an
     * older instance being destroyed cannot clear a newer one.
     */
    static GuardService live;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Store store;
    private Session session;
    private Set<String> allowed = new HashSet<>();
    /**
     * Mode from the store: 0 is quiz-on-timeout for all apps, 2 is enhanced blocking, and any
     * other value is blocking of specified apps, as labelled in begin.
     */
    private int policy;
    private Set<String> exempt = new HashSet<>();
    private final LaunchTransition launchTransition = new LaunchTransition();
    private View overlay;
    private WindowManager wm;
    /**
     * An empty string means unknown; evaluate passes !foreground.isEmpty() to GuardPolicy.
     */
    private String foreground = "";
    /**
     * Last page chosen by GuardPolicy, or empty while no overlay is shown; "quiz" draws the quiz
     * page, and any other non-empty value draws the child launcher page.
     */
    private String mode = "";
    private long lastTick;
    private long lastSave;
    private long lastWindowScan;
    /**
     * Elapsed-realtime instant before which unlock rejects every PIN without checking it.
     */
    private long retryAfter;
    private TextView notice;
    private boolean parentPage;
    /**
     * Explanation of the last correct answer, shown on the next quiz page; cleared when a new
     * round falls due.
     */
    private String lastFeedback = "";
    private int pinFailures;

    /**
     * Reloads the saved session so an active round continues after reconnecting; removing the
     * ticker before posting it keeps a single ticker chain running if connect happens twice.
     */
    @Override protected void onServiceConnected() {
        live = this;
        store = new Store(this);
        QuestionSync.load(this);
        session = store.load();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        allowed = store.allowed();
        policy = store.mode();
        exempt = Apps.exemptions(this);
        lastTick = SystemClock.elapsedRealtime();
        store.log("无障碍服务连接" + (session.active ? "；恢复本轮状态" : ""));
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Rereads the allowed apps, policy and exemptions so settings changed since connect take
     * effect. Until a real window is seen, foreground is set to this app's own package. The
     * session is saved before the first evaluate.
     */
    void begin(long intervalMs) {
        allowed = store.allowed();
        policy = store.mode();
        exempt = Apps.exemptions(this);
        launchTransition.clear();
        lastFeedback = "";
        session.start(SystemClock.elapsedRealtime(), System.currentTimeMillis(), intervalMs);
        foreground = getPackageName();
        parentPage = false;
        lastTick = SystemClock.elapsedRealtime();
        store.save(session);
        // The local mode hides the field of the same name and only labels the log line.
        String mode = policy == 0
                ? "所有应用到时答题"
                : policy == 2
                        ? "增强拦截" : "指定应用拦截";
        store.log("开始：" + mode + "，每轮 " + intervalMs / 1000 + " 秒；10 分钟自动解除");
        evaluate();
    }

    void end(String reason) {
        // Returns without action if onServiceConnected has not yet created the session.
        if (session == null) return;
        session.stop();
        launchTransition.clear();
        store.save(session);
        hideOverlay();
        store.log("结束：" + reason);
    }

    Session state() { return session; }

    /**
     * During a lockout it returns false without checking the PIN or counting a failure. For
     * example, the 5th wrong PIN starts a 30 s lockout, the 6th to 9th are counted normally, and
     * the 10th locks again. Success resets the count and ends the session.
     */
    boolean unlock(String pin) {
        long now = SystemClock.elapsedRealtime();
        if (now < retryAfter) return false;
        if (store.checkPin(pin)) {
            pinFailures = 0;
            end("家长密码验证成功");
            return true;
        }
        pinFailures++;
        // 每累计失败 5 次，暂停输入 30 秒。
        if (pinFailures % 5 == 0) retryAfter = now + 30_000;
        store.log("家长验证失败（不记录输入）");
        return false;
    }

    String pinError() {
        // Called just after a failed unlock, so it also shows the lockout message right after the
        // failure that set retryAfter.
        return SystemClock.elapsedRealtime() < retryAfter
                ? "尝试较多，请 30 秒后再试。" : "密码不正确，请重试。";
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are ignored unless a session is active. Window enumeration is preferred, and the
        // event's package is used only as a fallback.
        if (session == null || !session.active) return;
        String pkg = readWindowPackage();
        // 读不到窗口时，退回使用窗口状态事件的包名；覆盖层自身的事件忽略。
        if (pkg.isEmpty() && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            String eventPackage = event.getPackageName().toString();
            if (overlay != null && eventPackage.equals(getPackageName())) {
                pkg = "";
            } else {
                pkg = eventPackage;
            }
        }
        observeForeground(pkg);
        evaluate();
    }

    /**
     * Only application windows are considered. While the overlay is shown, the first application
     * window with a package is taken even if it is neither active nor focused. Each root is
     * recycled after reading.
     */
    private String readWindowPackage() {
        try {
            // Read the package of the active or focused application window.
            for (AccessibilityWindowInfo window : getWindows()) {
                if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                if (overlay != null || window.isActive() || window.isFocused()) {
                    AccessibilityNodeInfo root = window.getRoot();
                    String pkg = "";
                    if (root != null) {
                        CharSequence raw = root.getPackageName();
                        if (raw != null) pkg = raw.toString();
                        root.recycle();
                    }
                    if (!pkg.isEmpty()) return pkg;
                }
            }
        } catch (RuntimeException ignored) {
            // 枚举窗口失败时视为前台未知。
        }
        return "";
    }

    private void observeForeground(String pkg) {
        // An empty package never overwrites the last known foreground, and a log line is written
        // only on a change.
        if (pkg.isEmpty() || pkg.equals(foreground)) return;
        foreground = pkg;
        store.log("前台 " + pkg);
    }

    private boolean unlockedScreen() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager lock = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the screen is interactive and the keyguard is not locked.
        return power.isInteractive() && !lock.isKeyguardLocked();
    }

    private void tick() {
        if (session == null) return;
        // lastTick advances even when inactive. The delta is clamped to at least 0 and, at 185,
        // capped at 1000 ms per tick, so a stalled 5 s gap adds only 1 s.
        long now = SystemClock.elapsedRealtime(), delta = Math.max(0, now - lastTick);
        lastTick = now;
        if (!session.active) return;
        // Expiry is checked against both clocks before any polling or time accounting.
        if (session.expired(now, System.currentTimeMillis())) {
            end("达到 Demo 10 分钟安全上限或设备重启"); return;
        }
        if (now - lastWindowScan >= 1_000) {
            // 每秒轮询一次前台窗口，补充无障碍事件。
            observeForeground(readWindowPackage());
            lastWindowScan = now;
        }
        boolean wasDue = session.due();
        // Time counts toward the round only while the screen is unlocked and the foreground app is
        // not exempt.
        boolean focus = unlockedScreen() && !exempt.contains(foreground);
        session.tick(Math.min(delta, 1_000), focus);
        // Comparing due before and after the tick detects the transition once: feedback is
        // cleared, the session is saved at once, and one log line is written.
        if (!wasDue && session.due()) {
            lastFeedback = "";
            store.save(session);
            store.log("时间到，等待答对 2 题");
        }
        if (now - lastSave >= 1_000) { store.save(session); lastSave = now; }
        evaluate();
    }

    /**
     * An empty decision hides the overlay. The overlay is redrawn only when none is shown or the
     * decision changed. While the parent page is up, mode still updates, so returning from that
     * page draws the new page.
     */
    private void evaluate() {
        if (session == null) { hideOverlay(); return; }
        String next = GuardPolicy.decide(session.active, unlockedScreen(),
                exempt.contains(foreground), session.due(), policy,
                allowed.contains(foreground), foreground.equals(getPackageName()),
                !foreground.isEmpty(), launchTransition.active(SystemClock.elapsedRealtime()));
        if (next.isEmpty()) { hideOverlay(); return; }
        if (overlay == null || !next.equals(mode)) {
            // 家长验证页正在显示时不重绘，避免打断密码输入。
            boolean preserve = overlay != null && parentPage;
            mode = next;
            if (!preserve) {
                parentPage = false;
                renderOverlay();
            }
        }
    }

    private void hideOverlay() {
        // Removal errors are ignored. Resetting mode and parentPage makes the next evaluate draw a
        // fresh page.
        if (overlay != null) try { wm.removeViewImmediate(overlay); } catch (RuntimeException ignored) {}
        overlay = null;
        mode = "";
        parentPage = false;
    }

    /**
     * Builds one of three pages from parentPage and mode, replacing any existing view. overlay is
     * set only after addView succeeds; if addView throws, failOpen ends the session.
     */
    private void renderOverlay() {
        if (overlay != null) try { wm.removeViewImmediate(overlay); } catch (RuntimeException ignored) {}
        overlay = null;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Ui.BG); scroll.setFitsSystemWindows(true);
        LinearLayout root = Ui.column(this); scroll.addView(root);
        if (parentPage) {
            Ui.space(root, 12);
            Ui.center(root, "家长验证", 30);
            Ui.center(root, "输入密码，结束本轮守护", 16);
            Ui.image(root, R.drawable.parent_lock, 140);
            notice = Ui.center(root, "", 14); notice.setTextColor(Ui.MUTED);
            // On success unlock ends the session, which hides the overlay; otherwise the lockout
            // or wrong-PIN message is shown.
            Ui.keypad(root, pin -> { if (!unlock(pin)) notice.setText(pinError()); });
            Ui.secondary(root, mode.equals("quiz") ? "返回答题" : "返回儿童入口",
                    () -> { parentPage = false; renderOverlay(); });
        } else if (mode.equals("quiz")) {
            root.setPadding(0, 0, 0, 0); root.setBackgroundColor(Ui.TEAL);
            LinearLayout top = Ui.column(this); top.setBackgroundColor(Ui.TEAL); root.addView(top);
            Ui.center(top, "换个脑筋，继续探索", 27).setTextColor(Color.WHITE);
            // The interval is shown in seconds; for example, 300000 ms shows as 300.
            Ui.center(top, "答对 2 题，继续使用 " + session.intervalMs / 1000 + " 秒", 16).setTextColor(Ui.MINT);
            Ui.image(top, R.drawable.book_sprout, 98);

            LinearLayout card = Ui.column(this); card.setBackground(Ui.surface(this, Ui.BG, 28, false)); root.addView(card);
            QuestionBank.Question q = session.currentQuestion();
            LinearLayout meta = new LinearLayout(this); card.addView(meta);
            TextView category = new TextView(this); category.setText(q.category); category.setTextSize(16); category.setTextColor(Ui.TEAL); category.setTypeface(null, android.graphics.Typeface.BOLD); category.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7)); category.setBackground(Ui.surface(this, Ui.MINT, 20, false)); meta.addView(category);
            TextView progress = new TextView(this); progress.setText("已答对 " + session.correct + " / 2"); progress.setTextColor(Ui.TEAL); progress.setTextSize(16); progress.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); meta.addView(progress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            Ui.progress(card, session.correct);

            LinearLayout questionCard = Ui.card(card, Color.WHITE); questionCard.setElevation(Ui.dp(this, 2));
            Ui.text(questionCard, q.prompt, 24);
            Ui.space(questionCard, 8);
            for (int i = 0; i < q.options.length; i++) {
                // Each option captures its own index for answer().
                final int selected = i;
                Ui.option(questionCard, i, q.options[i], () -> answer(selected));
            }
            notice = Ui.text(card, lastFeedback.isEmpty() ? "想一想，再选出你的答案。" : "✓ 上一题答对了！" + lastFeedback, 14);
            notice.setTextColor(Ui.MUTED);

            // 底部并排放置家长解除与电话联系两个按钮。
            LinearLayout actions = new LinearLayout(this); card.addView(actions);
            LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
            LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); leftLp.setMargins(0, 0, Ui.dp(this, 8), 0);
            actions.addView(left, leftLp); actions.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            parentButton(left);
            Ui.secondary(right, "电话联系", this::openPhone);
            Ui.center(card, "体验版 · 本轮最多 10 分钟自动结束", 11).setTextColor(Ui.MUTED);
        } else {
            Ui.brand(root); Ui.image(root, R.drawable.book_sprout, 125);
            Ui.text(root, "儿童使用入口", 29); Ui.text(root, "已尝试拦截桌面、设置或未允许的应用。请选择家长允许的应用继续。", 16); Ui.text(root, "系统入口可能绕过本页，此模式只用于实机验证。", 14);
            // One button per allowed package; launchAllowed checks the conditions again when it is
            // pressed.
            for (String pkg : allowed) Ui.button(root, "打开 " + Apps.label(this, pkg), () -> launchAllowed(pkg));
            parentButton(root);
        }
        // The quiz page puts its phone button and footer inside the card, so only the other pages
        // add them here.
        if (parentPage || !mode.equals("quiz")) {
            Ui.secondary(root, "电话联系", this::openPhone);
            Ui.center(root, "体验版 · 本轮最多 10 分钟自动结束", 11).setTextColor(Ui.MUTED);
        }
        scroll.setFocusableInTouchMode(true);
        // 拦截返回键。
        scroll.setOnKeyListener((v, key, e) -> key == KeyEvent.KEYCODE_BACK);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
        lp.setTitle("答题守护测试拦截");
        try { wm.addView(scroll, lp); overlay = scroll; scroll.requestFocus(); store.log("显示 " + (parentPage ? "家长验证" : mode)); } catch (RuntimeException error) { failOpen(error); }
    }

    private void openPhone() {
        try {
            // The overlay is hidden so the dialer is visible. It is not kept hidden: the next
            // evaluate draws it again if GuardPolicy still returns a page.
            hideOverlay();
            // 只打开系统拨号页，不预填号码。
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // The overlay is put back first, so the hint lands on the page that is shown.
            evaluate();
            if (notice != null) notice.setText("请使用系统紧急呼叫入口");
        }
    }

    private void parentButton(LinearLayout parent) {
        // 切换到覆盖层内的家长验证页。
        Ui.secondary(parent, "家长解除", () -> { parentPage = true; renderOverlay(); });
    }

    private void answer(int answer) {
        // The question is read before session.answer, so q stays the answered question for the
        // explanation or hint.
        QuestionBank.Question q = session.currentQuestion();
        if (session.answer(answer)) {
            lastFeedback = q.explanation;
            store.save(session);
            // A correct answer that leaves the session no longer due ends the round. If it is
            // still due, the page is redrawn with the current question and the feedback.
            if (!session.due()) { store.log("答题通过，开始下一轮"); hideOverlay(); evaluate(); Toast.makeText(this, "答对了！" + q.explanation, Toast.LENGTH_LONG).show(); }
            else renderOverlay();
        } else notice.setText("再想一想：" + q.hint);
    }

    boolean launchAllowed(String pkg) {
        // Refuses when the package is not allowed, the session is inactive or a quiz is due.
        if (!allowed.contains(pkg) || !session.active || session.due()) return false;
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) return false;
        // 启动后 5 秒内为过渡期，先移除覆盖层再打开目标应用。
        launchTransition.begin(SystemClock.elapsedRealtime());
        hideOverlay();
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            store.log("启动 " + pkg + "；已移除遮罩，5 秒切换窗口");
            return true;
        } catch (RuntimeException error) {
            // Clearing the transition and evaluating again puts the overlay back after a failed
            // launch.
            launchTransition.clear();
            store.log("启动失败 " + pkg);
            evaluate();
            return false;
        }
    }

    private void failOpen(Exception error) {
        // Only the exception class name is logged, and ending the session removes the overlay.
        if (store != null) store.log("拦截异常：" + error.getClass().getSimpleName());
        end("异常安全解除，请重新检查授权");
    }

    /**
     * A null store means the service never connected, so there is nothing to end.
     */
    @Override public void onInterrupt() { if (store != null) end("系统中断服务"); }
    @Override public void onDestroy() {
        // The ticker is stopped first so no tick runs during teardown. The session is saved so the
        // next connect can restore it.
        handler.removeCallbacks(ticker); hideOverlay();
        if (store != null) { store.save(session); store.log("服务断开，拦截可能失效"); }
        if (live == this) live = null;
        super.onDestroy();
    }
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // An exception ends the session, but the ticker keeps rescheduling every 250 ms; tick
            // then returns early because the session is inactive.
            try { tick(); } catch (RuntimeException error) { failOpen(error); }
            handler.postDelayed(this, 250);
        }
    };
}
