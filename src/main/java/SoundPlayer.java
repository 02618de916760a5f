/*
 * Plays short clips from in-memory resource bytes through the platform media API, one clip at a
 * time. loadSound fills a slot table with wrappers of the raw bytes. select marks one slot as
 * queued and sets behaviour flags. Each updateVolume call starts the queued clip when nothing is
 * playing and steps fade-in or fade-out volume. Players are created lazily in play and held in a
 * one-entry pool, so starting a different clip closes the earlier player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * Full volume per mime type index, used as the fade-in ceiling and by resetVolume.
     */
    private static final int[] maxVolumes = {100, 100, 100, 100};

    /**
     * Indexed by the value typeToIndex returns.
     */
    private static final String[] mimeTypes = {
        "audio/amr", // AMR
        "audio/midi", // MIDI
        "audio/x-tone-seq", // tone sequence
        "audio/x-wav" // WAV
    };

    private static SoundPlayer current = null;

    /**
     * Set when a clip released while playing must be freed once stopCurrent stops it.
     */
    private static boolean pendingRelease = false;

    private static VolumeControl volumeControl = null;

    private static int volume = 0;

    /**
     * Added to volume on each updateVolume step: a negative value fades out and then stops the
     * clip, a positive one fades in up to the maximum, and zero holds.
     */
    private static int volumeDelta = 0;

    /**
     * Starts within 100 ms of this time are dropped; stopAll also updates it, which blocks starts
     * for 100 ms afterwards.
     */
    private static long lastStartTime = 0;

    private Player player = null;

    private int priority = 0;

    private static SoundPlayer[] pool;

    private byte[] data = null;

    private int type = -1;

    /**
     * Counts play calls that got past the early checks; play evicts the pool entry with the lowest
     * count.
     */
    private int useCount = 0;

    public static SoundPlayer queued = null;

    /**
     * Bit 1 turns fading off. Bit 2 asks once to replace a playing clip that differs from the
     * queued one. Bit 4 keeps the queued clip from restarting after it ends while it is still
     * current.
     */
    public static int flags = 0;

    private static SoundPlayer[] sounds = null;

    private SoundPlayer(byte[] payload, int mimeType) throws IOException {

        data = payload;

        type = mimeType;

    }

    /**
     * Only the low 16 bits of clipSlot are used; the resource read is that slot plus screenId. An
     * unsupported resource type leaves the slot null instead of throwing.
     */
    public static final void loadSound(int clipSlot, ResourceLoader loader, int screenId)
            throws IOException {

        clipSlot &= 0xFFFF;

        int resourceId = clipSlot + screenId;

        int index = typeToIndex(loader.getResourceType(resourceId));

        sounds[clipSlot] = (index >= 0)
                ? new SoundPlayer(loader.getResourceData(resourceId), index) : null;

    }

    /**
     * The slot is emptied in every case. The player is freed now if immediately is set or the clip
     * is not playing; otherwise, if it is the current clip, it is freed on the next stopCurrent.
     */
    public static final void releaseSound(int clipSlot, boolean immediately) {

        clipSlot &= 0xFFFF;

        if (sounds[clipSlot] != null) {

            if (immediately || !sounds[clipSlot].isPlaying()) {

                sounds[clipSlot].release();

            } else if (sounds[clipSlot] == current) {

                pendingRelease = true;

            }

            sounds[clipSlot] = null;

        }

    }

    // maps a resource type code to an index into mimeTypes
    private static int typeToIndex(int resourceType) {

        if (resourceType == 6) {

            return 0;

        } else if (resourceType == 3) {

            return 1;

        } else if (resourceType == 7) {

            return 2;

        } else if (resourceType == 8) {

            return 3;

        }

        return -1;

    }

    /**
     * Stops the clip if it is current, unqueues it, closes its player and drops its bytes, after
     * which play does nothing for it.
     */
    private void release() {

        if (this == current) {

            stopCurrent();

        }

        if (this == queued) {

            queued = null;

        }

        if (player != null) {

            player.deallocate();

            player.close();

            player = null;

        }

        data = null;

    }

    /**
     * Returns without playing when there is no data, ResourceLoader.isEnabled(0) is false, the
     * current clip still plays at equal or higher priority, or the last start was under 100 ms
     * ago. Replaying the current clip without forceReload only rewinds it. Otherwise the current
     * clip is stopped and this one starts at volume 0 when fadeDelta is positive, else at full
     * volume. Exceptions go to GameEngine.lastError.
     */
    private void play(final boolean forceReload, int soundPriority,
            int fadeDelta) {

        if (data != null && ResourceLoader.isEnabled(0)) {

            try {

                if (current != null && current.priority >= soundPriority && current.isPlaying()) {

                    return;

                }

                // ignore starts less than 100 ms after the previous one
                if (GameEngine.currentTime - lastStartTime < 100) {

                    return;

                }

                lastStartTime = GameEngine.currentTime;

                priority = soundPriority;

                if (this == current && !forceReload) {

                    player.setMediaTime(0);

                    player.start();

                } else {

                    stopCurrent();

                    if (player == null) {

                        // Picks slot 0 if it is empty, else the first empty later slot, else the
                        // one with the lowest useCount; with one pool entry this is always slot 0.
                        int playerIndex = 0;

                        if (pool[0] != null) {

                            for (int i = 1; i < pool.length; ++i) {

                                if (pool[i] == null) {

                                    playerIndex = i;

                                    break;

                                }

                                if (pool[i].useCount < pool[playerIndex].useCount) {

                                    playerIndex = i;

                                }

                            }

                        }

                        if (pool[playerIndex] != null) {

                            if (pool[playerIndex].player != null) {

                                pool[playerIndex].player.deallocate();

                                pool[playerIndex].player.close();

                                pool[playerIndex].player = null;

                            }

                        }

                        player = Manager.createPlayer(
                                new ByteArrayInputStream(data), mimeTypes[type]);

                        pool[playerIndex] = this;

                    }

                    current = this;

                    if (player != null) {

                        if (player.getState() == Player.STARTED) {

                            player.deallocate();

                        }

                        player.realize();

                        player.prefetch();

                        // Waits for PREFETCHED so the volume control and media time can be set
                        // before start.
                        while (player.getState() != Player.PREFETCHED) {

                            Thread.yield();

                        }

                        volumeControl = (VolumeControl) ((Controllable) player).getControl(
                                "VolumeControl");

                        setVolumeDelta(fadeDelta);

                        player.setMediaTime(0);

                        if (fadeDelta > 0) {

                            setVolume(0);

                        } else {

                            resetVolume();

                        }

                        player.start();

                    }

                }

            } catch (Exception ex) {

                GameEngine.lastError = ex;

            }

            // Counted even when an exception was caught, but not after the early returns.
            ++useCount;

        }

    }

    private boolean isPlaying() {

        return (player != null && player.getState() == Player.STARTED);

    }

    public static final boolean isCurrentPlaying() {

        return (current != null && current.isPlaying());

    }

    /**
     * Waits while the player still reports STARTED before closing it. A release deferred by
     * releaseSound happens here, and the pending flag is cleared whether or not a clip was
     * current.
     */
    public static final void stopCurrent() {

        if (current != null) {

            if (current.player != null) {

                try {

                    current.player.stop();

                    current.player.deallocate();

                    while (current.player.getState() == Player.STARTED) {

                        Thread.yield();

                    }

                    current.player.close();

                    current.player = null;

                } catch (Exception ex) {

                    GameEngine.lastError = ex;

                }

            }

            SoundPlayer stopped = current;

            current = null;

            volumeControl = null;

            if (pendingRelease) {

                stopped.release();

            }

        }

        pendingRelease = false;

    }

    /**
     * current must be non-null here.
     */
    private static int getMaxVolume() {

        return maxVolumes[current.type];

    }

    public static final void resetVolume() {

        if (volumeControl != null && current != null) {

            volume = getMaxVolume();

            volumeControl.setLevel(volume);

        }

    }

    public static final void setVolume(int targetVolume) {

        if (volumeControl != null) {

            volume = targetVolume;

            volumeControl.setLevel(volume);

        }

    }

    public static final void stopAll() {

        lastStartTime = GameEngine.currentTime;

        stopCurrent();

        for (int i = 0; i < pool.length; ++i) {

            if (pool[i] != null) {

                if (pool[i].player != null) {

                    pool[i].player.deallocate();

                    pool[i].player.close();

                    pool[i].player = null;

                    pool[i] = null;

                }

            }

        }

    }

    public static final void setVolumeDelta(int delta) {

        volumeDelta = delta;

    }

    /**
     * First runs updateCurrent, then applies one fade step. From 12 with delta -5 the volume goes
     * to 7, then 2, and the step to -3 stops the clip. From 0 with delta 5, 20 calls reach 100,
     * where the delta is cleared. With no volume control, a fade-out stops the clip at once.
     */
    public static final void updateVolume() {

        updateCurrent();

        if (current != null) {

            if (volumeControl != null && volumeDelta != 0) {

                int newVolume = volume + volumeDelta;

                if (volumeDelta < 0) {

                    if (newVolume > 0) {

                        setVolume(newVolume);

                    }

                    if (newVolume <= 0) {

                        stopCurrent();

                        volumeDelta = 0;

                    }

                } else {

                    int maxVolume = getMaxVolume();

                    if (newVolume > maxVolume) {

                        newVolume = maxVolume;

                        volumeDelta = 0;

                    }

                    setVolume(newVolume);

                }

            } else if (volumeDelta < 0) {

                stopCurrent();

                volumeDelta = 0;

            }

        }

    }

    /**
     * A negative index clears the queue; any other index uses its low 16 bits as the slot, whose
     * content may be null. The new flags replace the old ones.
     */
    public static final void select(int soundIndex, int soundFlags) {

        if (soundIndex >= 0) {

            queued = sounds[soundIndex & 0xFFFF];

        } else {

            queued = null;

        }

        flags = soundFlags;
    }

    /**
     * With bit 2 set and a different clip playing, this either starts a -5 fade-out or stops the
     * clip, then clears bit 2 so the request acts once. A fading clip still counts as playing, so
     * the queued one starts only after the fade has stopped it.
     */
    private static void updateCurrent() {

        boolean isPlaying = false;

        boolean fadeEnabled;

        fadeEnabled = (flags & 1) == 0;

        if (current != null) {

            if ((isPlaying = current.isPlaying())) {

                if ((flags & 2) != 0 && current != queued) {

                    if (fadeEnabled) {

                        setVolumeDelta(-5);

                    } else {

                        stopCurrent();

                        isPlaying = false;

                    }

                    flags &= ~2;

                }

            }

        }

        if (!isPlaying && queued != null) {

            if (queued != current || (flags & 4) == 0) {

                queued.play(true, 127, fadeEnabled ? 5 : 0);

            }

        }

    }

    static {

        // One pool entry and eighteen sound slots; slot indexes must stay below 18.
        lastStartTime = 0;

        SoundPlayer.pool = new SoundPlayer[1];

        for (int i = 0; i < SoundPlayer.pool.length; ++i) {

            SoundPlayer.pool[i] = null;

        }

        SoundPlayer.sounds = new SoundPlayer[18];

    }

}
