/*
 * Encodes camera images into small baseline JPEGs and checks received bytes before decoding.
 * encode centre-crops and scales to one of three fixed sizes, lowers quality until the output fits
 * the byte limit, and re-validates its own result. dimensions walks the JPEG markers by hand,
 * accepting only one 8-bit baseline frame within the size limits followed by one scan that runs to
 * the end marker; decode calls it first and then checks that the ImageIO decoder reports the same
 * size.
 */
package com.example.camerafigsmod;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Hard-bounded, progressive-free JPEG codec for very small baseline frames.
 */
public final class FrameCodec {

    /**
     * Byte limit per frame, enforced both by dimensions on input and by encode's retry loop.
     */
    public static final int MAX_FRAME_BYTES = 30_720;
    public static final int MAX_WIDTH = 320;
    public static final int MAX_HEIGHT = 240;
    /**
     * Indexed by quality level 0 to 2, so level 1 means 240 by 180 at quality 0.6.
     */
    private static final int[] WIDTHS = {160, 240, 320};
    private static final int[] HEIGHTS = {120, 180, 240};
    private static final float[] QUALITIES = {0.4F, 0.6F, 0.75F};

    public record Dimensions(int width, int height) {}

    private FrameCodec() {}

    public static boolean isValidJpeg(byte[] data) {
        try {
            dimensions(data);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Validates the JPEG envelope, exactly one compatible frame and the bounded entropy stream. */
    public static Dimensions dimensions(byte[] data) throws IOException {
        // The buffer must be 16 to 30,720 bytes, open with the start-of-image marker and close
        // with the end-of-image marker.
        if (data == null || data.length < 16 || data.length > MAX_FRAME_BYTES
                || u8(data, 0) != 0xFF || u8(data, 1) != 0xD8
                || u8(data, data.length - 2) != 0xFF || u8(data, data.length - 1) != 0xD9) {
            throw new IOException("Invalid JPEG envelope");
        }
        int offset = 2;
        Dimensions frame = null;
        int frameComponents = 0;
        // Each pass reads one marker segment; stopping two bytes short leaves the trailing end
        // marker checked above.
        while (offset < data.length - 2) {
            if (u8(data, offset++) != 0xFF) {
                throw new IOException("Invalid JPEG marker");
            }
            // JPEG allows extra 0xFF fill bytes before a marker code, so they are skipped.
            while (offset < data.length && u8(data, offset) == 0xFF) {
                offset++;
            }
            if (offset >= data.length) {
                throw new IOException("Truncated JPEG marker");
            }
            int marker = u8(data, offset++);
            // Markers that carry no length field, such as restart markers or a second start
            // marker, are rejected among the header segments.
            if (marker == 0x00 || marker == 0x01 || marker >= 0xD0 && marker <= 0xD9) {
                throw new IOException("Unexpected standalone JPEG marker");
            }
            if (offset + 2 > data.length) {
                throw new IOException("Truncated JPEG segment");
            }
            // The two-byte length counts itself but not the marker, so the next segment starts at
            // offset plus length.
            int length = u16(data, offset);
            if (length < 2 || length > data.length - offset) {
                throw new IOException("Invalid JPEG segment length");
            }
            int segment = offset + length;
            // C0 to CF, minus C4, C8 and CC, are start-of-frame markers; only C0, the baseline
            // one, is accepted, and only once.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                if (marker != 0xC0 || frame != null || length < 8 || u8(data, offset + 2) != 8) {
                    throw new IOException("Unsupported JPEG frame");
                }
                // Frame header after the length holds precision, height, width and component
                // count; for three components the length must be 8 + 9 = 17.
                int height = u16(data, offset + 3);
                int width = u16(data, offset + 5);
                int components = u8(data, offset + 7);
                // Only a single 8-bit baseline frame with one or three components is accepted.
                if (width < 1 || width > MAX_WIDTH || height < 1 || height > MAX_HEIGHT
                        || components != 1 && components != 3 || length != 8 + 3 * components) {
                    throw new IOException("JPEG dimensions or components exceed limits");
                }
                frame = new Dimensions(width, height);
                frameComponents = components;
            }
            // The scan header needs a frame before it and one selector pair per frame component,
            // so for three components its length is 6 + 6 = 12; at least one data byte and the end
            // marker must follow.
            if (marker == 0xDA) {
                if (frame == null || length < 6 || u8(data, offset + 2) != frameComponents
                        || length != 6 + 2 * frameComponents || segment >= data.length - 2) {
                    throw new IOException("Invalid JPEG scan");
                }
                validateScan(data, segment);
                // Only this first scan is examined; any later marker, such as a second scan, makes
                // validateScan fail.
                return frame;
            }
            offset = segment;
        }
        throw new IOException("Missing JPEG scan");
    }

    /** Validates the entropy-coded scan up to the final end marker. */
    private static void validateScan(byte[] data, int offset) throws IOException {
        while (offset < data.length) {
            if (u8(data, offset++) != 0xFF) {
                continue;
            }
            while (offset < data.length && u8(data, offset) == 0xFF) {
                offset++;
            }
            if (offset >= data.length) {
                throw new IOException("Truncated JPEG scan marker");
            }
            int marker = u8(data, offset++);
            // Inside entropy data, 0xFF followed by 0x00 is a stuffed byte and D0 to D7 are
            // restart markers; both are skipped, and the only other marker allowed is the end
            // marker as the buffer's last two bytes.
            if (marker == 0x00 || marker >= 0xD0 && marker <= 0xD7) {
                continue;
            }
            if (marker == 0xD9 && offset == data.length) {
                return;
            }
            throw new IOException("Unsupported marker inside JPEG scan");
        }
        throw new IOException("Missing JPEG end marker");
    }

    public static byte[] encode(BufferedImage source, int qualityLevel, boolean circle) throws IOException {
        if (source == null || source.getWidth() < 1 || source.getHeight() < 1) {
            throw new IOException("Empty camera image");
        }
        // Out-of-range levels are clamped, so -1 uses level 0 and 7 uses level 2.
        int level = Math.clamp(qualityLevel, 0, WIDTHS.length - 1);
        int height = HEIGHTS[level];
        // A circle frame is square, with the level's height on both sides, for example 180 by 180
        // at level 1.
        int width = circle ? height : WIDTHS[level];
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        double ratio = width / (double) height;
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        // Centre-crops the source to the target aspect ratio before scaling: a 640 by 480 source
        // for a 180 by 180 target has ratio 1.33, above 1.0, so the crop becomes 480 by 480
        // starting at x 80.
        if (cropWidth / (double) cropHeight > ratio) {
            cropWidth = Math.max(1, (int) Math.round(cropHeight * ratio));
        } else {
            cropHeight = Math.max(1, (int) Math.round(cropWidth / ratio));
        }
        int x = (source.getWidth() - cropWidth) / 2;
        int y = (source.getHeight() - cropHeight) / 2;
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, x, y, x + cropWidth, y + cropHeight, null);
        } finally {
            graphics.dispose();
        }

        var writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("JPEG encoder unavailable");
        }
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            // Baseline, non-progressive output matches what dimensions() accepts.
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
            float quality = QUALITIES[level];
            // Up to five attempts, each at 70 percent of the previous quality; from 0.6 that is
            // 0.6, 0.42, 0.294, about 0.206 and 0.144, after which the frame is refused.
            for (int attempt = 0; attempt < 5; attempt++) {
                parameters.setCompressionQuality(quality);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 * 1024);
                try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
                    writer.setOutput(output);
                    writer.write(null, new IIOImage(scaled, null, null), parameters);
                }
                byte[] result = bytes.toByteArray();
                if (result.length <= MAX_FRAME_BYTES) {
                    // Re-parses its own output so a sent frame passes the receiver's dimensions
                    // check; an IOException from it propagates instead of retrying.
                    dimensions(result);
                    return result;
                }
                quality *= 0.7F;
            }
            throw new IOException("Camera image exceeds packet budget");
        } finally {
            writer.dispose();
        }
    }

    public static BufferedImage decode(byte[] data) throws IOException {
        Dimensions expected = dimensions(data);
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            var readers = ImageIO.getImageReadersByFormatName("jpeg");
            if (!readers.hasNext()) {
                throw new IOException("JPEG decoder unavailable");
            }
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata are set; the reported size must match the
                // parsed frame header before any pixels are decoded.
                reader.setInput(input, true, true);
                if (reader.getWidth(0) != expected.width() || reader.getHeight(0) != expected.height()) {
                    throw new IOException("JPEG dimensions do not match header");
                }
                ImageReadParam parameters = reader.getDefaultReadParam();
                BufferedImage decoded = reader.read(0, parameters);
                if (decoded == null || decoded.getWidth() != expected.width()
                        || decoded.getHeight() != expected.height()) {
                    throw new IOException("Invalid decoded JPEG");
                }
                return decoded;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Reads an unsigned byte; u16 builds a big-endian unsigned 16-bit value, the order JPEG uses
     * for lengths and sizes.
     */
    private static int u8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    private static int u16(byte[] data, int offset) {
        return (u8(data, offset) << 8) | u8(data, offset + 1);
    }

}
