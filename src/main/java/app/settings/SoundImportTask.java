/*
 * Sound work posted from MainActivity, in one of two modes fixed by the constructor. Mode 0 resets
 * the service's EarconPlayer and, 250 ms later, posts a ServiceDelayTask for the same index. Mode
 * 1 copies a sound chosen by Uri into the player's custom folder under the name at that index of
 * EarconPlayer.soundNames, writing to a .part file that is renamed only after a complete copy, and
 * records its source and display name in Core. The outcome, a string resource id or 0 on success,
 * is posted back as a ReaderActionTask.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.bralavan.screenreader.R;
import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.actions.EarconPlayer;
import app.actions.ReaderActionTask;
import app.actions.ServiceDelayTask;
import app.screenreader.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Runnable used by MainActivity to reset the service sounds or to import a custom sound file.
 */
public final class SoundImportTask implements Runnable {
    public final int mode;
        public final MainActivity activity;
        /**
         * In mode 1 an index into EarconPlayer.soundNames, so it must lie within that array; mode
         * 0 only passes it to ServiceDelayTask.
         */
        public final int everyN;
        /**
         * A ReaderService in mode 0 and a Uri in mode 1, cast back in run.
         */
        public final Object target;

        public SoundImportTask(ReaderService s, MainActivity a, int e) {
            this.mode = 0;
            this.target = s;
            this.activity = a;
            this.everyN = e;
        }

        public SoundImportTask(MainActivity a, int k, Uri u) {
            this.mode = 1;
            this.activity = a;
            this.everyN = k;
            this.target = u;
        }

        @Override
        public final void run() {
            Object target = this.target;
            MainActivity activity = this.activity;
            int i = this.everyN;

            switch (mode) {
                case 0: {
                    int[] iArr = MainActivity.ids;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    ReaderService s = (ReaderService) target;
                    s.getEarconPlayer().reset();
                    activity.handler.postDelayed(new ServiceDelayTask(s, i, 3), 250L);
                    return;
                }

                default: {
                    int[] iArr2 = MainActivity.ids;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    Uri uri = (Uri) target;
                    Intrinsics.checkNotNullParameter(uri, "$uri");
                    String[] strArr = EarconPlayer.soundNames;
                    Context ctx = activity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(ctx, "getApplicationContext(...)");
                    // A separate EarconPlayer built on the application context, used here only for
                    // its customDir.
                    EarconPlayer sounds = new EarconPlayer(ctx);

                    // Stays snd_err_read unless a later step overwrites it, so a failed query, a
                    // null input stream or any thrown error reports a read error.
                    int result = R.string.snd_err_read;
                    try {
                        Cursor query = ctx.getContentResolver().query(uri, null, null, null, null);
                        String filename = "";
                        // -1 marks an unknown size, which passes the check below; the limit is
                        // then enforced while copying.
                        long size = -1L;
                        if (query != null) {
                            try {
                                if (query.moveToFirst()) {
                                    int sizeIndex = query.getColumnIndex("_size");
                                    int nameIndex = query.getColumnIndex("_display_name");
                                    // _size and _display_name are the OpenableColumns names;
                                    // either may be missing or null, in which case the defaults
                                    // stay.
                                    if (sizeIndex >= 0 && !query.isNull(sizeIndex)) {
                                        size = query.getLong(sizeIndex);
                                    }
                                    if (nameIndex >= 0) {
                                        String name = query.getString(nameIndex);
                                        if (name != null) {
                                            filename = name;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // The cursor is passed to closeFinally on both the failing and the
                                // normal path before the outer catch can log anything.
                                AppUtils.closeFinally(query, t);
                                throw t;
                            }
                            AppUtils.closeFinally(query, null);
                        }
                        // A reported size above 3145728 bytes fails before any stream is opened;
                        // for example a _size of 4000000 gives snd_err_big with nothing written.
                        if (size > 3145728L) {
                            result = R.string.snd_err_big;
                        } else {
                            File dir = sounds.customDir;
                            dir.mkdirs();
                            String[] names = EarconPlayer.soundNames;
                            // Writing to a .part file leaves the current sound file in place when
                            // the copy fails or runs over the limit.
                            File outputFile = new File(dir, names[i] + ".part");
                            InputStream input = ctx.getContentResolver().openInputStream(uri);
                            boolean copied = false;
                            boolean tooBig = false;
                            if (input != null) {
                                try {
                                    FileOutputStream out = new FileOutputStream(outputFile);
                                    try {
                                        // Copies in 16384-byte chunks; the running total is
                                        // checked after each read, before that chunk is written.
                                        byte[] buffer = new byte[16384];
                                        long total = 0L;
                                        while (true) {
                                            int read = input.read(buffer);
                                            if (read < 0) {
                                                copied = true;
                                                break;
                                            }
                                            total += (long) read;
                                            // Drop the partial file once the size limit is passed
                                            if (total > 3145728L) {
                                                out.close();
                                                outputFile.delete();
                                                tooBig = true;
                                                break;
                                            }
                                            out.write(buffer, 0, read);
                                        }
                                    } catch (Throwable t) {
                                        AppUtils.closeFinally(out, t);
                                        throw t;
                                    }
                                    AppUtils.closeFinally(out, null);
                                } catch (Throwable t) {
                                    AppUtils.closeFinally(input, t);
                                    throw t;
                                }
                                AppUtils.closeFinally(input, null);
                            }
                            if (tooBig) {
                                result = R.string.snd_err_big;
                            } else if (copied) {
                                // Only a full copy replaces the sound's file.
                                outputFile.renameTo(new File(dir, names[i]));
                                Core r0 = Core.INSTANCE;
                                // The keys are ec_src_ and ec_name_ followed by the sound's name;
                                // the display name is stored as read, possibly empty.
                                r0.set("ec_src_" + names[i], "file");
                                r0.set("ec_name_" + names[i], filename);
                                result = 0;
                            }
                        }
                    } catch (Throwable error) {
                        Log.w("FSR.Sounds", "import", error);
                    }
                    activity.handler.post(new ReaderActionTask(result, i, activity));
                    return;
                }
            }
        }
}
