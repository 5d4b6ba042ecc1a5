/*
 * Runs the parent's pages in MainActivity under Robolectric: first-run PIN setup, PIN login with
 * its retry delay, the home page, settings, starting a round, the round page, unlocking a stored
 * round, the phone guides and the privacy link. Driver finds views by their text and taps them;
 * dialogs are read through ShadowDialog, and started intents are popped from the shadow
 * application. Driver.home saves a PIN and logs in, so most tests start from the home page.
 */
package cn.eldevan.quizguard.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The parent's jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = new Store(app);

    /**
     * Tests that connect the service set this static, so it is cleared after each one.
     */
    @After public void disconnect() { GuardService.live = null; }

    /**
     * The decor view of the newest dialog, so Driver can search its contents by text.
     */
    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    /**
     * Pops the next started intent, or null when none was started.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void firstLaunchSetsAMatchingSixDigitPinAndGoesStraightHome() {
        View root = Driver.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(Driver.text(root, "先设置家长密码"));
        List<ImageView> images = Driver.all(root, ImageView.class);
        // Both images on the first-run page must have a drawable loaded.
        assertEquals(2, images.size());
        for (ImageView image : images) assertNotNull(image.getDrawable());

        List<EditText> entries = Driver.all(root, EditText.class);
        // A mismatched pair and a pair of five digits both fail with the same toast and store no
        // PIN.
        for (String[] bad : new String[][]{{"123456", "123457"}, {"12345", "12345"}}) {
            entries.get(0).setText(bad[0]);
            entries.get(1).setText(bad[1]);
            Driver.click(root, "保存并进入设置");
            assertEquals("请输入两次相同的 6 位数字密码", ShadowToast.getTextOfLatestToast());
            assertFalse(store.hasPin());
        }
        entries.get(1).setText("123456");
        entries.get(0).setText("123456");
        Driver.click(root, "保存并进入设置");
        assertTrue(store.checkPin("123456"));
        assertNotNull(Driver.text(root, "给快乐一点节奏"));
    }

    @Test public void loginRefusesAWrongPinAndAQuickRetry() throws Exception {
        store.setPin(Driver.PIN);
        View root = Driver.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        // As in Driver.home, the looper idles 2 s before the first PIN is entered.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Driver.keypad(root, "111111", "验证并进入");
        assertEquals("密码错误或尝试过快", ShadowToast.getTextOfLatestToast());
        // A right PIN straight after a wrong one is refused: only the toast count rises, to 2.
        Driver.keypad(root, Driver.PIN, "验证并进入");
        assertEquals(2, ShadowToast.shownToastCount());
        // After 1.5 s the same right PIN is accepted and the home page opens.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Driver.keypad(root, Driver.PIN, "验证并进入");
        assertNotNull(Driver.text(root, "给快乐一点节奏"));
    }

    @Test public void homePageChoosesTheRoundLengthAndShowsSubjectsAndMode() throws Exception {
        // Mode 2 with one app saved, so the home page shows that mode's label.
        store.configure(Collections.singleton("com.example.zoo"), 2);
        View root = Driver.root(Driver.home());
        for (String subject : QuestionBank.categories()) assertNotNull(Driver.text(root, subject));
        assertNotNull(Driver.text(root, "增强模式 · 应用白名单"));
        ArrayList<View> card = new ArrayList<>();
        // The length card is found by its content description, which includes the current 30 s.
        root.findViewsWithText(card, "每轮使用时间 30 秒，点击修改", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        card.get(0).performClick();
        // Item 2 of the length list sets 120 s and the card's text follows it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(120, store.duration());
        assertNotNull(Driver.text(root, "120 秒"));
    }

    @Test public void settingsSaveOnlyAModeWithAnAppAndALengthOfTenToThreeHundredSeconds() throws Exception {
        Driver.install("com.example.zoo", "动物园", Intent.CATEGORY_LAUNCHER);
        View root = Driver.root(Driver.home());
        Driver.click(root, "家长设置");
        RadioGroup modes = Driver.all(root, RadioGroup.class).get(0);
        // The mode group's ids follow the saved mode: 100 is checked for mode 0, and checking 101
        // saves mode 1.
        assertEquals(100, modes.getCheckedRadioButtonId());
        EditText seconds = Driver.all(root, EditText.class).get(0);
        modes.check(101);
        Driver.click(root, "保存并返回");
        // Mode 1 with no app chosen is refused before the length is checked.
        assertEquals("至少选择一个用于测试的应用", ShadowToast.getTextOfLatestToast());
        Driver.click(root, "动物园");
        // 9 and 301 fall outside 10–300, and an empty field is refused the same way.
        for (String bad : new String[]{"9", "301", ""}) {
            seconds.setText(bad);
            Driver.click(root, "保存并返回");
            assertEquals("每轮时长请输入 10–300 秒", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused saves changed the mode or the app set.
        assertEquals(0, store.mode());
        assertTrue(store.allowed().isEmpty());
        seconds.setText("45");
        Driver.click(root, "保存并返回");
        assertEquals(1, store.mode());
        assertEquals(Collections.singleton("com.example.zoo"), store.allowed());
        assertEquals(45, store.duration());
        assertNotNull(Driver.text(root, "给快乐一点节奏"));
    }

    @Test public void startingARoundAsksForTheServiceThenForAnAppThenBeginsIt() throws Exception {
        // Mode 1 with no apps, so a round cannot start yet.
        store.configure(Collections.emptySet(), 1);
        View root = Driver.root(Driver.home());
        // No service is connected, so the confirm leads to the system accessibility settings.
        Driver.click(root, "开启守护");
        Driver.confirm();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        Driver.connect();
        Driver.click(root, "开启守护");
        // With the service connected but no app chosen, start opens the app-choice page.
        assertNotNull(Driver.text(root, "03  选择应用"));
        // Switching to id 100, mode 0, needs no app, so the next start reaches the confirm and
        // begins a 30 s round.
        Driver.all(root, RadioGroup.class).get(0).check(100);
        Driver.click(root, "保存并返回");
        Driver.click(root, "开启守护");
        Driver.confirm();
        assertTrue(GuardService.live.state().active);
        assertEquals(30_000, GuardService.live.state().intervalMs);
        assertNotNull(Driver.text(root, "安心玩，到时学一点"));
    }

    @Test public void roundPageOpensChosenAppsCountsDownAndEndsARoundPastTenMinutes() throws Exception {
        Driver.install("com.example.zoo", "动物园", Intent.CATEGORY_LAUNCHER);
        store.configure(Collections.singleton("com.example.zoo"), 1);
        GuardService service = Driver.connect();
        View root = Driver.root(Driver.home());
        // The round begins only after the home page is up, so the page must pick it up from the
        // running service.
        service.begin(30_000);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // 30 s less the 5 s idled leaves 25 s, so the countdown text starts with 2.
        assertNotNull(Driver.text(root, "距答题约 2"));
        Driver.click(root, "打开 动物园");
        assertEquals("com.example.zoo", started().getComponent().getPackageName());

        // With the service gone, the page works from the stored round; ten minutes run it past its
        // limit, so it ends and the page returns to login.
        GuardService.live = null;
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(store.load().active);
        assertNotNull(Driver.text(root, "家长验证"));
    }

    @Test public void parentUnlockOnTheRoundPageStopsTheStoredRoundWithoutService() throws Exception {
        Session round = new Session();
        // Both clocks are taken at the current time so the stored round is not already expired.
        round.start(android.os.SystemClock.elapsedRealtime(), System.currentTimeMillis(), 30_000);
        store.save(round);
        store.setPin(Driver.PIN);
        View root = Driver.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A stored active round opens the round page, with no service connected.
        assertNotNull(Driver.text(root, "返回桌面，自由使用手机"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Driver.click(root, "家长解除");
        Driver.keypad(dialog(), "000000", "验证并结束");
        assertEquals("密码错误或尝试过快", ShadowToast.getTextOfLatestToast());
        // The wait clears the retry delay left by the wrong PIN.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Driver.keypad(dialog(), Driver.PIN, "验证并结束");
        assertFalse(store.load().active);
        assertNotNull(Driver.text(root, "给快乐一点节奏"));
    }

    @Test public void phoneGuidesOpenTheDetectedOrChosenBrandAndItsSettingsScreens() throws Exception {
        View root = Driver.root(Driver.home());
        Driver.click(root, "家长设置");
        Driver.click(root, "查看本机建议");
        // The guide's title is built from the detected brand's entry in BRANDS.
        assertNotNull(Driver.text(dialog(), DeviceGuides.BRANDS[DeviceGuides.detected()] + " · 设置提醒"));
        Driver.click(dialog(), "打开无障碍设置");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        Driver.click(dialog(), "打开本应用信息");
        assertEquals("package:" + app.getPackageName(), started().getDataString());
        // From here intents that no activity can take fail, so the search entry falls back to a
        // toast.
        shadowOf(app).checkActivities(true);
        Driver.click(dialog(), "打开系统设置并搜索");
        assertEquals("当前系统没有此入口，请手动打开设置搜索", ShadowToast.getTextOfLatestToast());

        Driver.click(root, "查看其他品牌设置");
        ShadowAlertDialog brands = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The other-brands list shows BRANDS in the same order, so item 0 opens the first brand's
        // guide.
        assertArrayEquals(DeviceGuides.BRANDS, brands.getItems());
        brands.clickOnItem(0);
        assertNotNull(Driver.text(dialog(), "小米 / Redmi · 设置提醒"));
    }

    @Test public void privacyLinkOpensThePageOrSaysWhereToFindIt() throws Exception {
        View root = Driver.root(Driver.home());
        Driver.click(root, "家长设置");
        Driver.click(root, "隐私与使用说明");
        assertEquals("https://quiz-updates.example/privacy", started().getDataString());
        // With no browser to take the link, a toast gives the address and no intent is recorded,
        // so started returns null.
        shadowOf(app).checkActivities(true);
        Driver.click(root, "隐私与使用说明");
        assertEquals("请在浏览器访问 quiz-updates.example/privacy", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }
}
