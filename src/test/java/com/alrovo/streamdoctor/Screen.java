package com.alrovo.streamdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and drives MainActivity's code-built screen the way a user sees it: by its visible texts. */
final class Screen {
    private Screen() {
    }

    /** Every visible TextView under view, buttons included, in drawing order. */
    static List<TextView> views(View view) {
        List<TextView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        for (TextView text : views(view)) if (text.getText().length() > 0) found.add(text.getText().toString());
        return found;
    }

    /** The first visible TextView under view whose text is label, or null. */
    static TextView find(View view, String label) {
        for (TextView text : views(view)) if (label.contentEquals(text.getText())) return text;
        return null;
    }

    /** The first text field under view, as in the stream URL dialog. */
    static EditText field(View view) {
        for (TextView text : views(view)) if (text instanceof EditText) return (EditText) text;
        return null;
    }

    /** The status and value that a result row shows beside its title, or null when no row has it. */
    static String[] row(Activity activity, String title) {
        List<String> texts = texts(root(activity));
        int at = texts.indexOf(title);
        return at < 0 ? null : new String[]{texts.get(at + 2), texts.get(at + 3)};
    }

    /** The detail line that a result row shows under its title. */
    static String detail(Activity activity, String title) {
        List<String> texts = texts(root(activity));
        return texts.get(texts.indexOf(title) + 1);
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Runs the main looper until the run that a click started has finished and enabled the scan button again. */
    static void awaitRun(Activity activity) throws InterruptedException {
        View scan = find(root(activity), "RUN FULL DIAGNOSTIC");
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!scan.isEnabled() && System.currentTimeMillis() < deadline);
    }
}
