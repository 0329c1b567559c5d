package drarivia.key.audio.sdk.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the SDK's device log; a file that cannot be written is skipped.
 */
public class LogFile {
    public static void write(File file, byte[] data, int offset, int length) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            // No log where storage cannot be written.
        }
    }
}
