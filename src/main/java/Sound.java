/*
 * Keeps up to 18 sounds loaded from Storage, plays at most one of them at a time through a Player,
 * and fades background music in and out. A static play call splits a packed index into a slot and
 * a priority. The instance play then refuses, throttles or replaces the current sound, creates its
 * Player the first time, and starts it at zero or full volume. updateSound runs updateMusic and
 * then steps the shared volume level by fadeStep. The current sound, its volume control, level,
 * fade step and last play time are static state shared by all of these.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sound {
    static final int TYPE_AMR = 0;
    static final int TYPE_MIDI = 1;
    static final int TYPE_TONE = 2;
    static final int TYPE_WAV = 3;

    private static final int[] MIN_VOLUME = { 30, 10, 10, 10 };
    /**
     * Full volume for each content type, indexed in the same order as the TYPE_ constants; fade-in
     * stops here.
     */
    private static final int[] MAX_VOLUME = { 100, 100, 100, 100 };
    /**
     * Content types passed to Manager.createPlayer, indexed in the same order as the TYPE_
     * constants.
     */
    private static final String[] CONTENT_TYPE = { "audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav" };

    private Player player = null;
    /**
     * The sound whose player was last started, or null once stopCurrent has run.
     */
    private static Sound current = null;
    /**
     * Set when a playing current sound was unloaded without the immediate flag, so stopCurrent
     * unloads it when it stops.
     */
    private static boolean unloadCurrentWhenStopped = false;
    private static VolumeControl currentVolume = null;
    private static int currentVolumeLevel = 0;
    /**
     * Amount added to the volume on each updateSound: negative values fade out and then stop,
     * positive values fade up to MAX_VOLUME.
     */
    private static int fadeStep = 0;
    /**
     * Screen.time of the last accepted play; a new play is refused within 100 time units of it.
     */
    private static long lastTime = 0;
    private int priority = 0;
    private static Sound[] realizedSounds;
    private byte[] data = null;
    private int contentType = -1;
    private int usage = 0;

    static final int MUSIC_NO_FADE = 1;
    static final int MUSIC_REPLACE_CURRENT = 2;
    static final int MUSIC_NO_LOOP = 4;

    static Sound music = null;
    static int musicFlags = 0;

    /**
     * Indexed by the low 16 bits of a sound id.
     */
    private static Sound[] sounds = new Sound[18];
    
    private static long musicWasLastPlaying;

    
    private Sound(byte[] data, int contentType) throws IOException {
        this.data = data;
        this.contentType = contentType;
    }

    static void loadSound(int id, Storage s, int trackOffset) throws IOException {
        // The slot is the low 16 bits, and the storage entry read is that slot plus trackOffset.
        // An unknown file type leaves the slot null.
        id = id & 0xffff;
        int trackId = id + trackOffset;
        int type = Sound.getTypeFromStorageType(s.getFileType(trackId));
        Sound.sounds[id] = type >= 0 ? new Sound(s.getData(trackId), type) : null;
    }

    static void unloadSound(int id, boolean immediate) {
        id = id & 0xffff;
        if(Sound.sounds[id] != null) {
            // if sound is playing, wait for it to stop before unloading it
            if(!immediate && Sound.sounds[id].isPlaying()) {
                // When the sound is playing and is current, the player is released later by
                // stopCurrent; in every case the slot is cleared now.
                if(Sound.sounds[id] == Sound.current) {
                    Sound.unloadCurrentWhenStopped = true;
                }
            }
            else {
                Sound.sounds[id].unload();
            }
            Sound.sounds[id] = null;
        }
    }

    static void play(int index, boolean immediate, int fadeIn) {
        // low 16 bits select the sound, high bits give the priority
        int id = index & 0xffff;
        if(Sound.sounds[id] != null) {
            // For example, index 0x00050003 plays slot 3 at priority 5; the unsigned shift keeps
            // the priority from going negative.
            Sound.sounds[id].play(immediate, index >>> 16, fadeIn);
        }
    }

    static boolean isLoaded(int index) {
        return Sound.sounds[index & 0xffff] != null;
    }

    private static int getTypeFromStorageType(int storageType) {
        if(storageType == Storage.TYPE_AMR_SOUND) {
            return Sound.TYPE_AMR;
        }
        if(storageType == Storage.TYPE_MIDI_SOUND) {
            return Sound.TYPE_MIDI;
        }
        if(storageType == Storage.TYPE_TONE_SOUND) {
            return Sound.TYPE_TONE;
        }
        if(storageType == Storage.TYPE_WAV_SOUND) {
            return Sound.TYPE_WAV;
        }
        return -1;
    }

    private void unload() {
        // Stops playback before the player is closed, so stopCurrent never works on a closed
        // player.
        if(this == Sound.current) {
            Sound.stopCurrent();
        }
        if(this == Sound.music) {
            Sound.music = null;
        }
        if(this.player != null) {
            this.player.deallocate();
            this.player.close();
            this.player = null;
        }
        this.data = null;
    }

    private void play(boolean immediate, int priority, int fadeIn) {
        if(this.data != null && Storage.isOptionOn(Storage.OPTION_SOUND)) {
            try {
                // A playing current sound of equal or higher priority blocks the new one. At
                // priority 2, another priority 2 sound is refused and a priority 3 sound goes
                // through.
                if(Sound.current != null && Sound.current.priority >= priority && Sound.current.isPlaying()) {
                    return;
                }
                if(Screen.time - Sound.lastTime < 100) {
                    return;
                }
                Sound.lastTime = Screen.time;
                Screen.watchdog = 0;
                this.priority = priority;
                // Replaying the current sound without immediate just starts its existing player
                // again, with no prefetch or volume reset.
                if(this == Sound.current && !immediate) {
                    this.player.start();
                }
                else {
                    Sound.stopCurrent();

                    // The player is created once from the sound's bytes and reused on later plays.
                    if(this.player == null) {
                        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), Sound.CONTENT_TYPE[this.contentType]);
                    }
                    
                    Sound.current = this;

                    if(this.player != null) {
                        if(this.player.getState() == Player.STARTED) {
                            this.player.deallocate();
                        }

                        this.player.realize();
                        this.player.prefetch();
                        // Waits until prefetch has finished, so start below begins without load
                        // delay.
                        while(this.player.getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }

                        // The fade step comes from fadeIn, and a fade-in starts the volume at zero
                        // so updateSound can raise it.
                        Sound.currentVolume = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                        Sound.fade(fadeIn);

                        if(fadeIn > 0) {
                            Sound.setCurrentVolume(0);
                        }
                        else {
                            Sound.applyVolume();
                        }

                        this.player.start();
                    }
                }
            }
            catch(Exception e) {
                // Errors are recorded rather than thrown, so a failing sound never interrupts the
                // caller.
                Screen.lastIgnoredException = e;
            }

            this.usage++;
        }
    }

    private boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    static boolean isAnySoundPlaying() {
        return Sound.current != null && Sound.current.isPlaying();
    }
 
    static int _getState() {
        // Requires a current sound. Returns -1 when it has no player.
        if(Sound.current.player != null) {
            return Sound.current.player.getState();
        }
        return -1;
    }
    
    static int _getMediaTime() {
        if(Sound.current.player != null) {
            return (int)Sound.current.player.getMediaTime();
        }
        return -99;
    }

    /**
     * Stops and releases the current player, then waits for it to leave the started state. After
     * that it clears the current sound and its volume control and performs any deferred unload.
     * The deferred flag is reset even when nothing was playing.
     */
    static void stopCurrent() {
        if(Sound.current != null) {
            if(Sound.current.player != null) {
                try {
                    Sound.current.player.stop();
                    Sound.current.player.deallocate();
                    while(Sound.current.player.getState() == Player.STARTED) {
                        Thread.yield();
                    }
                }
                catch(Exception e) {
                    Screen.lastIgnoredException = e;
                }
            }

            Sound s = Sound.current;
            Sound.current = null;
            Sound.currentVolume = null;

            if(Sound.unloadCurrentWhenStopped) {
                s.unload();
                s = null;
            }
        }
        Sound.unloadCurrentWhenStopped = false;
    }

    private static int getVolume() {
        // Requires a current sound, since the level depends on its content type.
        return Sound.MAX_VOLUME[Sound.current.contentType];
    }

    static void applyVolume() {
        if(Sound.currentVolume != null && Sound.current != null) {
            Sound.currentVolumeLevel = Sound.getVolume();
            Sound.currentVolume.setLevel(Sound.currentVolumeLevel);
        }
    }

    static void setCurrentVolume(int volume) {
        if(Sound.currentVolume != null) {
            Sound.currentVolumeLevel = volume;
            Sound.currentVolume.setLevel(volume);
        }
    }

    static void onPaused() {
        Sound.lastTime = Screen.time;
        Sound.stopCurrent();
    }

    static void fade(int step) {
        Sound.fadeStep = step;
    }

    static void updateSound() {
        Sound.updateMusic();
        if(Sound.current != null) {
            if(Sound.currentVolume != null) {
                if(Sound.fadeStep != 0) {
                    // For example, a fade step of -5 from level 100 lowers the volume by 5 per
                    // call and stops the sound when the level reaches 0. A step of +5 from 0
                    // reaches 100 after 20 calls and then clears the step.
                    int level = Sound.currentVolumeLevel + Sound.fadeStep;
                    if(Sound.fadeStep < 0) {
                        if(level > 0) {
                            Sound.setCurrentVolume(level);
                        }
                        if(level <= 0) {
                            Sound.stopCurrent();
                            Sound.fadeStep = 0;
                        }
                    }
                    else {
                        int max = Sound.getVolume();
                        if(level > max) {
                            level = max;
                            Sound.fadeStep = 0;
                        }
                        Sound.setCurrentVolume(level);
                    }
                }
            }
            else {
                // Without a volume control, a fade-out stops the sound at once, and a fade-in does
                // nothing.
                if(Sound.fadeStep < 0) {
                    Sound.stopCurrent();
                    Sound.fadeStep = 0;
                }
            }
        }
    }

    static void setMusic(int id, int flags) {
        if(id >= 0) {
            Sound.music = Sound.sounds[id & 0xffff];
        }
        else {
            Sound.music = null;
        }
        Sound.musicFlags = flags;
    }

    private static void updateMusic() {
        boolean curIsPlaying = false;
        // Music fades by 5 per update unless MUSIC_NO_FADE is set.
        int musicFadeStep = (Sound.musicFlags & Sound.MUSIC_NO_FADE) == 0 ? 5 : 0;

        if(Sound.current != null) {
            curIsPlaying = Sound.current.isPlaying();

            if(curIsPlaying) {
                // MUSIC_REPLACE_CURRENT acts only once: it fades out or stops a playing non-music
                // sound, then clears itself.
                if((Sound.musicFlags & Sound.MUSIC_REPLACE_CURRENT) != 0 && Sound.current != Sound.music) {
                    if(musicFadeStep > 0) {
                        Sound.fade(-5);
                    }
                    else {
                        Sound.stopCurrent();
                        curIsPlaying = false;
                    }
                    Sound.musicFlags &= ~Sound.MUSIC_REPLACE_CURRENT;
                }
            }
        }

        // Music restarts only when nothing is playing. With MUSIC_NO_LOOP, music that has already
        // played and is still current is not started again. Priority 127 and immediate restart it
        // from the beginning, still subject to the 100 time unit limit.
        if(!curIsPlaying && Sound.music != null && (Sound.music != Sound.current || (Sound.musicFlags & Sound.MUSIC_NO_LOOP) == 0)) {
            Sound.music.play(true, 127, musicFadeStep);
        }
    }
}
