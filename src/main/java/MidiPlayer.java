/*
 * Plays MIDI resources through a MIDP media Player with an optional repeat count. play closes any
 * started player, builds a new one from the resource bytes, sets the volume and starts it.
 * playerUpdate, registered as listener, restarts it after a 500 ms pause at each end of media
 * until the count runs out, then closes it. Turning it off with setEnabled closes the player and
 * makes later play calls do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {
    private Player midiPlayer = null;
    /**
     * Passes still to play after the current one; -1 repeats without end.
     */
    private int loopsLeft = 0;
    public boolean enabled = true;
    /**
     * Marks a player opened by play; stop closes only such a player.
     */
    private boolean started = false;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            reset();
        }
    }

    public final void play(int resource, int loops) {
        if (enabled && resource != -1) {
            stop();
            started = true;
            startPlayer(resource, loops);
        }
    }

    /**
     * Closes a player still held while none is marked started; reset calls it right after stop.
     */
    public final void resume() {
        if (midiPlayer != null && !started) {
            closePlayer();
        }
    }

    public final void stop() {
        if (midiPlayer != null && started) {
            closePlayer();
        }
        started = false;
    }

    public final void reset() {
        stop();
        resume();
    }

    @Override
    public final void playerUpdate(Player player, String event, Object data) {
        // loops = 2 leaves loopsLeft at 1 after the first start; the first end lowers it to 0 and
        // restarts, and the second end closes the player, so two passes in all.
        if (event == PlayerListener.END_OF_MEDIA && player == midiPlayer) {
            if (loopsLeft == 0) {
                closePlayer();
                return;
            }
            if (loopsLeft != -1) {
                loopsLeft--;
            }
            try {
                // wait needs this object's monitor; it pauses the thread delivering the event for
                // 500 ms before the restart, and any failure ends the looping without a signal.
                synchronized (this) {
                    wait(500L);
                }
                midiPlayer.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void startPlayer(int resource, int loops) {
        try {
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(resource)), "audio/midi");
            midiPlayer.addPlayerListener(this);
            midiPlayer.prefetch();
            VolumeControl control;
            // The volume control is optional; when present, its level is set to 10 on its 0 to 100
            // scale.
            if ((control = (VolumeControl) midiPlayer.getControl("VolumeControl")) != null) {
                control.setLevel(10);
            }
            midiPlayer.start();
            // The pass just started counts as one loop.
            loopsLeft = loops;
            if (loopsLeft != -1) {
                loopsLeft--;
            }
        } catch (Exception e) {
            return;
        }
    }

    private void closePlayer() {
        try {
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception e) {
            return;
        }
    }
}
