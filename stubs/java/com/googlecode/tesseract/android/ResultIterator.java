// Stand-in for the Android-only OCR library (its native code cannot load outside Android): walks
// the text lines that TessBaseAPI got from Debian's tesseract command. Every level gives the text
// line, the only level the app asks for.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.util.List;

public class ResultIterator {
    static final class Line {
        final Rect box;
        String text = "";
        float confidence;
        int words;

        Line(Rect box) {
            this.box = box;
        }
    }

    private final List<Line> lines;
    private int index;

    ResultIterator(List<Line> lines) {
        this.lines = lines;
    }

    public void begin() {
        index = 0;
    }

    /** Moves to the next line; false when there is none. */
    public boolean next(int level) {
        if (index + 1 >= lines.size()) {
            return false;
        }
        index++;
        return true;
    }

    public String getUTF8Text(int level) {
        return index < lines.size() ? lines.get(index).text : null;
    }

    /** Mean confidence (0 to 100) of the line's words. */
    public float confidence(int level) {
        return index < lines.size() ? lines.get(index).confidence : 0f;
    }

    public Rect getBoundingRect(int level) {
        return index < lines.size() ? new Rect(lines.get(index).box) : new Rect();
    }

    /**
     * Empty here; the library's delete frees the native iterator.
     */
    public void delete() {
    }
}
