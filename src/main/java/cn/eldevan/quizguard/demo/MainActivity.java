/*
 * Drives the app's only screen, a quiz-based usage guard. Each page throws away the old view tree
 * and builds a new scroll column, choosing among PIN setup, parent login, settings and the
 * active-session page. Session state comes from the running accessibility service when it is
 * connected, and from the stored Store otherwise, so the screen works either way. A 500 ms handler
 * loop, posted in onResume and removed in onPause, ends an expired session, rebuilds the page when
 * the session starts or stops, and otherwise refreshes the status line.
 */
package cn.eldevan.quizguard.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler();
    /**
     * Runs every tick. If either clock says the session is past its limit, the live service ends
     * it. With no service connected, the stored session is stopped and written back directly.
     */
    private final Runnable refresh = new Runnable() { public void run() {
        Session s = state();
        if (s.active && s.expired(SystemClock.elapsedRealtime(), System.currentTimeMillis())) {
            if (GuardService.live != null) GuardService.live.end("达到测试安全上限");
            else { s.stop(); store.save(s); }
        }
        // activePage records what show() last built. A mismatch means the session started or ended
        // elsewhere, so parent authorization is dropped before the page is rebuilt.
        if (activePage != s.active) { parentAuthorized = false; show(); }
        else updateStatus();
        // The loop reposts itself, so it keeps running until onPause removes it.
        handler.postDelayed(this, 500);
    }};
    private Store store; private TextView status; private LinearLayout box;
    private boolean activePage;
    private boolean parentAuthorized;
    /**
     * elapsedRealtime of the last PIN check that was actually performed, used to throttle local
     * checks.
     */
    private long lastStandaloneAttempt;

    @Override public void onCreate(Bundle b) { super.onCreate(b); store=new Store(this); QuestionSync.load(this); show(); }
    /**
     * Removing the callback before posting keeps a single copy of the loop pending.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(refresh); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
    /**
     * The connected service holds the running session, so its state wins over the stored copy.
     */
    private Session state() { return GuardService.live!=null ? GuardService.live.state() : store.load(); }

    /**
     * Every page starts here. It replaces the content view and reassigns box and status, so views
     * from the previous page are discarded. The insets listener pads the scroll view by the system
     * bar sizes and consumes the insets.
     */
    private void layout(String title) {
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true);
        box=Ui.column(this); scroll.addView(box); setContentView(scroll);
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        scroll.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});
        scroll.requestApplyInsets();
        Ui.brand(box); Ui.space(box,12); Ui.center(box,title,29);
        // status is reassigned on every layout, so updateStatus always writes to the current
        // page's label, even one that is hidden.
        status=Ui.center(box,"",13); status.setTextColor(Ui.MUTED); updateStatus();
    }
    private void updateStatus() {
        // Returns early while status is still null, before the first layout.
        if(status==null) return; Session s=state(); String service=GuardService.live==null?"无障碍服务未连接，当前不能拦截":"无障碍服务已连接";
        // Seconds round up: remainingMs 1500 gives (1500+999)/1000 = 2. The release countdown
        // takes the smaller remainder of the two clocks and is clamped at 0, so a changed wall
        // clock can only shorten it.
        String text=s.active?service+"\n"+(s.due()?"等待答对 2 道题":"距答题约 "+((s.remainingMs+999)/1000)+" 秒")+" · 安全解除剩余 "+Math.max(0,(Math.min(s.endElapsed-SystemClock.elapsedRealtime(),s.endWall-System.currentTimeMillis())+999)/1000)+" 秒":service; status.setText(text);
    }
    /**
     * Page priority: with no PIN, setup; during a session, the active page regardless of
     * authorization; otherwise login until authorized, then settings.
     */
    private void show() {
        activePage=state().active;
        if(!store.hasPin())setupPin(); else if(activePage)active(); else if(!parentAuthorized)parentLogin(); else configure();
    }
    private void setupPin() {
        layout("先设置家长密码"); status.setVisibility(View.GONE); Ui.image(box,R.drawable.parent_lock,138);
        Ui.center(box,"设置 6 位密码，只让家长来解除守护。",15); EditText a=Ui.pin(box,"输入 6 位数字"); EditText b=Ui.pin(box,"再次输入");
        Ui.button(box,"保存并进入设置",()->{
            String x=a.getText().toString(),y=b.getText().toString();
            // Requires exactly six digits, typed the same in both fields. For example, "12345", or
            // "123456" against "123457", falls through to the toast.
            if(x.matches("[0-9]{6}")&&x.equals(y)) {
                // Authorization is set only after setPin returns, so a failed save leaves the user
                // on setup.
                try { store.setPin(x); parentAuthorized=true; show(); }
                catch(Exception unavailable) { toast("密码保存失败，请重试"); }
            }
            else toast("请输入两次相同的 6 位数字密码");
        });
        Ui.text(box,"请先由成人测试，再交给孩子。答题可离线使用，题库联网更新需在家长设置中另行开启。",14);
    }
    private void parentLogin() {
        layout("家长验证"); status.setVisibility(View.GONE); Ui.center(box,"输入密码，开启今天的守护",16); Ui.image(box,R.drawable.parent_lock,145);
        Ui.keypad(box,"验证并进入",pin->{if(verifyStandalone(pin)){parentAuthorized=true;show();}else toast("密码错误或尝试过快");});
    }
    /**
     * Any try within 1500 ms of the last checked one is rejected without a check, and the
     * timestamp is not moved. Tries at 0, 1000 and 1600 ms are checked, rejected and checked.
     */
    private boolean verifyStandalone(String pin){
        long now=SystemClock.elapsedRealtime();
        if(now-lastStandaloneAttempt<1500L)return false;
        lastStandaloneAttempt=now;
        return store.checkPin(pin);
    }

    /**
     * Rebuilt from Store values each time, including after a duration is picked in the dialog.
     */
    private void configure() {
        layout("给快乐一点节奏"); status.setVisibility(View.GONE); Ui.center(box,"自由使用，到时学一点",17); Ui.space(box,12);
        LinearLayout timeCard=Ui.card(box,Ui.MINT); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); timeCard.addView(row);
        LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); row.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Ui.text(left,store.duration()+" 秒",40); Ui.text(left,"每轮使用时间",15);
        LinearLayout rightArt=new LinearLayout(this); rightArt.setOrientation(LinearLayout.VERTICAL); row.addView(rightArt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1.15f));
        Ui.image(rightArt,R.drawable.book_sprout,128);
        timeCard.setContentDescription("每轮使用时间 "+store.duration()+" 秒，点击修改"); timeCard.setFocusable(true);
        // The chosen row index maps into the seconds array; row 2 stores 120. configure() then
        // rebuilds the card with the new value.
        timeCard.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("每轮使用多久？")
                .setItems(new String[]{"30 秒 · 快速测试","60 秒","2 分钟","5 分钟"},(d,i)->{store.duration(new int[]{30,60,120,300}[i]);configure();}).show());
        Ui.space(box,8); Ui.subjects(box); Ui.space(box,18);
        Ui.button(box,"开启守护",()->{
            // Starting needs the service. Modes other than 0 also need at least one chosen app, or
            // the settings page opens instead.
            if(GuardService.live==null)authorize();
            else if(store.mode()!=0&&store.allowed().isEmpty())advancedSettings();
            else new AlertDialog.Builder(this).setTitle("准备好交手机了吗？")
                .setMessage("每 "+store.duration()+" 秒答对 2 道不同学科的题，即可继续使用。家长密码可随时结束；本轮体验最多 10 分钟自动解除。")
                .setNegativeButton("再等等",null).setPositiveButton("开始守护",(d,w)->{
                    // Checked again because the service can disconnect while the dialog is open.
                    if(GuardService.live==null){toast("服务未连接，请先开启授权");return;}
                    // Seconds become milliseconds, so 30 becomes 30000.
                    GuardService.live.begin(store.duration()*1000L);
                    // Clears authorization, so the settings page needs the PIN again once this
                    // session ends.
                    parentAuthorized=false;show();
                }).show();
        });
        // A fresh status label is made here because the one from layout was hidden, so the service
        // line sits below the buttons.
        Ui.secondary(box,"家长设置",this::advancedSettings); status=Ui.center(box,"",12); status.setTextColor(Ui.MUTED); updateStatus();
        String mode = store.mode()==0 ? "所有应用 · 到时答题"
                : store.mode()==2 ? "增强模式 · 应用白名单"
                : "指定应用 · 到时答题";
        Ui.center(box,mode+"\n体验版 0.3.0 · 每轮最多 10 分钟",12).setTextColor(Ui.MUTED);
        // Updates only with parent consent. The callback skips the toast if the activity is
        // finishing.
        if(store.bankConsent())QuestionSync.update(this,false,message->{if(!isFinishing())toast(message);});
    }
    private void authorize() {
        new AlertDialog.Builder(this).setTitle("开启守护所需的授权")
            .setMessage("通过无障碍服务识别当前应用并显示答题。只读取窗口所属应用，不读取页面文字，不上传使用记录。增强模式还会尝试拦截桌面和设置；家长密码可解除。题库联网更新由家长单独开启。请在系统设置中手动开启答题守护服务。")
            .setNegativeButton("暂不开启",null).setPositiveButton("同意并前往",(d,w)->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show();
    }
    /**
     * Choices stay in widgets and the chosen set until save; only the consent box writes sooner.
     */
    private void advancedSettings(){
        layout("家长设置");
        Ui.text(box,"01  授权",21);
        Ui.text(box,"通过无障碍服务识别应用切换、显示答题界面。只读取窗口所属应用，不读取页面文字，不记录运营日志。",15);
        Ui.secondary(box,"授权／检查无障碍服务",this::authorize);
        Ui.text(box,"02  测试方式",21);
        RadioGroup mode=new RadioGroup(this); box.addView(mode);
        String[] labels={"到时答题：平时自由使用所有应用（推荐）","指定应用：到时只拦下面选中的应用","增强模式：提前拦桌面和未允许的应用"};
        // Radio ids are 100 plus the mode index, so subtracting 100 gives the mode back: id 102 is
        // mode 2.
        for(int i=0;i<3;i++){RadioButton r=new RadioButton(this);r.setId(100+i);r.setText(labels[i]);mode.addView(r);}
        mode.check(100+store.mode());
        Ui.text(box,"到时答题模式平时没有遮罩，可正常使用桌面、应用及其弹窗；到时间才显示题目。电话、系统状态栏、锁屏等仍豁免。",14);
        EditText duration=new EditText(this); duration.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); duration.setSingleLine(); duration.setText(String.valueOf(store.duration())); duration.setHint("每轮秒数：10–300"); box.addView(duration);
        Ui.text(box,"计时口径：本轮亮屏且已解锁的使用时间；切换应用不重置。默认 30 秒，答对 2 题再放行同样时长。",14);
        LinearLayout apps=new LinearLayout(this); apps.setOrientation(LinearLayout.VERTICAL); box.addView(apps);
        // The checkboxes edit this set, and save passes it to store.configure.
        Ui.text(apps,"03  选择应用",21); Set<String> chosen=store.allowed();
        for(Apps.Item item:Apps.list(this)){CheckBox c=new CheckBox(this);c.setText(item.label);c.setChecked(chosen.contains(item.pkg));apps.addView(c);c.setOnCheckedChangeListener((b,checked)->{if(checked)chosen.add(item.pkg);else chosen.remove(item.pkg);});}
        apps.setVisibility(store.mode()==0?View.GONE:View.VISIBLE);
        // The app list is hidden only for mode 0, radio id 100.
        mode.setOnCheckedChangeListener((group,id)->apps.setVisibility(id==100?View.GONE:View.VISIBLE));
        Ui.button(box,"保存并返回",()->{
            int selected=mode.getCheckedRadioButtonId()-100;
            if(selected!=0&&chosen.isEmpty()){toast("至少选择一个用于测试的应用");return;}
            // Empty or non-numeric input leaves 0, which the range check rejects. Accepted values
            // run from 10 to 300 inclusive.
            int seconds=0;try{seconds=Integer.parseInt(duration.getText().toString());}catch(Exception ignored){}
            if(seconds<10||seconds>300){toast("每轮时长请输入 10–300 秒");return;}
            // Both checks come first and return before any write, so invalid input saves nothing.
            store.configure(chosen,selected);store.duration(seconds);configure();
        });
        Ui.text(box,"04  手机设置提醒",21);
        Ui.text(box,"减少系统清理导致的守护失效。请先保存上面的设置，再打开系统页面。",14);
        // The same detected() index picks the brand label and the guide that opens.
        Ui.secondary(box,"查看本机建议 · "+DeviceGuides.BRANDS[DeviceGuides.detected()],()->DeviceGuides.open(this,DeviceGuides.detected()));
        Ui.secondary(box,"查看其他品牌设置",()->DeviceGuides.choose(this));
        Ui.text(box,"05  题库更新",21);
        TextView bankSummary=Ui.text(box,QuestionSync.summary(),15);
        Ui.text(box,"题库由管理员维护，更新后不用重新安装 App。已有题库可离线使用；更新失败保留原题库。",14);
        CheckBox consent=new CheckBox(this);
        consent.setText("允许联网检查并下载题库");consent.setChecked(store.bankConsent());box.addView(consent);
        consent.setOnCheckedChangeListener((b,checked)->{
            // Unchecking writes at once. Checking waits for the dialog; declining or cancelling
            // unticks the box, which runs this listener again with false.
            if(!checked){store.bankConsent(false);return;}
            new AlertDialog.Builder(this).setTitle("联网更新题库")
                .setMessage("将连接 quiz-updates.example 下载已发布题目。不会上传家长密码、孩子答案或手机应用记录。服务端会处理连接所需的 IP 等网络信息。开启后进入家长页面最多每 6 小时检查一次，也可手动更新。可随时关闭。")
                .setNegativeButton("暂不开启",(d,w)->consent.setChecked(false))
                .setOnCancelListener(d->consent.setChecked(false))
                .setPositiveButton("同意开启",(d,w)->{
                    store.bankConsent(true);
                    // Runs a forced update right after consent, and the callback refreshes the
                    // bank summary.
                    QuestionSync.update(this,true,message->{
                        if(!isFinishing()){bankSummary.setText(QuestionSync.summary());toast(message);}
                    });
                }).show();
        });
        Ui.secondary(box,"立即检查题库更新",()->QuestionSync.update(this,true,message->{
            if(!isFinishing()){bankSummary.setText(QuestionSync.summary());toast(message);}
        }));
        Ui.secondary(box,"隐私与使用说明",()->{
            // Falls back to a toast when no app can open the page.
            try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://quiz-updates.example/privacy")));}
            catch(Exception error){toast("请在浏览器访问 quiz-updates.example/privacy");}
        });
        Ui.text(box,"这不是系统级锁定工具：不能保证阻止强停、卸载或撤销权限。无广告、无设备管理员权限；只有家长开启后才下载题库。",14);
    }
    /**
     * Mode 0 offers a home button. The other modes list one button per allowed package, each
     * asking the service to launch it.
     */
    private void active() {
        layout("安心玩，到时学一点"); Ui.image(box,R.drawable.book_sprout,160); Ui.subjects(box); Ui.space(box,12);
        if(store.mode()==0){
            Ui.text(box,"现在可以正常使用其他应用。到时间会弹出题目，答对后遮罩消失，继续使用原应用。",16);
            Ui.button(box,"返回桌面，自由使用手机",()->{
                // If no home screen handles the intent, the user is told to press the home key.
                try{startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));}catch(Exception e){toast("请按手机的主页键返回桌面");}
            });
        }else {
            Ui.text(box,"选择一个应用开始测试。返回桌面、切换应用后，再检查限制是否仍生效。",16);
            for(String pkg:store.allowed()) Ui.button(box,"打开 "+Apps.label(this,pkg),()->{if(GuardService.live==null||!GuardService.live.launchAllowed(pkg)) toast("无法打开应用，请检查服务与答题状态");});
        }
        // With the service connected, unlock checks the PIN and pinError supplies the message.
        // Without it, the throttled local check runs, and this code stops, saves and logs the
        // stored session itself. On success the dialog closes, authorization is granted and show()
        // rebuilds the page.
        Ui.secondary(box,"家长解除",()->{LinearLayout p=Ui.column(this);Ui.center(p,"家长验证",28);Ui.center(p,"输入密码，结束本轮守护",15);Ui.image(p,R.drawable.parent_lock,120);ScrollView s=new ScrollView(this);s.addView(p);AlertDialog d=new AlertDialog.Builder(this).setView(s).create();Ui.keypad(p,pin->{if(GuardService.live!=null?GuardService.live.unlock(pin):verifyStandalone(pin)){if(GuardService.live==null){Session st=store.load();st.stop();store.save(st);store.log("服务离线，家长解除本轮状态");}d.dismiss();parentAuthorized=true;show();}else toast(GuardService.live!=null?GuardService.live.pinError():"密码错误或尝试过快");});Ui.secondary(p,"返回",d::dismiss);d.show();});
        Ui.text(box,"测试上限 10 分钟，到时自动结束。电话、紧急呼叫与系统锁屏不拦截。",14);
    }
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
}
