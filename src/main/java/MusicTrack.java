import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A MIDI tune, played through a MIDP Player; the game stays silent where no player can be made.
 */
final class MusicTrack {

    private byte[] data;
    private Player player;

    MusicTrack(byte[] data) {

        this.data = data;
    }

    // loops: how many times to play it, -1 for ever
    public final void play(int loops) {

        try {

            // a player that has closed (or never opened) is made anew
            if(player == null || player.getState() == Player.CLOSED)
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

            player.setLoopCount(loops);
            player.start();

        } catch(Exception exception) {
        }
    }

    public final void stop() {

        try {

            if(player != null) {

                player.stop();
                player.setMediaTime(0L);
            }

        } catch(Exception exception) {
        }
    }
}
