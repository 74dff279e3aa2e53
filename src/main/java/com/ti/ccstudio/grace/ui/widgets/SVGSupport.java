package com.ti.ccstudio.grace.ui.widgets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * Bitmaps in SVG: turned into PNG files for SWT.
 */
public class SVGSupport {
    /**
     * @param path a bitmap file
     * @param width the width to render an SVG at, 0 for the drawing's own
     * @param height the height to render an SVG at, 0 for the drawing's own
     * @return for an .svg file, a PNG file rendered from it; any other file as it is
     */
    public static File convertSVGtoPNG(String path, int width, int height) {
        File file = new File(path);
        if (!path.toLowerCase().endsWith(".svg")) {
            return file;
        }
        try {
            File png = File.createTempFile(file.getName().replaceAll("\\.[sS][vV][gG]$", ""), ".png");
            png.deleteOnExit();
            PNGTranscoder transcoder = new PNGTranscoder();
            if (width > 0) {
                transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, (float) width);
            }
            if (height > 0) {
                transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, (float) height);
            }
            try (OutputStream out = new FileOutputStream(png)) {
                transcoder.transcode(new TranscoderInput(file.toURI().toString()), new TranscoderOutput(out));
            }
            return png;
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't convert " + path + " to PNG: " + e, e);
        }
    }
}
