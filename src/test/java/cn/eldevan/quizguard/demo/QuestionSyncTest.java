/*
 * Tests the question-bank download against a local HTTPS stub that serves a per-test copy of
 * stubs/bank.json, using the key store in target/stub.p12. Each test begins and ends as a fresh
 * process would: QuestionSync's private loaded flag is cleared and the built-in bank restored. The
 * tests follow consent and update from the settings page through to the cached file loading at the
 * next start, the refusals before any download, and the validation done by Parsed.
 */
package cn.eldevan.quizguard.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import bank.BankStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9 against the question-bank stub, which serves a copy of stubs/bank.json. */
@RunWith(RobolectricTestRunner.class)
public class QuestionSyncTest {
    /**
     * The served copy lives here, so a test can rewrite it without touching stubs/bank.json.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpsServer stub;
    private Path served;

    @Before public void serve() throws Exception {
        // The state is reset before serving so each test starts with nothing loaded.
        newProcess();
        served = folder.newFile("bank.json").toPath();
        Files.copy(Paths.get("stubs/bank.json"), served, StandardCopyOption.REPLACE_EXISTING);
        stub = BankStub.start(served, Paths.get("target/stub.p12"));
    }

    @After public void stop() throws Exception {
        // Stops the stub with no grace delay, then resets so the next test starts on the built-in
        // bank.
        stub.stop(0);
        newProcess();
    }

    /** As in a new process: nothing loaded yet, the built-in bank in use. */
    private static void newProcess() throws Exception {
        // The loaded flag is private and static, so reflection is the only way to reset it.
        Field loaded = QuestionSync.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        QuestionBank.reset();
    }

    @Test public void parentConsentsAndUpdatesThenTheBankIsLatestAndLoadsAtTheNextStart() throws Exception {
        View root = Driver.root(Driver.home());
        Driver.click(root, "家长设置");
        Driver.click(root, "允许联网检查并下载题库");
        // Confirming consent starts the download; no toast has shown yet, so it waits for the
        // first.
        Driver.confirm();
        assertEquals("题库更新成功 · v2 · 4 道题", Driver.awaitToast(0));
        assertEquals("已缓存题库 v2 · 4 道题 · 3 个学科", Driver.text(root, "已缓存题库").getText().toString());
        assertTrue(new File(context.getFilesDir(), "question-bank.json").exists());

        // A second check finds the same version, v2, and says the bank is current.
        Driver.click(root, "立即检查题库更新");
        assertEquals("当前已是最新题库 · v2", Driver.awaitToast(1));

        // After a simulated restart, load alone brings back the cached bank of 4 questions.
        newProcess();
        QuestionSync.load(context);
        assertEquals("已缓存题库 v2 · 4 道题 · 3 个学科", QuestionSync.summary());
    }

    /** Forces an update and runs the main looper until it answers. */
    private String update() throws InterruptedException {
        // A one-element array lets the callback hand its message back out of the lambda.
        String[] answer = new String[1];
        // Forced, so the six-hour wait between checks does not apply.
        QuestionSync.update(context, true, message -> answer[0] = message);
        Driver.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test public void updateRefusesWithoutConsentOrDuringARoundWaitsSixHoursAndKeepsTheBankOnARejectedFile() throws Exception {
        Store store = new Store(context);
        // No consent saved yet, so the update refuses before any download.
        assertEquals("请先同意联网更新题库", update());
        store.bankConsent(true);
        Session round = new Session();
        // Both clocks are current so the saved round counts as running and blocks the update.
        round.start(SystemClock.elapsedRealtime(), System.currentTimeMillis(), 30_000);
        store.save(round);
        assertEquals("请结束本轮守护后再更新题库", update());
        round.stop();
        store.save(round);

        // A bank with an empty question list is rejected, and the built-in 24 questions in 6
        // subjects stay in use.
        Files.write(served, "{\"schemaVersion\":1,\"version\":3,\"questions\":[]}".getBytes(StandardCharsets.UTF_8));
        assertEquals("更新未完成，继续使用原题库。请检查网络后重试。", update());
        assertEquals("内置备用题库 · 24 道题 · 6 个学科", QuestionSync.summary());

        // The automatic check stays silent within 6 hours of the last one.
        long checked = store.bankChecked();
        // Not forced and within six hours of the last check, it must neither call back nor change
        // the check time.
        QuestionSync.update(context, false, message -> fail(message));
        assertEquals(checked, store.bankChecked());
    }

    @Test public void parsedRejectsWhatAPublishedBankMustNotHoldAndStoresTheRightOptionFirst() throws Exception {
        String bank = new String(Files.readAllBytes(Paths.get("stubs/bank.json")), StandardCharsets.UTF_8);
        QuestionSync.Parsed parsed = new QuestionSync.Parsed(bank.getBytes(StandardCharsets.UTF_8));
        // The stub's bank is version 2.
        assertEquals(2, parsed.version);
        // Row 2 holds the right option first among its four options, followed by the rest.
        assertArrayEquals(new String[]{"7", "5", "6", "8"}, Arrays.copyOfRange(parsed.rows[2], 2, 6));
        // Each fault is find-and-replace pairs applied to the good bank text; the last one has two
        // pairs. They change the schema version, make the version fractional or zero, change an
        // id, change the question type, disable a question, leave one option, put correctOption
        // out of range or make it fractional, swap two options, duplicate a prompt, add an option
        // that differs only by spaces, make a category a number, and rename two categories.
        String[][] faults = {{"\"schemaVersion\": 1", "\"schemaVersion\": 2"}, {"\"version\": 2", "\"version\": 2.5"},
                {"\"version\": 2", "\"version\": 0"}, {"en-001", "sci-001"}, {"single", "multiple"},
                {"\"enabled\": true", "\"enabled\": false"}, {"[\"狗\", \"猫\"]", "[\"狗\"]"},
                {"\"correctOption\": 2", "\"correctOption\": 4"}, {"\"correctOption\": 2", "\"correctOption\": 1.5"},
                {"[\"正确\", \"错误\"]", "[\"错误\", \"正确\"]"}, {"10 减去 3 等于几？", "英语里的 dog 是什么动物？"},
                {"[\"狗\", \"猫\"]", "[\"狗\", \" 狗 \"]"}, {"\"英语\"", "5"}, {"\"英语\"", "\"自然科学\"", "\"数学思维\"", "\"自然科学\""}};
        for (String[] fault : faults) {
            String broken = bank;
            // String.replace changes every occurrence, not just the first.
            for (int i = 0; i < fault.length; i += 2) broken = broken.replace(fault[i], fault[i + 1]);
            try {
                new QuestionSync.Parsed(broken.getBytes(StandardCharsets.UTF_8));
                // fail throws an AssertionError, which the catch of Exception below does not
                // swallow, so any fault that parses fails the test.
                fail(fault[1]);
            } catch (Exception expected) { }
        }
    }
}
