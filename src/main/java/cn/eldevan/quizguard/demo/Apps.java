/*
 * Builds the package sets and app list behind the guard's choices, each call querying
 * PackageManager afresh with no shared state. list resolves launcher activities, skips this app,
 * any package returned by homes, settings and package-installer packages, keeps one entry per
 * package and sorts by label. exemptions gathers fixed system, phone and dialer packages plus
 * whatever resolves a dial intent, the default dialer and enabled input methods. label turns a
 * package name into a display name.
 */
package cn.eldevan.quizguard.demo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Launcher apps, excluding this app, home screens, settings and package installers. */
final class Apps {
    /**
     * Immutable pair captured when the list is built; the label is not refreshed later.
     */
    static final class Item {
        final String pkg;
        final String label;
        Item(String pkg, String label) {
            this.pkg = pkg;
            this.label = label;
        }
    }

    /**
     * Collects every package with a MAIN/HOME activity, so a device with two launchers installed
     * yields both, not only the default.
     */
    static Set<String> homes(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Set<String> packages = new HashSet<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(home, 0))
            packages.add(resolveInfo.activityInfo.packageName);
        return packages;
    }

    /**
     * A HashSet is used so a package added both from the fixed names and from a query, such as a
     * stock dialer, appears once.
     */
    static Set<String> exemptions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> packages = new HashSet<>();
        packages.add("com.android.systemui");
        packages.add("com.android.phone");
        packages.add("com.android.server.telecom");
        packages.add("com.android.emergency");
        packages.add("com.android.dialer");
        // An empty tel: URI is enough to match activities that handle the tel scheme for dialing.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(dial, 0)) {
            packages.add(resolveInfo.activityInfo.packageName);
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // getDefaultDialerPackage can return null when no default dialer is set, so it is checked
        // before being added.
        if (telecomManager != null && telecomManager.getDefaultDialerPackage() != null) {
            packages.add(telecomManager.getDefaultDialerPackage());
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Every enabled input method package is added, not only the one currently selected.
        for (InputMethodInfo inputMethodInfo : inputMethodManager.getEnabledInputMethodList()) {
            packages.add(inputMethodInfo.getPackageName());
        }
        return packages;
    }

    static List<Item> list(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> homes = homes(context);
        // An app with several launcher activities is listed once, labelled with the first
        // activity's label as returned by the query.
        Set<String> seen = new HashSet<>();
        List<Item> result = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(query, 0)) {
            String pkg = resolveInfo.activityInfo.packageName;
            if (pkg.equals(context.getPackageName()) || homes.contains(pkg)) continue;
            // The installer check is a substring match, so any package whose name contains
            // packageinstaller is skipped.
            if (pkg.equals("com.android.settings") || pkg.contains("packageinstaller")) continue;
            if (seen.add(pkg)) {
                result.add(new Item(pkg, resolveInfo.loadLabel(packageManager).toString()));
            }
        }
        // Case-insensitive ordering puts "alpha" before "Beta"; List.sort is stable, so equal
        // labels keep query order.
        result.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return result;
    }

    static String label(Context context, String pkg) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception ignored) {
            return pkg;
        }
    }
}
