/*
 * Checks FrameCodec's output sizes for each quality level and shape, and that dimensions and
 * isValidJpeg refuse frames outside the accepted form. Malformed inputs are built by editing the
 * header of a valid encoded frame, which is found by walking the JPEG marker segments.
 */
package com.example.camerafigsmod;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.junit.jupiter.api.Test;

class FrameCodecTest {

    /**
     * Varies each pixel with its position so the encoder gets a detailed picture rather than a
     * flat one.
     */
    private static BufferedImage image(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, x * 997 ^ y * 31);
        return image;
    }

    @Test
    void encodeDimensionsAndDecodeAgreePerLevel() throws IOException {
        // Levels 0 to 2 give heights 120, 180 and 240. A rectangle is 4/3 as wide as it is tall
        // and a circle is square, so level 1 is 240 by 180 or 180 by 180.
        int[] heights = {120, 180, 240};
        for (int level = 0; level < 3; level++) {
            for (boolean circle : new boolean[] {false, true}) {
                int h = heights[level], w = circle ? h : h * 4 / 3;
                byte[] jpeg = FrameCodec.encode(image(400, 300), level, circle);
                assertEquals(new FrameCodec.Dimensions(w, h), FrameCodec.dimensions(jpeg));
                BufferedImage decoded = FrameCodec.decode(jpeg);
                assertEquals(w, decoded.getWidth());
                assertEquals(h, decoded.getHeight());
            }
        }
    }

    @Test
    void rejectsUnsupportedOrMalformedFrames() throws IOException {
        byte[] base = FrameCodec.encode(image(400, 300), 2, false);
        // Starting after the 2-byte start marker, each segment ends 2 bytes past its start plus
        // its big-endian length field. The loop stops at the baseline frame header, leaving sof at
        // that header and sofEnd just after it.
        int sof, sofEnd = 2;
        do {
            sof = sofEnd;
            sofEnd = sof + 2 + ((base[sof + 2] & 0xFF) << 8 | base[sof + 3] & 0xFF);
        } while (base[sof + 1] != (byte) 0xC0);
        // A frame of exactly MAX_FRAME_BYTES is accepted, and one byte more is refused.
        assertTrue(FrameCodec.isValidJpeg(padded(base, FrameCodec.MAX_FRAME_BYTES)));
        rejected(padded(base, FrameCodec.MAX_FRAME_BYTES + 1));
        // Progressive encoding is refused.
        rejected(progressive(image(160, 120)));
        byte[] wide = base.clone();
        // The width field at sof + 7 and sof + 8 becomes 0x0141, or 321 pixels, one more than
        // level 2 allows.
        wide[sof + 7] = 0x01;
        wide[sof + 8] = 0x41;
        rejected(wide);
        byte[] components = base.clone();
        // Setting the component count at sof + 9 to 2 is refused.
        components[sof + 9] = 2;
        rejected(components);
        // A truncated frame, a short hand-made array and a frame with its header segment repeated
        // are all refused.
        rejected(Arrays.copyOf(base, base.length / 2));
        rejected(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, (byte) 0xFF, (byte) 0xD9});
        rejected(concat(Arrays.copyOf(base, sofEnd), Arrays.copyOfRange(base, sof, base.length)));
    }

    /**
     * Each refusal must show in both methods: dimensions throws IOException and isValidJpeg
     * returns false.
     */
    private static void rejected(byte[] data) {
        assertThrows(IOException.class, () -> FrameCodec.dimensions(data));
        assertFalse(FrameCodec.isValidJpeg(data));
    }

    // Inserts a COM segment after SOI so the frame grows to exactly total bytes.
    private static byte[] padded(byte[] jpeg, int total) {
        // The COM segment's length field counts its own 2 bytes plus the payload, so length is
        // what total still lacks after the 2-byte marker. For example, a 1000-byte frame padded to
        // 1500 gives length 498 and a 500-byte segment. length must fit in 16 bits.
        int length = total - jpeg.length - 2;
        byte[] comment = new byte[length + 2];
        comment[0] = (byte) 0xFF;
        comment[1] = (byte) 0xFE;
        comment[2] = (byte) (length >> 8);
        comment[3] = (byte) length;
        return concat(Arrays.copyOf(jpeg, 2), comment, Arrays.copyOfRange(jpeg, 2, jpeg.length));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * Writes the image with the first ImageIO JPEG writer in progressive mode, the form the codec
     * must refuse.
     */
    private static byte[] progressive(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
        return bytes.toByteArray();
    }
}
