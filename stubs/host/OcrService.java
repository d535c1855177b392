package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the platform's OCR service (service OcrService), which cannot be had here. It reads no text: it
 * answers from the image it is given, with the image's file name and its size in pixels (read with javax.imageio);
 * what is not an image it refuses.
 */
public class OcrService {
    /** A bill image: {fileName, width, height}. */
    public Map<String, String> billOcr(String fileName, byte[] image) {
        BufferedImage read;
        try {
            read = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (read == null) {
            throw new IllegalArgumentException("not an image: " + fileName);
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("fileName", fileName);
        result.put("width", String.valueOf(read.getWidth()));
        result.put("height", String.valueOf(read.getHeight()));
        return result;
    }
}
