package ft.mobile.bank.utils;

/**
 * Byte helpers of the audio key SDK.
 */
public class FTOneKeyTools {
    /**
     * The first {@code length} bytes as upper-case hex.
     */
    public static String Bytes2HexString(byte[] data, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++)
            hex.append(String.format("%02X", data[i]));
        return hex.toString();
    }
}
