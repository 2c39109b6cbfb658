/*
 * Starts MainActivity through Host.start and prints its visible view tree depth first, with two
 * spaces of indent per level. Each view carrying an app resource id gets one line, with a
 * TextView's text in quotes.
 */
package com.renvovio.huaxingqiang;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovio.huaxingqiang.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a phone would and prints what the main screen shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start();
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Ids above 0x7f000000 belong to the app's own resource package, so framework views and
        // views without an id print nothing. Their children are still walked and indented one
        // level deeper.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
