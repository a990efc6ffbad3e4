/*
 * Exercises text recognition on the connected service in three ways: bitmaps drawn here and passed
 * straight to OcrEngine.recognize, the OCR-now row of the settings screen that takes a real
 * screenshot through ShadowScreenshotService, and the busy guard that turns a second request into
 * the error earcon. Direct calls only need settle afterwards, while screenshot-driven runs use
 * runOcr, which first moves the clock past the engine's spacing and then drains the OCR thread.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.actions.OcrEngine;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.Screens;
import com.googlecode.tesseract.android.TessBaseAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OcrTest extends Screens {
    /** Lets the engine's 400 ms spacing pass, then runs its screenshot and recognition. */
    private static void runOcr(ReaderService service) {
        // Idling the main looper for 500 ms runs the delayed screenshot request, which is posted
        // no earlier than the 400 ms spacing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(service.ocr.thread.getLooper()).idle();
        Harness.settle(service);
    }

    private static Bitmap drawn(int w, int h, int background, String... lines) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at y 60, 120, 180 and so on, so two 40 px lines fit the 160 px bitmap
            // the first test draws, and stay apart enough to be read as separate lines.
            canvas.drawText(lines[i], 20, 60 + 60 * i, paint);
        }
        return bmp;
    }

    @Test
    public void drawnTextIsRecognisedLineByLineAndSpoken() {
        ReaderService service = Harness.connect();
        Core.INSTANCE.set("ocr_lang", "eng");
        Bitmap bmp = drawn(420, 160, Color.WHITE, "HELLO WORLD", "GOOD MORNING");
        OcrEngine.recognize(service.ocr, 0, 1L, bmp, new Rect(0, 0, 420, 160));
        Harness.settle(service);
        assertEquals("HELLO WORLD\nGOOD MORNING", Harness.spoken().get(Harness.spoken().size() - 1));
    }

    /** Keeps the image the engine hands to the recogniser. */
    static final class Recorder extends TessBaseAPI {
        Bitmap image;

        @Override public void setImage(Bitmap bmp) {
            // A copy keeps the pixels as they were handed over, so the assertions see the prepared
            // image even if the bitmap is changed or reused afterwards.
            image = bmp.copy(Bitmap.Config.ARGB_8888, false);
            super.setImage(bmp);
        }
    }

    @Test
    public void upscaleAndContrastSettingsChangeTheImage() {
        ReaderService service = Harness.connect();
        Core.INSTANCE.set("ocr_lang", "eng");
        Recorder recorder = new Recorder();
        // The recorder is installed directly, with a language set, so recognize uses it in place
        // of an engine the service would otherwise set up.
        service.ocr.tessApi = recorder;
        service.ocr.language = "eng";
        Bitmap grey = drawn(60, 40, Color.GRAY, "A");
        OcrEngine.recognize(service.ocr, 0, 1L, grey, new Rect(0, 0, 60, 40));
        // With both flags off, the 60 px grey image arrives unchanged: same width, same grey
        // pixel.
        assertEquals(60, recorder.image.getWidth());
        assertEquals(Color.GRAY, recorder.image.getPixel(1, 1));
        Core.INSTANCE.setFlag("ocr_upscale", true);
        Core.INSTANCE.setFlag("ocr_contrast", true);
        OcrEngine.recognize(service.ocr, 0, 2L, grey, new Rect(0, 0, 60, 40));
        // With both flags on, the same image arrives at twice the width, 120 px, and contrast has
        // pushed the grey background to pure white.
        assertEquals(120, recorder.image.getWidth());
        assertEquals(Color.WHITE, recorder.image.getPixel(1, 1));
    }

    @Test
    public void ocrNowRowRecognisesTheScreenAndReportsItsFailure() {
        ReaderService service = Harness.connect();
        Harness.switchSoundsOn(service);
        Core.INSTANCE.set("ocr_lang", "eng");
        DisplayMetrics display = service.getResources().getDisplayMetrics();
        ShadowScreenshotService.show(service, drawn(display.widthPixels, display.heightPixels, Color.WHITE, "HELLO WORLD", "GOOD MORNING"));
        launch().openScreen("ocr");
        click(activity.getString(R.string.row_ocr_now));
        // Busy is set as soon as the row is clicked, before the delayed screenshot has run.
        assertTrue(service.ocr.busy);
        runOcr(service);
        assertFalse(service.ocr.busy);
        assertEquals("HELLO WORLD\nGOOD MORNING", Harness.spoken().get(Harness.spoken().size() - 1));
        assertFalse(Harness.earconPlayed(service, "error"));
        // A screenshot the system refuses ends in the error earcon.
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        click(activity.getString(R.string.row_ocr_now));
        runOcr(service);
        assertFalse(service.ocr.busy);
        assertTrue(Harness.earconPlayed(service, "error"));
    }

    @Test
    public void secondRequestWhileBusyReportsBusy() {
        ReaderService service = Harness.connect();
        Harness.switchSoundsOn(service);
        // The looper is not run between the two calls, so the first request is still pending and
        // busy when the second one arrives.
        Core.run("{\"type\":\"READER_OCR_SCREEN\"}", false);
        assertFalse(Harness.earconPlayed(service, "error"));
        Core.run("{\"type\":\"READER_OCR_SCREEN\"}", false);
        assertTrue(Harness.earconPlayed(service, "error"));
        // The pending request is drained so that it does not run into the next test.
        runOcr(service);
    }
}
