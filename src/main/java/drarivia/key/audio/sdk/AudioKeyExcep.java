/*
 * Checked exception that carries an integer error code and optional log text, which is empty by
 * default.
 */
package drarivia.key.audio.sdk;

public class AudioKeyExcep extends Exception {
    public int code;
    public String info;

    public AudioKeyExcep(int err) {
        code = err;
        info = "";
    }

    public AudioKeyExcep(int err, String logInfo) {
        code = err;
        info = logInfo;
    }

    /**
     * Prints only the code in hex, such as FtAudioKeyExcep(60030f00), and no stack.
     */
    @Override
    public void printStackTrace() {
        System.out.println(String.format("FtAudioKeyExcep(%x)", code));
    }
}
