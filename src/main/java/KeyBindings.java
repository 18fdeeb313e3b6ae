/*
 * The sound player (GameBoard keeps it in keyBinding): each code is bound to a sound of resource
 * file 50 and a loop count (-1 loops for ever). Nothing plays while it is disabled.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class KeyBindings {

    private final Player[] players;
    private boolean enabled = true;

    public KeyBindings(BaseScreen owner, int count) {
        players = new Player[count];
    }

    /** Binds code to sound resource id, played loops times; the last argument is unused. */
    public void bind(int code, int id, int loops, int unused) {
        try {
            InputStream in = ResourceLoader.open(id, ".wav");
            players[code] = Manager.createPlayer(in, "audio/x-wav");
            players[code].realize();
            players[code].setLoopCount(loops);
        } catch (Exception ex) {
            players[code] = null;
        }
    }

    /** Whether sound code is playing. */
    public boolean isPressed(int code) {
        return players[code] != null && players[code].getState() == Player.STARTED;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled)
            clear(0);
    }

    /** Plays sound code from its start. */
    public void send(int channel, int code) {
        if (!enabled || players[code] == null)
            return;
        try {
            players[code].setMediaTime(0);
            players[code].start();
        } catch (Exception ex) {
        }
    }

    /** Stops every sound. */
    public void clear(int channel) {
        for (int i = 0; i < players.length; i++) {
            try {
                if (isPressed(i))
                    players[i].stop();
            } catch (Exception ex) {
            }
        }
    }
}
