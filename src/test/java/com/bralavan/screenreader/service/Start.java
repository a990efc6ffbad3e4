package com.bralavan.screenreader.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import companion.CompanionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric as Android would (App, then MainActivity on its root menu,
 * then ReaderService created and connected, with the host stand-ins installed) and prints what it shows and
 * says; a hover over a node shows the service's first words.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Harness.installShizuku(false);
        CompanionApp.install(RuntimeEnvironment.getApplication(), "2.4", 120, true);
        System.out.println("== host stand-ins installed: Shizuku server, companion app " + CompanionApp.PKG);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        texts(root, shown);
        System.out.println("== MainActivity shows:");
        for (String s : shown) System.out.println("  " + s);
        // A view not yet laid out can report zero width or height, and createBitmap rejects a zero
        // size, so each side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target folder when it is missing, so the stream below can open; its
        // result is not checked.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/start.png");

        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();
        // onServiceConnected is called by hand, since building the service with create only runs
        // its creation step.
        service.onServiceConnected();
        Harness.settle(service);
        System.out.println("== ReaderService connected, core ready: " + Core.INSTANCE.getReady());

        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText("Hello from the screen reader");
        node.setVisibleToUser(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        shadowOf(event).setSourceNode(node);
        service.onAccessibilityEvent(event);
        Harness.settle(service);
        List<String> said = Harness.spoken();
        System.out.println("== ReaderService says:");
        for (String s : said) System.out.println("  " + s);
        // containsAll ignores order and extra texts, so other views on the menu do not affect the
        // check.
        assertTrue(shown.containsAll(List.of("Gestures", "Speech", "Sounds", "Verbosity", "Companion app", "App profiles",
                "Custom labels", "Advanced", "About", "Accessibility settings")));
        assertTrue(Core.INSTANCE.getReady());
        assertTrue(said.contains("Hello from the screen reader"));
    }

    private static void texts(View v, List<String> out) {
        // Only views with non-empty text are collected, and the walk goes depth-first in child
        // order, so texts come out in layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
