/*
 * Starts the app the way the launcher does and prints the resulting screen. It is a runnable
 * demonstration rather than a check, so it asserts nothing. EntryActivity is built from a
 * MAIN/LAUNCHER intent, the intent it starts is handed to a new GameActivity, and the main looper
 * is drained. The GameActivity's decor view tree is then printed depth first, one line per view.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches EntryActivity as the launcher does, follows the intent it starts
 * to GameActivity and prints what the screen then holds. Run with
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the create, start and resume steps, so EntryActivity has already started
        // its next activity when this returns.
        Activity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        System.out.println("EntryActivity started " + started.getComponent().getClassName() + ", finishing: " + entry.isFinishing());
        // Builds GameActivity from the exact intent EntryActivity started, so any data or extras
        // it set are kept.
        Activity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        // Drains work posted to the main thread so views added after resume appear in the dump.
        ShadowLooper.idleMainLooper();
        System.out.println(game.getClass().getSimpleName() + " screen:");
        print(game.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints one line per view and then recurses into the view's children, adding two spaces of
     * indent per level.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Looking up the name of NO_ID would throw Resources.NotFoundException, so the id is
        // printed only when it is set.
        if (view.getId() != View.NO_ID) {
            line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Both INVISIBLE and GONE print as "hidden".
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : " hidden");
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
