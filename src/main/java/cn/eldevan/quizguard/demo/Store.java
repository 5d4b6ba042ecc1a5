/*
 * Wraps the private "guard" SharedPreferences, which hold the PIN hash and salt, the allowed
 * package set, the interval in seconds, the guard mode, the session snapshot, and the
 * question-bank consent and last-check time. configure, save and setPin commit synchronously. The
 * duration, consent and check-time setters apply asynchronously.
 */
package cn.eldevan.quizguard.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Small app-private preference store. */
final class Store {
    private final SharedPreferences prefs;

    Store(Context context) {
        prefs = context.getSharedPreferences("guard", Context.MODE_PRIVATE);
        // Drop any stored logs.
        if (prefs.contains("logs")) {
            prefs.edit().remove("logs").apply();
        }
        // The mode derived from the older keys is stored once, so the session's own "active" key
        // (see save) cannot turn mode 0 into 2 while a round runs.
        if (!prefs.contains("mode")) prefs.edit().putInt("mode", mode()).commit();
    }

    boolean hasPin() { return prefs.contains("pinHash"); }

    private byte[] derive(String pin, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA256, 60,000 iterations and a 256-bit key; the password chars held by
        // the spec are cleared in finally.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 60_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    void setPin(String pin) throws Exception {
        byte[] salt = new byte[16];
        // A new 16-byte random salt is drawn for each PIN, and the salt and hash are committed
        // together.
        new SecureRandom().nextBytes(salt);
        prefs.edit()
            .putString("pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pinHash", Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP))
            .commit();
    }

    boolean checkPin(String pin) {
        try {
            byte[] salt = Base64.decode(prefs.getString("pinSalt", ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString("pinHash", ""), Base64.NO_WRAP);
            // MessageDigest.isEqual compares the stored and derived hashes; any decoding or
            // derivation error yields false.
            return MessageDigest.isEqual(expected, derive(pin, salt));
        } catch (Exception ignored) { return false; }
    }

    Set<String> allowed() {
        // Returns a copy, because the set from getStringSet must not be modified.
        return new HashSet<>(prefs.getStringSet("allowed", new HashSet<>()));
    }

    /**
     * Clamped to 10–300 seconds with a default of 30, whatever value was stored: a stored 5 reads
     * back as 10.
     */
    int duration() { return Math.max(10, Math.min(300, prefs.getInt("duration", 30))); }

    void duration(int seconds) { prefs.edit().putInt("duration", seconds).apply(); }

    int mode() {
        // A stored mode wins; otherwise it comes from the legacy keys: inactive gives 0, active
        // gives 2 unless strict is false, which gives 1.
        if (prefs.contains("mode")) return prefs.getInt("mode", 0);
        if (!prefs.getBoolean("active", false)) return 0;
        return prefs.getBoolean("strict", true) ? 2 : 1;
    }

    /** Commit the complete snapshot synchronously. */
    void configure(Set<String> packages, int mode) {
        prefs.edit()
            .putStringSet("allowed", new HashSet<>(packages))
            .putInt("mode", mode)
            .commit();
    }

    Session load() {
        Session session = new Session();
        session.active = prefs.getBoolean("active", false);
        // Absent keys give an inactive session with 30 seconds remaining and a 30-second interval.
        session.remainingMs = prefs.getLong("remaining", 30_000L);
        session.intervalMs = prefs.getLong("interval", 30_000L);
        session.endElapsed = prefs.getLong("endElapsed", 0L);
        session.endWall = prefs.getLong("endWall", 0L);
        session.correct = prefs.getInt("correct", 0);
        session.question = prefs.getInt("question", 0);
        return session;
    }

    void save(Session session) {
        // Persisted synchronously.
        prefs.edit()
            .putBoolean("active", session.active)
            .putLong("remaining", session.remainingMs)
            .putLong("interval", session.intervalMs)
            .putLong("endElapsed", session.endElapsed)
            .putLong("endWall", session.endWall)
            .putInt("correct", session.correct)
            .putInt("question", session.question)
            .commit();
    }

    void log(String message) {
        // Logging is disabled; nothing is persisted.
    }

    boolean bankConsent() { return prefs.getBoolean("bankConsent", false); }

    void bankConsent(boolean enabled) {
        prefs.edit().putBoolean("bankConsent", enabled).apply();
    }

    long bankChecked() { return prefs.getLong("bankChecked", 0L); }

    void bankChecked(long time) { prefs.edit().putLong("bankChecked", time).apply(); }
}
