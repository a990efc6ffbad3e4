// Stand-in for the Android-only OCR library (its native code cannot load outside Android): it
// hands the work to Debian's tesseract command. Only the members the app calls are here.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {
    private String dataPath;
    private String language;
    private int engineMode;
    private int pageSegMode = 3;
    private final List<String> variables = new ArrayList<>();
    private byte[] image;
    private List<ResultIterator.Line> lines;

    /** datapath holds tessdata/; language is one code or several joined by '+'. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        for (String code : language.split("\\+")) {
            if (!new File(datapath, "tessdata/" + code + ".traineddata").isFile()) {
                return false;
            }
        }
        this.dataPath = datapath;
        this.language = language;
        this.engineMode = ocrEngineMode;
        return true;
    }

    /**
     * Always true here, with the pair only queued for the command line; Tesseract's own
     * SetVariable returns false for an unknown name.
     */
    public boolean setVariable(String var, String value) {
        variables.add(var + "=" + value);
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /** Keeps the image as a PPM, which tesseract reads from its standard input. */
    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h * 3 + 32);
        out.writeBytes(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int c : pixels) {
            out.write(c >> 16);
            out.write(c >> 8);
            out.write(c);
        }
        image = out.toByteArray();
        lines = null;
    }

    /** Runs the recognition (once per image) and returns all text lines. */
    public String getUTF8Text() {
        if (lines == null && image != null && dataPath != null) {
            lines = recognize();
        }
        StringBuilder sb = new StringBuilder();
        if (lines != null) {
            for (ResultIterator.Line line : lines) {
                sb.append(line.text);
            }
        }
        return sb.toString();
    }

    /** The text lines of the last recognition, or null before one. */
    public ResultIterator getResultIterator() {
        return lines == null ? null : new ResultIterator(lines);
    }

    public void clear() {
        image = null;
        lines = null;
    }

    /**
     * Here it only drops the image, lines and data path; the library's recycle frees the native
     * engine.
     */
    public void recycle() {
        clear();
        dataPath = null;
    }

    // tesseract stdin stdout with TSV output: one row per block, paragraph, line (level 4) and word
    // (level 5): level page block par line word left top width height conf text.
    private List<ResultIterator.Line> recognize() {
        List<String> cmd = new ArrayList<>(List.of("tesseract", "stdin", "stdout",
                "--tessdata-dir", new File(dataPath, "tessdata").getPath(), "-l", language,
                "--oem", String.valueOf(engineMode), "--psm", String.valueOf(pageSegMode)));
        for (String v : variables) {
            cmd.add("-c");
            cmd.add(v);
        }
        cmd.addAll(List.of("-c", "tessedit_create_tsv=1", "-c", "tessedit_create_txt=0"));
        List<ResultIterator.Line> result = new ArrayList<>();
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(image);
            }
            List<ResultIterator.Line> all = new ArrayList<>();
            ResultIterator.Line line = null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String row; (row = r.readLine()) != null; ) {
                    String[] f = row.split("\t", -1);
                    if (f.length < 12 || f[0].equals("level")) {
                        continue;
                    }
                    if (f[0].equals("4")) {
                        int left = Integer.parseInt(f[6]);
                        int top = Integer.parseInt(f[7]);
                        line = new ResultIterator.Line(new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9])));
                        all.add(line);
                    }
                    float conf = Float.parseFloat(f[10]);
                    if (f[0].equals("5") && line != null && conf >= 0 && !f[11].isBlank()) {
                        line.text = line.words == 0 ? f[11] : line.text + " " + f[11];
                        line.confidence += conf;
                        line.words++;
                    }
                }
            }
            // A line's confidence is the mean of its words'; lines without words are left out.
            for (ResultIterator.Line l : all) {
                if (l.words > 0) {
                    l.confidence /= l.words;
                    l.text += "\n";
                    result.add(l);
                }
            }
            p.waitFor();
        } catch (Exception e) {
            // A missing command or a failed run gives no lines, like an empty page.
        }
        return result;
    }
}
