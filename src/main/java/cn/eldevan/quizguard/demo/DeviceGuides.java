/*
 * Shows brand-specific setup advice in a dialog. BRANDS and STEPS are parallel arrays indexed 0 to
 * 7: detected maps the device's manufacturer and brand to one of those indexes, and choose lets
 * the user pick one from a list. Either index is then passed to open, which builds a scrolling
 * page with three sections and buttons that launch system settings. Each launch goes through
 * safeOpen, so a settings screen missing on a given ROM produces a toast instead of an error.
 */
package cn.eldevan.quizguard.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Locale;

final class DeviceGuides {
    /**
     * Order matters: each position must match STEPS and the return values of detected, with the
     * last entry as the catch-all.
     */
    static final String[] BRANDS = {"小米 / Redmi", "vivo / iQOO", "OPPO / 一加 / realme",
            "荣耀", "华为（可运行安卓应用的系统）", "魅族", "三星", "联想 / 摩托罗拉及其他安卓"};
    /**
     * STEPS[i] is the background-cleanup advice for BRANDS[i]; paragraphs are separated by blank
     * lines.
     */
    static final String[] STEPS = {
            "在系统设置中搜索“自启动”或“后台自启动”，找到答题守护并允许。\n\n在应用信息或电池设置中搜索“应用智能省电”“省电策略”，仅为答题守护选择允许后台运行或无限制（如有）。\n\n在最近任务中长按应用卡片或进入卡片菜单，选择锁定（如有）。",
            "在设置中搜索“自启动”，或到应用 → 权限管理，找到答题守护并允许。\n\n在电池设置中搜索“后台耗电管理”或“后台高耗电”，找到答题守护，选择允许后台运行/允许后台耗电（如有）。\n\n在最近任务卡片菜单中选择锁定（如有），减少一键清理的影响。",
            "在设置中搜索“自启动”或“应用启动管理”，为答题守护开启允许自启动（如有）。\n\n长按应用图标进入应用信息，查找“耗电管理”“应用电池管理”或“后台活动”，允许该应用在后台运行。不同 ColorOS / realme UI 版本名称不同。\n\n在最近任务的应用卡片菜单中选择锁定（如有）。",
            "在设置中搜索“启动管理”或“应用启动管理”，找到答题守护。\n\n如果提供自动管理开关，可改为手动管理，按需要允许自启动、关联启动和后台活动。\n\n在多任务页面给应用卡片加锁（如有）。完成后重新检查无障碍服务是否连接。",
            "仅适用于仍支持安装安卓 APK 的华为系统。原生鸿蒙版本不适用本安装包，请勿照搬本指南。\n\n在系统设置搜索“应用启动管理”，如提供手动管理，可允许答题守护自启动、关联启动和后台活动。\n\n在多任务卡片锁定应用（如有），并重新检查无障碍服务。若系统没有这些菜单，以该版本官方支持说明为准。",
            "在设置或手机管家中搜索“自启动”“后台管理”“应用耗电管理”，找到答题守护，允许所需的后台运行。\n\n在最近任务中查找锁定应用选项（如有）。Flyme 不同版本的入口差异较大，请按当前手机提供的设置操作。",
            "在设置 → 应用 → 答题守护中检查电池选项，允许后台活动或选择不受限制（如有）。\n\n在电池的后台使用限制中，检查应用是否被列入休眠/深度休眠；需要守护期间可从相应列表移出。\n\n重新检查无障碍服务连接情况。",
            "长按应用图标进入应用信息，在电池或后台使用设置中允许答题守护后台活动（如有）。\n\n系统有自启动管理时，仅为答题守护启用所需权限。系统提供最近任务锁定时，可按需使用。\n\n如未找到入口，请在系统设置搜索“后台”“电池”“无障碍”，或查阅对应品牌和机型官方说明。"
    };

    static int detected() {
        // Both fields are joined so a match in either counts, lowercased with Locale.ROOT so the
        // result does not depend on the user's locale; for example "Xiaomi" and "Redmi" give
        // "xiaomi redmi", which returns 0.
        String manufacturer = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) return 0;
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) return 1;
        if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme")) return 2;
        // Checks run in order and the first match wins, so a string containing both honor and
        // huawei returns 3.
        if (manufacturer.contains("honor")) return 3;
        if (manufacturer.contains("huawei")) return 4;
        if (manufacturer.contains("meizu")) return 5;
        if (manufacturer.contains("samsung")) return 6;
        // Any unrecognised manufacturer falls through to the generic guide at index 7.
        return 7;
    }

    /**
     * index must be within 0 to 7; any other value makes the array lookups throw.
     */
    static void open(Activity activity, int index) {
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = Ui.column(activity);
        scrollView.addView(content);
        Ui.text(content, BRANDS[index] + " · 设置提醒", 23);
        Ui.text(content, "当前设备：" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE, 12);
        Ui.text(content, "先结束守护，再由家长操作以下设置。菜单因机型和系统版本而异，可用设置内搜索查找。", 14);
        Ui.text(content, "1. 检查无障碍授权", 18);
        Ui.text(content, "在系统无障碍的已安装服务/下载的应用中，确认答题守护服务已开启。设置完成后返回 App，确认显示“无障碍服务已连接”。", 14);
        Ui.secondary(content, "打开无障碍设置", () -> safeOpen(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        Ui.text(content, "2. 减少后台清理", 18);
        Ui.text(content, STEPS[index], 15);
        // The package: URI points the details screen at this app rather than at a settings list.
        Ui.secondary(content, "打开本应用信息", () -> safeOpen(activity,
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))));
        Ui.secondary(content, "打开系统设置并搜索", () -> safeOpen(activity, new Intent(Settings.ACTION_SETTINGS)));
        Ui.text(content, "3. 先验证，再交手机", 18);
        Ui.text(content, "用 30 秒测试一轮：切到其他应用，等题目出现；再检查锁屏恢复、切换应用后的表现。系统更新、重启或清后台后，请重新打开 App 检查服务并由家长开始守护。自启动权限不代表会自动开始守护。", 14);
        Ui.text(content, "这些设置只能减少服务被清理，不能保证防强停、防卸载或无法绕过。不要关闭系统整体安全防护；不必给其他应用增加权限。允许后台运行可能增加耗电。", 13);
        // A null listener on the positive button still closes the dialog, since AlertDialog
        // buttons dismiss it by default.
        new AlertDialog.Builder(activity).setView(scrollView).setPositiveButton("知道了", null).show();
    }

    /**
     * startActivity throws when no activity handles the intent, which happens on ROMs without a
     * given settings screen; every exception becomes a long toast instead.
     */
    private static void safeOpen(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "当前系统没有此入口，请手动打开设置搜索", Toast.LENGTH_LONG).show();
        }
    }

    static void choose(Activity activity) {
        // which is the clicked position in BRANDS, so it is also the matching STEPS index.
        new AlertDialog.Builder(activity).setTitle("选择手机品牌")
                .setItems(BRANDS, (dialog, which) -> open(activity, which)).show();
    }
}
