/*
 * Stand-in plumbing for the stand-ins that read text (the native library's MRZ reader and the
 * recognition server): hands the picture to Debian's tesseract-ocr program and returns the text it
 * prints. Not part of the SDK.
 */
package ocr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TesseractOcr {

    private TesseractOcr() {
    }

    /**
     * Reads the text in an encoded image (PNG or JPEG bytes). Extra tesseract arguments such as
     * "--psm", "6" or "-c", "tessedit_char_whitelist=..." are passed on as given.
     */
    public static String read(byte[] image, String... options) throws IOException {
        File input = File.createTempFile("ocr", ".png");
        try {
            Files.write(input.toPath(), image);
            List<String> command = new ArrayList<>(Arrays.asList("tesseract", input.getPath(), "stdout", "-l", "eng"));
            command.addAll(Arrays.asList(options));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) {
                throw new IOException("tesseract exited with " + process.exitValue());
            }
            return out.toString(StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            input.delete();
        }
    }
}
