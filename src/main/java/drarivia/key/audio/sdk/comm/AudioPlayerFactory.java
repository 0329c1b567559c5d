/*
 * Maps a player type code to the shared instance of one of five AudioTrack player classes.
 */
package drarivia.key.audio.sdk.comm;

public class AudioPlayerFactory {
    
    public static final int TYPE_STATIC = 1;
    /**
     * Same value as TYPE_STATIC, so the fallback gives the static player.
     */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_STREAM_MIN_BUF = 3;
    public static final int TYPE_STREAM_VAR_BUF = 4;
    public static final int TYPE_STREAM_MIN_BUF_NO_STOP = 5;
    public static final int TYPE_STREAM_100_BUF = 2;

    public static IAudioPlayer createPlayer(int type) {
        switch (type) {
            case TYPE_STATIC:
                return AudioPlayerStatic.getInstance();
                
            case TYPE_STREAM_MIN_BUF:
                return AudioPlayerStreamMinBuf.getInstance();

            case TYPE_STREAM_100_BUF:
                return AudioPlayerStream100Buf.getInstance();

            case TYPE_STREAM_VAR_BUF:
                return AudioPlayerStreamVarBuf.getInstance();

            case TYPE_STREAM_MIN_BUF_NO_STOP:
                return AudioPlayerStreamMinBuf_NoStop.getInstance();

            // An unknown code such as 0 or 6 recurses once with TYPE_DEFAULT, which matches the
            // TYPE_STATIC case and ends.
            default:
                return createPlayer(TYPE_DEFAULT);
        }
    }
}
