/*
 * Holds static music state: a track index, sample ids, input streams and one Player. stopPlayback
 * stops, deallocates and closes that player, ignoring any exception.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

public final class MusicPlayer {
    public static int currentTrack;
    public static int[] sampleIds;

    public static ByteArrayInputStream[] streams;
    public static Player player;

    public static void stopPlayback() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }
}
