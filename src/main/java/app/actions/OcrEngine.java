/*
 * Captures the screen through the accessibility service, runs Tesseract text recognition on a
 * region, and reports word boxes, right-to-left flags and text to the core. captureAndRecognize
 * requests a screenshot whose callback runs on the engine's own thread through the executor. That
 * callback calls recognize, which crops, optionally upscales and preprocesses the bitmap, prepares
 * the trained-data files and a cached Tesseract instance, then collects words. Failure paths end
 * in either an empty result or reportFailure, and reportFailure also clears busy.
 */
package app.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OcrEngine {
  public final ReaderService service;
  public final HandlerThread thread;
  public final HandlerExecutor executor;
  /**
   * Language string the cached tessApi was initialised with; it stays empty until the first
   * successful init.
   */
  public String language;
  public long startTime;
  /**
   * Cleared by reportFailure and by a screenshot callback that finishes recognition.
   */
  public volatile boolean busy;
  public TessBaseAPI tessApi;

  public final Handler handler;

  public OcrEngine(ReaderService svc) {
    Intrinsics.checkNotNullParameter(svc, "svc");
    this.service = svc;
    // Priority 10 is the platform's background thread priority.
    HandlerThread thread = new HandlerThread("fsr-ocr", 10);
    thread.start();
    this.thread = thread;
    this.handler = new Handler(this.thread.getLooper());
    this.executor = new HandlerExecutor(this);
    this.language = "";
  }

  /**
   * Mode 0 reads a partial region; any other mode is treated as a full read, which changes the
   * upscale choice and the page segmentation.
   */
  public static final void recognize(OcrEngine engine, int mode, long requestId, Bitmap bitmap, Rect rect) {
    engine.getClass();
    Rect rClamped = new Rect(rect);
    // Clips the requested rectangle to the bitmap. If it misses the bitmap entirely or leaves
    // under 8 pixels on a side, an empty result is sent and OCR does not run.
    if (!rClamped.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) ||
        rClamped.width() < 8 || rClamped.height() < 8) {
      Core.ocrResult(mode, requestId, new int[0], new boolean[0], "");
      return;
    }
    boolean isFull = mode != 0;
    Core core = Core.INSTANCE;
    // Scale stays 1 unless the upscale flag is on, and values at or under 1.01 skip resizing.
    float scale = core.flag("ocr_upscale")
        ? Core.ocrUpscale(rClamped.width(), rClamped.height(), isFull)
        : 1.0f;
    // The crop can be the source bitmap itself when it covers all of it, which is why the end of
    // this method checks bmp against bitmap before recycling.
    Bitmap bmp = Bitmap.createBitmap(bitmap, rClamped.left, rClamped.top, rClamped.width(), rClamped.height());
    Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
    Bitmap processed;
    if (scale > 1.01f) {
      processed = Bitmap.createScaledBitmap(
          bmp,
          (int)(bmp.getWidth() * scale),
          (int)(bmp.getHeight() * scale),
          true);
    } else {
      processed = bmp;
    }
    Intrinsics.checkNotNull(processed);

    if (core.flag("ocr_contrast")) {
      int w = processed.getWidth();
      int h = processed.getHeight();
      // Reads every pixel into one array, lets the core rewrite it in place, and writes it back.
      // An immutable bitmap is first replaced by a mutable copy, and the old one is recycled only
      // if it was a scaled intermediate rather than the crop.
      int[] pixels = new int[w * h];
      processed.getPixels(pixels, 0, processed.getWidth(), 0, 0, processed.getWidth(), processed.getHeight());
      Core.ocrPreprocess(pixels);
      if (!processed.isMutable()) {
        Bitmap mutableCopy = processed.copy(Bitmap.Config.ARGB_8888, true);
        if (processed != bmp) {
          processed.recycle();
        }
        Intrinsics.checkNotNull(mutableCopy);
        processed = mutableCopy;
      }
      processed.setPixels(pixels, 0, processed.getWidth(), 0, 0, processed.getWidth(), processed.getHeight());
    }

    List coords = new ArrayList();
    List rtlFlags = new ArrayList();
    StringBuilder sb = new StringBuilder();

    String lang = core.get("ocr_lang");
    // A blank setting falls back to Arabic plus English.
    if (StringsKt.isBlank(lang)) {
      lang = "ara+eng";
    }

    TessBaseAPI api = null;
    Context ctx = engine.service;
    // The cached instance is reused only when the language string matches exactly. Any other value
    // recycles the old instance and rebuilds it.
    if (engine.tessApi != null && Intrinsics.areEqual(engine.language, lang)) {
      api = engine.tessApi;
    } else {
      try {
        TessBaseAPI old = engine.tessApi;
        if (old != null) {
          old.recycle();
        }
      } catch (Throwable ignored) {
      }
      engine.tessApi = null;

      try {
        File filesDir = ctx.getFilesDir();
        // init receives the parent ocr folder, because Tesseract looks for a tessdata subfolder
        // under the path it is given.
        File tessDir = new File(filesDir, "ocr");
        File tessdata = new File(tessDir, "tessdata");
        tessdata.mkdirs();

        // copy each language's trained data out of the assets once
        Iterable langs = StringsKt.split(lang, new char[]{'+'}, false, 0);
        // Language codes come from splitting on '+'; for example, "ara+eng" gives ara and eng.
        for (Iterator it = langs.iterator(); it.hasNext(); ) {
          String code = (String) it.next();
          File tfile = new File(tessdata, code + ".traineddata");
          File stamp = new File(tessdata, code + ".v1");
          // A stamp file next to each data file marks a finished copy; without the stamp, a file
          // left by an interrupted copy is copied again.
          if (tfile.isFile() && stamp.isFile()) {
            continue;
          }
          // Writes to a temp name and then renames, so the final name appears only with complete
          // contents. If the rename fails, the old file is deleted and the rename is retried.
          File tmpFile = new File(tessdata, code + ".tmp");
          InputStream in = ctx.getAssets().open("tessdata/" + code + ".traineddata");
          try {
            FileOutputStream out = new FileOutputStream(tmpFile);
            try {
              Intrinsics.checkNotNull(in);
              ByteStreamsKt.copyTo(in, out, 8192);
            } catch (Throwable outErr) {
              CloseableKt.closeFinally(out, outErr);
              throw outErr;
            }
            CloseableKt.closeFinally(out, null);
          } catch (Throwable inErr) {
            CloseableKt.closeFinally(in, inErr);
            throw inErr;
          }
          CloseableKt.closeFinally(in, null);
          if (!tmpFile.renameTo(tfile)) {
            tfile.delete();
            tmpFile.renameTo(tfile);
          }
          // The stamp is written last, after the data file is in place.
          FilesKt.writeBytes(stamp, new byte[]{1});
        }

        api = new TessBaseAPI();
        String path = tessDir.getPath();
        // A failed init leaves tessApi null, so the next call runs setup again.
        if (!api.init(path, lang, 1)) {
          api.recycle();
          api = null;
        } else {
          // Fixes the assumed image resolution at 300 DPI.
          api.setVariable("user_defined_dpi", "300");
          engine.tessApi = api;
          engine.language = lang;
        }
      } catch (Throwable setupErr) {
        Log.w("FSR.Ocr", "tess init", setupErr);
        api = null;
      }
    }

    if (api != null) {
      // Full reads use sparse-text segmentation (11); region reads use fully automatic
      // segmentation (3).
      int pageSeg = isFull ? 11 : 3;
      try {
        api.setPageSegMode(pageSeg);
        api.setImage(processed);
        // Runs recognition so the result iterator has results; the returned string itself is not
        // used.
        api.getUTF8Text();
        ResultIterator ri = api.getResultIterator();
        if (ri != null) {
          ri.begin();
          while (true) {
            // Level 2 walks word by word. Newlines and char 30 inside a word become spaces,
            // because char 30 is the word separator in the output.
            String word = ri.getUTF8Text(2);
            if (word != null) {
              word = StringsKt.replace(word, '\n', ' ', false);
              word = StringsKt.replace(word, (char)30, ' ', false);
              word = StringsKt.trim(word).toString();
            } else {
              word = null;
            }
            if (word == null) {
              word = "";
            }
            // Keeps only non-empty words with a confidence of at least 40.
            if (word.length() > 0 && ri.confidence(2) >= 40.0f) {
              Rect bbox = ri.getBoundingRect(2);
              // Maps boxes back to screen coordinates by dividing out the scale and adding the
              // crop origin. For example, scale 2, crop left 100 and box left 50 give 125.
              coords.add(rClamped.left + (int)(bbox.left / scale));
              coords.add(rClamped.top + (int)(bbox.top / scale));
              coords.add(rClamped.left + (int)(bbox.right / scale));
              coords.add(rClamped.top + (int)(bbox.bottom / scale));

              boolean hasArabic = false;
              for (int j = 0; j < word.length(); j++) {
                char ch = word.charAt(j);
                // A word is flagged right-to-left if any of its chars falls in the Arabic block,
                // U+0600 to U+06FF.
                if (ch >= '\u0600' && ch < '\u0700') {
                  hasArabic = true;
                  break;
                }
              }
              rtlFlags.add(hasArabic);

              // Char 30 goes between words, so word n lines up with coordinates 4n to 4n+3 and
              // with flag n.
              if (sb.length() > 0) {
                sb.append((char)30);
              }
              sb.append(word);
            }
            boolean hasMore = ri.next(2);
            if (!hasMore) {
              break;
            }
          }
          ri.delete();
        }
        // Clears the image and results but keeps the instance cached for the next call.
        api.clear();
      } catch (Throwable ocrErr) {
        Log.w("FSR.Ocr", "tesseract", ocrErr);
      }
    }

    // Frees only the intermediate bitmaps made here; the caller's bitmap is left for the caller to
    // recycle.
    if (processed != bmp) {
      processed.recycle();
    }
    if (bmp != bitmap) {
      bmp.recycle();
    }

    int[] coordArr = new int[coords.size()];
    {
      int idx = 0;
      for (Iterator it = coords.iterator(); it.hasNext(); idx++) {
        coordArr[idx] = ((Number)it.next()).intValue();
      }
    }
    boolean[] rtlArr = new boolean[rtlFlags.size()];
    {
      int idx = 0;
      for (Iterator it = rtlFlags.iterator(); it.hasNext(); idx++) {
        rtlArr[idx] = (Boolean)it.next();
      }
    }
    String resultText = sb.toString();
    Intrinsics.checkNotNullExpressionValue(resultText, "toString(...)");
    Core.ocrResult(mode, requestId, coordArr, rtlArr, resultText);
  }

  public final void reportFailure(long requestId, int mode) {
    this.busy = false;
    // Mode 2 reports -3 and every other mode reports -1 in the mode slot, with empty data.
    Core.ocrResult(mode == 2 ? -3 : -1, requestId, new int[0], new boolean[0], "");
  }

  public final void captureAndRecognize(int mode, long requestId, Rect region, boolean retryOnInterval) {
    // Accessibility screenshots need API 30; below that the request is dropped and no result is
    // sent.
    if (Build.VERSION.SDK_INT < 30) {
      return;
    }
    this.startTime = SystemClock.uptimeMillis();
    try {
      ScreenshotUtils.takeScreenshot(this.service, this.executor,
          new ScreenshotCallback(this, mode, requestId, region, retryOnInterval));
    } catch (Throwable error) {
      Log.w("FSR.Ocr", "screenshot", error);
      // A failure to even request the screenshot is reported the same way as a failed capture.
      this.reportFailure(requestId, mode);
    }
  }

  /** Releases the engine on its own thread, then lets the thread end. */
  public final void shutdown() {
    this.handler.post(new com.bralavan.screenreader.shizuku.DispatchTask(2, this));
    this.thread.quitSafely();
  }
}
