/*
 * Keeps the in-memory question bank in step with a JSON cache file in app storage and with an
 * HTTPS endpoint. load installs the cached bank only once, and falls back to the built-in bank if
 * that fails. update runs its consent, busy, active-session and six-hour checks, then fetches on a
 * named background thread and validates the payload with Parsed. It then returns to the main
 * looper to write the raw bytes atomically and install the rows. The static loaded, busy and
 * version fields are shared by these paths, and version 0 means the built-in bank is in use.
 */
package cn.eldevan.quizguard.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class QuestionSync {
    static final String ENDPOINT = "https://bank-service.example/api/v1/bank";

    /**
     * Receives one user-facing status message: update calls it directly for early refusals, on the
     * main thread after a fetch, and not at all when throttled.
     */
    interface Callback { void complete(String message); }

    /**
     * Upper bound in bytes (2 MiB = 2,097,152) for both the advertised content length and the
     * bytes actually read, from the cache or from the network.
     */
    private static final int LIMIT = 2 * 1024 * 1024;
    /**
     * Set before the cache read, so a failed read is not retried later.
     */
    private static boolean loaded;
    /**
     * True from the start of a fetch until its result is handled on the main thread, so a second
     * update in between is refused.
     */
    private static boolean busy;
    /**
     * Version of the installed bank; 0 for the built-in bank, so any accepted download (at least
     * 1) counts as newer.
     */
    private static long version;

    /**
     * The startup read and the update write use this same AtomicFile, so startWrite/finishWrite
     * replace it as a whole.
     */
    private static AtomicFile cache(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "question-bank.json"));
    }

    private static byte[] read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads the whole stream into memory and checks the running total before each write: a
        // last chunk that brings the total to exactly 2,097,152 bytes is accepted, while one byte
        // more throws.
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > LIMIT) throw new Exception("题库超过大小限制");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static synchronized void load(Context context) {
        if (loaded) return;
        loaded = true;
        try (InputStream stream = cache(context).openRead()) {
            Parsed parsed = new Parsed(read(stream));
            // version only becomes non-zero after Parsed has accepted the cached bytes and the
            // rows are installed.
            QuestionBank.install(parsed.rows);
            version = parsed.version;
        } catch (Exception ignored) {
            // A missing or invalid cache falls back to the built-in bank.
            QuestionBank.reset();
            version = 0;
        }
    }

    /**
     * Version 3 gives the cached-bank label with v3, and version 0 gives the built-in label; the
     * counts come from whatever QuestionBank currently holds.
     */
    static String summary() {
        return (version > 0 ? "已缓存题库 v" + version : "内置备用题库")
               + " · " + QuestionBank.size() + " 道题 · "
               + QuestionBank.categories().length + " 个学科";
    }

    static void update(Context context, boolean force, Callback callback) {
        // The application context is what the background thread and the posted runnable capture.
        Context app = context.getApplicationContext();
        Store store = new Store(app);
        // Ensures version reflects the cache before the newer-than comparison after the download.
        load(app);
        if (!store.bankConsent()) {
            callback.complete("请先同意联网更新题库");
            return;
        }
        if (busy) {
            callback.complete("正在检查题库，请稍候");
            return;
        }
        if (store.load().active) {
            callback.complete("请结束本轮守护后再更新题库");
            return;
        }
        // Without force, a call within six hours (21,600,000 ms) of the last recorded check
        // returns silently, without calling callback.
        if (!force && System.currentTimeMillis() - store.bankChecked() < 6 * 60 * 60 * 1000L) {
            return;
        }
        busy = true;
        // The check time is recorded before the fetch, so a failed or discarded download still
        // counts against the six-hour window.
        store.bankChecked(System.currentTimeMillis());
        new Thread(() -> {
            HttpsURLConnection connection = null;
            Parsed incoming = null;
            String error = null;
            byte[] bytes = null;
            try {
                connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, so a 3xx response fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) throw new Exception("服务暂未就绪");
                // getContentLengthLong returns -1 when the length is unknown, which passes here;
                // read still enforces LIMIT on the actual bytes.
                if (connection.getContentLengthLong() > LIMIT) throw new Exception("题库文件过大");
                String type = connection.getContentType();
                // A prefix match accepts parameters, e.g. application/json; charset=utf-8.
                if (type == null || !type.toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) throw new Exception("服务返回格式异常");
                try (InputStream stream = connection.getInputStream()) { bytes = read(stream); }
                incoming = new Parsed(bytes);
            } catch (Exception ignored) {
                error = "更新未完成，继续使用原题库。请检查网络后重试。";
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Effectively final copies for the main-thread lambda.
            Parsed downloaded = incoming;
            byte[] content = bytes;
            String failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Clearing busy before the re-checks lets a later update start even when this
                // result is discarded.
                busy = false;
                // Consent and session state are read again because either may have changed while
                // the download ran.
                if (!store.bankConsent()) {
                    callback.complete("联网更新已关闭，继续使用原题库");
                    return;
                }
                if (store.load().active) {
                    callback.complete("守护已开始，本次更新取消；结束后可重新更新");
                    return;
                }
                if (failure != null) { callback.complete(failure); return; }
                // downloaded is non-null here because failure stays null only when Parsed
                // succeeded; equal or older versions are neither written nor installed.
                if (downloaded.version <= version) {
                    callback.complete("当前已是最新题库 · v" + version);
                    return;
                }
                AtomicFile target = cache(app);
                FileOutputStream output = null;
                try {
                    output = target.startWrite();
                    // The raw downloaded bytes are cached, so the next load parses exactly what
                    // was validated now.
                    output.write(content);
                    target.finishWrite(output);
                    // Cleared after finishWrite so the catch does not call failWrite on a
                    // committed file.
                    output = null;
                    QuestionBank.install(downloaded.rows);
                    version = downloaded.version;
                    callback.complete("题库更新成功 · v" + version
                        + " · " + QuestionBank.size() + " 道题");
                } catch (Exception ignored) {
                    if (output != null) target.failWrite(output);
                    callback.complete("题库保存失败，继续使用原题库");
                }
            });
        }, "question-bank-update").start();
    }

    /**
     * Validates a bank payload and converts it into rows; any rule violation throws, so a Parsed
     * instance exists only for a payload that passed every check.
     */
    static final class Parsed {
        final long version;
        final String[][] rows;
        Parsed(byte[] bytes) throws Exception {
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (envelope.getInt("schemaVersion") != 1) throw new Exception("题库格式不兼容");
            Object versionValue = envelope.get("version");
            // The version must be a JSON number with no fractional part: 3.0 passes, while 3.5
            // fails because 3.5 != 3.
            if (!(versionValue instanceof Number)
                || ((Number) versionValue).doubleValue()
                    != ((Number) versionValue).longValue()) {
                throw new Exception("版本无效");
            }
            version = ((Number) versionValue).longValue();
            // Range 1 to Integer.MAX_VALUE, which keeps any accepted version above the built-in
            // bank's 0.
            if (version < 1 || version > Integer.MAX_VALUE) {
                throw new Exception("版本无效");
            }
            JSONArray questions = envelope.getJSONArray("questions");
            // Between 2 and 1500 questions; the same count sizes rows.
            if (questions.length() < 2 || questions.length() > 1500) {
                throw new Exception("题库数量不正确");
            }
            rows = new String[questions.length()][];
            // These sets reject duplicate ids and duplicate trimmed prompts, and count the
            // distinct categories.
            Set<String> identities = new HashSet<>();
            Set<String> prompts = new HashSet<>();
            Set<String> categories = new HashSet<>();
            for (int index = 0; index < questions.length(); index++) {
                JSONObject source = questions.getJSONObject(index);
                String id = required(source, "id", 80);
                if (!identities.add(id)) throw new Exception("题目 ID 重复");
                String type = required(source, "type", 20);
                if (!type.equals("single") && !type.equals("boolean")) {
                    throw new Exception("题型暂不支持");
                }
                // enabled must be exactly JSON true; false, a string, or a missing key (get
                // throws) all fail.
                if (!Boolean.TRUE.equals(source.get("enabled"))) {
                    throw new Exception("发布题库包含停用题目");
                }
                JSONArray optionArray = source.getJSONArray("options");
                int count = optionArray.length();
                if (count < 2 || count > 6) throw new Exception("选项数量不正确");
                // correctOption must be a whole JSON number, checked the same way as version, and
                // then an index into options.
                if (!(source.get("correctOption") instanceof Number)
                    || ((Number) source.get("correctOption")).doubleValue()
                        != ((Number) source.get("correctOption")).intValue()) {
                    throw new Exception("答案无效");
                }
                int sourceCorrect = ((Number) source.get("correctOption")).intValue();
                if (sourceCorrect < 0 || sourceCorrect >= count) {
                    throw new Exception("答案无效");
                }
                // Boolean questions need exactly the two fixed option texts in that order,
                // compared before trimming.
                if (type.equals("boolean")
                    && (count != 2
                        || !optionArray.getString(0).equals("正确")
                        || !optionArray.getString(1).equals("错误"))) {
                    throw new Exception("判断题格式不正确");
                }
                // Row layout: category, prompt, the count options with the correct one first,
                // hint, explanation.
                String[] row = new String[4 + count];
                row[0] = required(source, "category", 30);
                row[1] = required(source, "prompt", 500);
                categories.add(row[0]);
                if (!prompts.add(row[1])) throw new Exception("题干重复");
                Set<String> options = new HashSet<>();
                for (int offset = 0; offset < count; offset++) {
                    // Options are rotated so the correct one lands at row[2]: with 4 options and
                    // correctOption 2, row[2..5] hold options 2, 3, 0, 1, then the hint goes in
                    // row[6] and the explanation in row[7].
                    Object option = optionArray.get((sourceCorrect + offset) % count);
                    if (!(option instanceof String)) {
                        throw new Exception("选项格式不正确");
                    }
                    String text = ((String) option).trim();
                    // Each option is trimmed, must be 1 to 200 characters, and must differ from
                    // the others after trimming.
                    if (text.isEmpty() || text.length() > 200
                        || !options.add(text)) throw new Exception("选项内容不正确");
                    row[2 + offset] = text;
                }
                row[2 + count] = required(source, "hint", 300);
                row[3 + count] = required(source, "explanation", 1000);
                rows[index] = row;
            }
            // The bank needs at least two distinct categories.
            if (categories.size() < 2) throw new Exception("题库至少需要两个学科");
        }
    }

    /**
     * Fetches a field that must be a JSON string (JSONObject.get throws for a missing key), trims
     * it, and requires 1 to max characters.
     */
    private static String required(JSONObject source, String name, int max)
        throws Exception {
        Object value = source.get(name);
        if (!(value instanceof String)) throw new Exception("题目字段类型不正确");
        String text = ((String) value).trim();
        if (text.isEmpty() || text.length() > max) throw new Exception("题目内容不完整");
        return text;
    }
}
