package cn.eldevan.quizguard.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Test helper: finds views in a tree by type and text. */
final class Views {
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, v -> type.isInstance(v), found);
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

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Predicate<View> match, List<T> found) {
        if (match.test(view)) found.add((T) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
    }
}
