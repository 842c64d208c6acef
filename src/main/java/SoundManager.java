import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Caches audio clips by name, each with a Mobile Media API player built from a resource stream,
 * and plays them on two channels: one for clips whose MIME type is exactly "audio/midi" and one
 * for all others. The enabled and allowed flags gate playback per channel, and the allowed flags
 * also gate loading. Clips are created by load, started and stopped by name, and released by
 * unload or releaseAll, which close players and streams.
 */
public final class SoundManager {
    public SoundClip sfxTrack = null;
    public SoundClip midiTrack = null;
    public Hashtable tracks = new Hashtable();

    public int sfxVolume = 100;
    public int midiVolume = 100;
    public boolean sfxEnabled = true;
    public boolean midiEnabled = true;
    public boolean sfxAllowed = true;
    public boolean midiAllowed = true;

    public final void releaseAll() {
        SoundClip track = null;
        
        Enumeration trackIterator = this.tracks.elements();
        while (trackIterator.hasMoreElements()) {
            track = (SoundClip)trackIterator.nextElement();
            
            // Errors on close are swallowed and the reference is cleared in finally, so one
            // failing clip does not stop the rest from being released.
            if (track.player != null) {
                try {
                    track.player.close();
                } catch (Exception e) {
                } finally {
                    track.player = null;
                }
            }
            
            if (track.stream != null) {
                try {
                    track.stream.close();
                } catch (Exception e) {
                }
                track.stream = null;
            }
        }
        
        // Both channel slots are cleared, since their clips are now closed.
        this.midiTrack = null;
        this.sfxTrack = null;
        this.tracks.clear();
    }

    public final void play(String clipName, boolean loop) {
        SoundClip selectedTrack = this.findTrack(clipName);
        if (selectedTrack == null) {
            return;
        }
        
        // mimeType holds the MIME type given to load. Only the exact string "audio/midi" counts as
        // MIDI; every other type is a sound effect.
        if (selectedTrack.mimeType.equals("audio/midi")) {
            if (!this.midiEnabled || !this.midiAllowed) {
                return;
            }
        } else if (!this.sfxEnabled || !this.sfxAllowed) {
            return;
        }
        
        SoundClip activeTrack = null;
        boolean isMidi = false;
        
        if (selectedTrack.mimeType.equals("audio/midi")) {
            activeTrack = this.midiTrack;
            isMidi = true;
        } else {
            activeTrack = this.sfxTrack;
        }
        
        // Only one MIDI and one sampled track play at a time; stop the previous one
        if (activeTrack != null && activeTrack.player != null) {
            try {
                // If the same clip already sits in its slot it is deallocated here and then
                // started again below.
                activeTrack.player.deallocate();
            } catch (Exception e) {
            } finally {
                if (isMidi) {
                    this.midiTrack = null;
                } else {
                    this.sfxTrack = null;
                }
            }
        }
        
        try {
            // A clip loaded while its channel was not allowed, or whose load failed, has no
            // player, so play ends here after the previous clip may already have been stopped.
            if (selectedTrack.player == null) {
                return;
            }
            
            try {
                // -1 loops without end; a failure here is ignored and playback starts with the
                // player's current loop count.
                selectedTrack.player.setLoopCount(loop ? -1 : 1);
            } catch (Exception e) {
            }
            
            selectedTrack.player.start();
            
            try {
                // Volume is applied after start from the per-channel percentage; players without a
                // VolumeControl keep their level.
                VolumeControl volumeControl = (VolumeControl)selectedTrack.player.getControl("VolumeControl");
                if (volumeControl != null) {
                    if (selectedTrack.mimeType.equals("audio/midi")) {
                        volumeControl.setLevel(this.midiVolume);
                    } else {
                        volumeControl.setLevel(this.sfxVolume);
                    }
                }
            } catch (Exception e) {
            }
            
            // The slot is filled only when start succeeded; if it threw, the exception is
            // swallowed and the slot stays as left above.
            if (isMidi) {
                this.midiTrack = selectedTrack;
            } else {
                this.sfxTrack = selectedTrack;
            }
        } catch (Exception e) {
        }
    }

    public final void stop(String clipName) {
        if (clipName == null) {
            return;
        }
        
        SoundClip track = this.findTrack(clipName);
        if (track == null) {
            return;
        }
        
        if (track.player != null) {
            try {
                // Stopped first: MicroEmulator's deallocate leaves a playing MIDI clip playing.
                track.player.stop();
                track.player.deallocate();
            } catch (Exception e) {
            }
            
            // The channel slot is cleared only when it still points at this clip, so stopping an
            // older clip leaves the current one tracked.
            if (track.mimeType.equals("audio/midi")) {
                if (this.midiTrack == track) {
                    this.midiTrack = null;
                }
            } else if (this.sfxTrack == track) {
                this.sfxTrack = null;
            }
        }
    }

    public final void unload(String clipName) {
        if (clipName == null) {
            return;
        }
        
        SoundClip track = this.findTrack(clipName);
        if (track == null) {
            return;
        }
        
        if (track.player != null) {
            try {
                track.player.close();
            } catch (Exception e) {
            } finally {
                track.player = null;
            }
        }
        
        if (track.stream != null) {
            try {
                track.stream.close();
            } catch (Exception e) {
            }
            track.stream = null;
        }
        
        // The clip leaves the cache, so the next load under this name builds a new player.
        this.tracks.remove(clipName);
    }

    public final SoundClip load(String clipName, String resourcePath, String mimeType) {
        // An existing clip is returned as is, even when the path or MIME type differs from the
        // first load.
        SoundClip track = (SoundClip)this.tracks.get(clipName);
        if (track != null) {
            return track;
        }
        
        track = new SoundClip();
        track.mimeType = mimeType;
        
        boolean canLoad = true;
        if (track.mimeType.equals("audio/midi") && !this.midiAllowed) {
            canLoad = false;
        } else if (!track.mimeType.equals("audio/midi") && !this.sfxAllowed) {
            canLoad = false;
        }
        
        // When not allowed, the clip is still cached without a player, and later loads under that
        // name return it unchanged.
        if (canLoad) {
            try {
                // A failure part way leaves the later fields null, and the clip is cached either
                // way.
                track.stream = this.getClass().getResourceAsStream(resourcePath);
                track.player = Manager.createPlayer(track.stream, mimeType);
                track.player.realize();
            } catch (Exception e) {
            }
        }
        
        this.tracks.put(clipName, track);
        return track;
    }

    public final void setSfxVolume(int volumePerMille) {
        // Converts per-mille to the 0 to 100 level used by play; 750 gives 75, and values under 10
        // give 0.
        this.sfxVolume = volumePerMille / 10;
    }

    public final void setMidiVolume(int volumePerMille) {
        this.midiVolume = volumePerMille / 10;
    }

    private SoundClip findTrack(String clipName) {
        return (SoundClip)this.tracks.get(clipName);
    }
}
