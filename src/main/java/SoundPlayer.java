/*
 * The sound player (GameBoard keeps it in soundPlayer): each code is bound to a sound of resource
 * file 50 and a loop count (1 plays once, -1 loops for ever). Nothing plays while it is disabled.
 * MicroEmulator's WAV player starts playing on setLoopCount, always reports state 0 and closes
 * once it stops, so each send makes a new player, and a player is kept only while it plays.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {

    private final Player[] players;
    private final int[] ids;
    private final int[] loops;
    private boolean enabled = true;

    public SoundPlayer(BaseScreen owner, int count) {
        players = new Player[count];
        ids = new int[count];
        loops = new int[count];
    }

    /** Binds code to sound resource id, played loops times; the last argument is unused. */
    public void bind(int code, int id, int loops, int unused) {
        ids[code] = id;
        this.loops[code] = loops;
    }

    /** Whether sound code is playing. */
    public boolean isPlaying(int code) {
        return players[code] != null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled)
            stopAll(0);
    }

    /** Plays sound code from its start. */
    public void play(int channel, int code) {
        if (!enabled)
            return;
        stop(code);
        try {
            Player player = Manager.createPlayer(ResourceLoader.open(ids[code], ".wav"), "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
            players[code] = player;
            if (loops[code] != 1)
                player.setLoopCount(loops[code]);
            player.start();
        } catch (Exception ex) {
            players[code] = null;
        }
    }

    /** Stops every sound. */
    public void stopAll(int channel) {
        for (int i = 0; i < players.length; i++)
            stop(i);
    }

    private void stop(int code) {
        Player player = players[code];
        players[code] = null;
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
        } catch (Exception ex) {
        }
    }

    /** A sound that has played to its end is no longer kept; a looping one ends when stopped. */
    public void playerUpdate(Player player, String event, Object data) {
        for (int i = 0; END_OF_MEDIA.equals(event) && i < players.length; i++) {
            if (players[i] == player && loops[i] != -1)
                players[i] = null;
        }
    }
}
