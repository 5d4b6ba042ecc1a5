/*
 * Builds the app's screens in code with static helpers that each create a view, style it with the
 * shared palette and dp-scaled sizes, append it to the given LinearLayout and usually return it
 * for further tweaks. Screens are assembled by calling these helpers on a column in the order the
 * views should appear. surface supplies the rounded backgrounds reused by almost every helper.
 * keypad keeps the typed digits in a buffer shared by its key and submit listeners and passes them
 * to a PinAction.
 */
package cn.eldevan.quizguard.demo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Opaque ARGB colors; the top byte 0xff gives full alpha.
     */
    static final int BG = 0xfffff9ef, INK = 0xff123926, MUTED = 0xff667763, TEAL = 0xff145c3a, MINT = 0xffe7f2da, GOLD = 0xffeab246;

    /**
     * Receives the digits typed on a keypad; the string can be empty or shorter than six digits,
     * because submit does not check the length.
     */
    interface PinAction { void accept(String pin); }

    /**
     * Converts dp to pixels, rounding by adding 0.5 before the int cast truncates; at density
     * 2.75, 18 dp gives 49.5 + 0.5 = 50 px.
     */
    static int dp(Context c,int v){return (int)(v*c.getResources().getDisplayMetrics().density+.5f);}
    /**
     * The corner radius is in dp; with stroke set, a 1 dp outline is drawn around the fill.
     */
    static GradientDrawable surface(Context c,int color,int r,boolean stroke){GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c,r)); if(stroke)d.setStroke(dp(c,1),0xffcdddc5); return d;}
    /**
     * Root vertical container with the page background and padding; the caller must attach it to a
     * window or parent itself.
     */
    static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(dp(c,24),dp(c,20),dp(c,24),dp(c,18));l.setBackgroundColor(BG);return l;}
    /**
     * Text of 23 sp or more is made bold, so 23 renders bold and 22 does not.
     */
    static TextView text(LinearLayout l,String s,int sp){TextView t=new TextView(l.getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(INK);t.setLineSpacing(dp(l.getContext(),3),1f);t.setPadding(0,dp(l.getContext(),6),0,dp(l.getContext(),6));if(sp>=23)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);l.addView(t);return t;}
    static TextView center(LinearLayout l,String s,int sp){TextView t=text(l,s,sp);t.setGravity(Gravity.CENTER);return t;}
    /**
     * Adds a blank 1 px wide view whose height in dp makes a vertical gap.
     */
    static void space(LinearLayout l,int h){l.addView(new View(l.getContext()),new LinearLayout.LayoutParams(1,dp(l.getContext(),h)));}
    /**
     * The card fills the width and wraps its content.
     */
    static LinearLayout card(LinearLayout l,int c){Context x=l.getContext();LinearLayout card=new LinearLayout(x);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(x,18),dp(x,18),dp(x,18),dp(x,18));card.setBackground(surface(x,c,24,false));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(x,10),0,dp(x,10));l.addView(card,p);return card;}
    /**
     * Hidden from accessibility services; the image spans the width at a fixed dp height, and
     * FIT_CENTER keeps its aspect ratio inside that box.
     */
    static ImageView image(LinearLayout l,int drawable,int heightDp){ImageView v=new ImageView(l.getContext());v.setImageResource(drawable);v.setScaleType(ImageView.ScaleType.FIT_CENTER);v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);l.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(l.getContext(),heightDp)));return v;}

    /**
     * Centered 48 dp row holding the logo, which is hidden from accessibility, followed by the app
     * name in bold.
     */
    static void brand(LinearLayout l){Context c=l.getContext();LinearLayout r=new LinearLayout(c);r.setGravity(Gravity.CENTER);l.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(c,48)));ImageView logo=new ImageView(c);logo.setImageResource(R.drawable.book_sprout);logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);r.addView(logo,new LinearLayout.LayoutParams(dp(c,48),dp(c,40)));TextView name=new TextView(c);name.setText("答题守护");name.setTextColor(TEAL);name.setTextSize(21);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);r.addView(name);}

    static Button button(LinearLayout l,String s,Runnable r){return buttonStyle(l,s,r,false);}
    static Button secondary(LinearLayout l,String s,Runnable r){return buttonStyle(l,s,r,true);}
    /**
     * quiet selects the outlined style: page-colored fill with a stroke and TEAL text. Otherwise
     * the fill is TEAL with white text. Clearing the tint list keeps any theme tint from
     * recoloring the ripple drawable, and the click listener simply runs r.
     */
    private static Button buttonStyle(LinearLayout l,String s,Runnable r,boolean quiet){Context c=l.getContext();Button b=new Button(c);b.setText(s);b.setTextSize(17);b.setAllCaps(false);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(quiet?TEAL:Color.WHITE);b.setBackgroundTintList(null);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2266aa66),surface(c,quiet?BG:TEAL,28,quiet),null));b.setPadding(dp(c,14),dp(c,8),dp(c,14),dp(c,8));b.setMinHeight(dp(c,54));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(c,6),0,dp(c,6));l.addView(b,p);b.setOnClickListener(v->r.run());return b;}
    /**
     * Prefixes the label with a letter from its index: 0 gives "A", and 2 gives "C" followed by
     * three spaces and the label. It then swaps the secondary background for a white stroked card
     * and left-aligns the text.
     */
    static Button option(LinearLayout l,int i,String label,Runnable r){Button b=secondary(l,(char)('A'+i)+"   "+label,r);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);b.setTextSize(19);b.setMinHeight(dp(l.getContext(),58));b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33669966),surface(l.getContext(),Color.WHITE,16,true),null));return b;}
    /**
     * Shows at most nine categories in rows of three equal-weight cells. With seven categories,
     * rows start at 0, 3 and 6, and the last row's single cell takes the whole width. The later
     * text size of 14 is the one that applies.
     */
    static void subjects(LinearLayout l){String[] c=QuestionBank.categories();for(int row=0;row<Math.min(9,c.length);row+=3){LinearLayout r=new LinearLayout(l.getContext());l.addView(r);for(int i=row;i<Math.min(row+3,Math.min(9,c.length));i++){TextView t=new TextView(l.getContext());String name=c[i];t.setText(name);t.setTextSize(17);t.setTextColor(INK);t.setGravity(Gravity.CENTER);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setBackground(surface(l.getContext(),MINT,24,false));t.setTextSize(14);t.setMaxLines(1);t.setEllipsize(TextUtils.TruncateAt.END);t.setContentDescription(name);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(l.getContext(),42),1);p.setMargins(dp(l.getContext(),4),dp(l.getContext(),6),dp(l.getContext(),4),dp(l.getContext(),6));r.addView(t,p);}}}

    /**
     * Draws two equal segments; each segment whose index is below watched uses the filled color,
     * so watched 1 fills only the first, and 0 or 2 give none or both.
     */
    static void progress(LinearLayout l,int watched){LinearLayout r=new LinearLayout(l.getContext());l.addView(r);for(int i=0;i<2;i++){View v=new View(l.getContext());v.setBackground(surface(l.getContext(),i<watched?0xff63a74f:0xffd9eaca,8,false));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(l.getContext(),9),1);p.setMargins(0,dp(l.getContext(),8),dp(l.getContext(),8),dp(l.getContext(),12));r.addView(v,p);}}

    /**
     * Numeric password field whose LengthFilter stops input after six characters.
     */
    static EditText pin(LinearLayout l,String hint){EditText e=new EditText(l.getContext());e.setSingleLine(true);e.setHint(hint);e.setTextColor(INK);e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});e.setTextSize(22);e.setGravity(Gravity.CENTER);int p=dp(l.getContext(),12);e.setPadding(p,p,p,p);e.setBackground(surface(l.getContext(),MINT,22,false));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(l.getContext(),54));lp.setMargins(0,dp(l.getContext(),6),0,dp(l.getContext(),6));l.addView(e,lp);return e;}

    /**
     * Uses the default submit label.
     */
    static void keypad(LinearLayout l,PinAction a){keypad(l,"验证并结束",a);}
    /**
     * The buffer b belongs only to this keypad. refresh redraws six markers, one filled for each
     * digit typed, and announces the count. The clear key empties b, the delete key removes the
     * last digit if there is one, and each digit key appends only while b has fewer than six.
     * Submit copies b, clears and redraws it before calling a, so a retry after a rejected PIN
     * starts empty.
     */
    static void keypad(LinearLayout l,String submitLabel,PinAction a){StringBuilder b=new StringBuilder();TextView display=center(l,"○   ○   ○   ○   ○   ○",23);display.setBackground(surface(l.getContext(),MINT,25,false));display.setPadding(0,dp(l.getContext(),14),0,dp(l.getContext(),14));Runnable refresh=()->{StringBuilder s=new StringBuilder();for(int i=0;i<6;i++)s.append(i<b.length()?"●":"○").append(i<5?"   ":"");display.setText(s);display.setContentDescription("已输入 "+b.length()+" 位密码");};space(l,10);for(String[] row:new String[][]{{"1","2","3"},{"4","5","6"},{"7","8","9"},{"清空","0","删除"}}){LinearLayout r=new LinearLayout(l.getContext());l.addView(r);for(String n:row){Button key=new Button(l.getContext());key.setText(n);key.setTextSize(n.length()>1?15:24);key.setTextColor(INK);key.setTypeface(Typeface.DEFAULT,Typeface.BOLD);key.setBackgroundTintList(null);key.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2266aa66),surface(l.getContext(),MINT,17,false),null));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(l.getContext(),48),1);p.setMargins(dp(l.getContext(),4),dp(l.getContext(),4),dp(l.getContext(),4),dp(l.getContext(),4));r.addView(key,p);key.setOnClickListener(v->{if(n.equals("清空"))b.setLength(0);else if(n.equals("删除")){if(b.length()>0)b.deleteCharAt(b.length()-1);}else if(b.length()<6)b.append(n);refresh.run();});}}space(l,8);button(l,submitLabel,()->{String code=b.toString();b.setLength(0);refresh.run();a.accept(code);});}
}
