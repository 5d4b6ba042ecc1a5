package cn.eldevan.quizguard.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Test helper: drives the app's screens as a user does. */
final class Driver {
    static final String PIN = "246810";

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type::isInstance, found);
        return found;
    }

    /** The first TextView (or Button) whose text contains the given part, or null. */
    static TextView text(View root, String part) {
        List<TextView> found = new ArrayList<>();
        collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part), found);
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(View root, String part) {
        TextView view = text(root, part);
        if (view == null) throw new AssertionError("no view with text " + part);
        view.performClick();
    }

    /** Taps the digits on a keypad, then its submit button. */
    static void keypad(View root, String pin, String submit) {
        for (char digit : pin.toCharArray()) {
            List<TextView> key = new ArrayList<>();
            collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(String.valueOf(digit)), key);
            key.get(0).performClick();
        }
        click(root, submit);
    }

    /** A parent with a PIN opens the app and logs in: the home page. */
    static MainActivity home() throws Exception {
        new Store(RuntimeEnvironment.getApplication()).setPin(PIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        keypad(root(activity), PIN, "验证并进入");
        return activity;
    }

    /** Connects the accessibility service as Android does once the parent switches it on. */
    static GuardService connect() {
        GuardService service = Robolectric.buildService(GuardService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** Puts an app with one launcher activity into Robolectric's package manager. */
    static void install(String pkg, String label, String... categories) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) filter.addCategory(category);
        packages.addIntentFilterForActivity(main, filter);
    }

    static View root(android.app.Activity activity) { return activity.getWindow().getDecorView(); }

    /** Presses the latest dialog's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, while other threads work, until done holds (at most 20 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits for one more toast than before; returns its text. */
    static String awaitToast(int before) throws InterruptedException {
        await(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Predicate<View> match, List<T> found) {
        if (match.test(view)) found.add((T) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
    }
}
