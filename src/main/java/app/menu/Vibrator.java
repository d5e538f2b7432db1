/*
 * Holds sound clips read by load and plays one of them per game event through MMAPI Players, with
 * at most one sound playing at a time. load fills soundData, the loop counts and an event-to-sound
 * map. play maps the event, offset by indexBase, to a sound, stops any other current sound,
 * builds or reuses its Player, sets the volume and starts it. stopSound closes the Player, so the
 * next play builds a new one. All state is static.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Vibrator implements PlayerListener {
    /**
     * Percent volumes for levels 1 to 3; level 0 means sound off.
     */
    public static final byte[] volumeLevels = {33, 66, 100};
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    private static int volume = 100;
    public static boolean soundOn = true;
    public static int indexBase;
    private static int[] eventSounds;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    /**
     * Volume last set on each sound's Player, -1 when none, so applyVolume skips repeats.
     */
    private static int[] volumes;
    /**
     * Index of the sound last started, -1 when none.
     */
    private static int currentSound = -1;

    /**
     * Maps volume back to 1..3 by the first level at or above it, e.g. 66 gives 2; off gives 0.
     */
    public static final int getLevel() {
        int i;
        if (!soundOn) {
            return 0;
        } else {
            for (i = 0; i < volumeLevels.length; ++i) {
                if (volume <= volumeLevels[i]) {
                    return i + 1;
                }
            }

            return 0;
        }
    }

    /**
     * Level 0 stops and releases the current sound; levels 1 to 3 pick a volume from volumeLevels
     * and apply it to the playing sound.
     */
    public static final void setLevel(int level) {
        new StringBuffer().append("illegal sound option ").append(level).toString();

        if (level == 0) {
            if (soundOn) {
                soundOn = false;
                stopSound();
            }

        } else {
            soundOn = true;
            volume = volumeLevels[level - 1];
            if (currentSound >= 0) {
                applyVolume(currentSound, volume);
            }

        }
    }

    /**
     * Events with no sound map to index 0, whose data is never loaded, so they return here.
     */
    public static final void play(int eventId) {
        if (soundOn) {
            eventId += indexBase;
            int soundIndex = eventSounds[eventId];
            Object data;
            if ((data = soundData[soundIndex]) == null) {
                return;
            }

            if (currentSound >= 0 && soundIndex != currentSound) {
                stopSound();
            }

            Player player;
            if ((player = createPlayer(soundIndex)) == null) {
                // Clearing the data makes later events for this clip return early instead of
                // retrying.
                soundData[soundIndex] = null;
            } else {
                applyVolume(soundIndex, volume);

                try {
                    // A failed prefetch is ignored because start can still succeed.
                    player.prefetch();
                } catch (Exception prefetchError) {
                }

                try {
                    player.start();
                } catch (Exception startError) {
                    releasePlayer(soundIndex);
                    soundData[soundIndex] = null;
                    return;
                }

                currentSound = soundIndex;
            }
        }
    }

    /**
     * A cached Player is returned as is; otherwise one is built from the clip, realized and set to
     * loop per loopCounts, where -1 loops without end in MMAPI.
     */
    private static Player createPlayer(int index) {
        if (players[index] != null) {
            return players[index];
        } else {
            Player player = null;
            byte[] data = (byte[]) soundData[index];
            // the last byte selects the MIME subtype, the rest is the sound itself
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

            try {
                player = Manager.createPlayer(stream, (new StringBuffer()).append("audio/").append(mimeTypes[data[data.length - 1]]).toString());
                player.realize();
                player.setLoopCount(loopCounts[index]);
                players[index] = player;
                // Runs after the Player is stored, since applyVolume reads it from players.
                applyVolume(index, volume);
            } catch (Exception createError) {
                if (player != null) {
                    try {
                        player.close();
                    } catch (Exception closeError) {
                    }

                    player = null;
                }
            }

            return player;
        }
    }

    public static final void stopSound() {
        if (currentSound >= 0) {
            releasePlayer(currentSound);
            currentSound = -1;
        }

    }

    /**
     * Each teardown step is tried on its own so one failure does not skip the rest; resetting
     * volumes to -1 makes the next Player get the volume applied.
     */
    private static void releasePlayer(int index) {
        Player player;
        if ((player = players[index]) == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception stopError) {
        }

        try {
            player.deallocate();
        } catch (Exception deallocateError) {
        }

        try {
            player.close();
        } catch (Exception closeError) {
        }

        players[index] = null;
        volumes[index] = -1;
    }

    /**
     * Changes the Player only when the level differs from the one last set on it.
     */
    private static void applyVolume(int index, int level) {
        if (volumes[index] != level) {
            volumes[index] = level;
            Player player = players[index];
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Sound indices start at 1, so each array has count+1 slots and slot 0 stays empty. A record
     * is a skipped byte, a length short, length+1 data bytes (the last being the type byte
     * createPlayer reads, e.g. 10 gives 11 bytes), a count of event ids, the ids, and a skipped
     * short.
     */
    public static final void load(DataInputStream in) throws IOException {
        eventSounds = new int[4];
        int count = in.readShort();
        soundData = new Object[count + 1];
        loopCounts = new int[count + 1];
        volumes = new int[count + 1];
        players = new Player[count + 1];

        for (int soundIndex = 1; soundIndex <= count; ++soundIndex) {
            in.readByte();
            byte[] bytes = new byte[in.readShort() + 1];
            in.readFully(bytes);
            soundData[soundIndex] = bytes;
            loopCounts[soundIndex] = 1;
            volumes[soundIndex] = -1;

            int eventCount = in.readShort();
            while (eventCount-- > 0) {
                byte eventId = in.readByte();
                new StringBuffer().append("illegal eventId = ").append(eventId).toString();
                // Only four event slots exist; a later sound bound to the same event replaces an
                // earlier one.
                eventSounds[eventId] = soundIndex;

                // sounds bound to events 0..3 loop forever
                int loopCount = eventId >= 0 && eventId <= 3 ? -1 : 1;
                // When a sound has several events, the last one read sets its loop count.
                loopCounts[soundIndex] = loopCount;
            }

            in.readShort();
        }

    }
}
