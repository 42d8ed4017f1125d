/*
 * Stand-in for the car platform's audio source arbiter (android.media.AudioSourceManager), which
 * no registry serves. One holder at a time: a request from another listener takes the source and
 * the holder it took it from is told STOP; when the new holder abandons, the one before gets it
 * back and is told RESTORE. A granted request returns GRANTED (bit 2).
 */
package android.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioSourceManager {
    public static final int GRANTED = 2;
    public static final int ACTION_STOP = 0x0008;
    public static final int ACTION_RESTORE = 0x0400;

    public interface OnAudioSourceChangeListener {
        void onAudioSourceChange(int sourceId, int action);
    }

    private static class Holder {
        final AudioSourceManager manager;
        final OnAudioSourceChangeListener listener;
        final int sourceId;

        Holder(AudioSourceManager manager, OnAudioSourceChangeListener listener, int sourceId) {
            this.manager = manager;
            this.listener = listener;
            this.sourceId = sourceId;
        }
    }

    /** The holders, the current one last. */
    private static final List<Holder> sHolders = new ArrayList<Holder>();

    public AudioSourceManager(Context context) {
    }

    public int requestAudioSource(OnAudioSourceChangeListener listener, int sourceId) {
        Holder previous;
        synchronized (sHolders) {
            previous = current();
            if (previous != null && previous.listener == listener) {
                return GRANTED;
            }
            for (int i = sHolders.size() - 1; i >= 0; i--) {
                if (sHolders.get(i).listener == listener) {
                    sHolders.remove(i);
                }
            }
            sHolders.add(new Holder(this, listener, sourceId));
        }
        if (previous != null && previous.listener != null) {
            previous.listener.onAudioSourceChange(previous.sourceId, ACTION_STOP);
        }
        return GRANTED;
    }

    public void abandonAudioSource(int sourceId) {
        Holder restored = null;
        synchronized (sHolders) {
            Holder top = current();
            for (int i = sHolders.size() - 1; i >= 0; i--) {
                Holder h = sHolders.get(i);
                if (h.manager == this && h.sourceId == sourceId) {
                    sHolders.remove(i);
                }
            }
            Holder now = current();
            if (top != null && now != null && top != now) {
                restored = now;
            }
        }
        if (restored != null && restored.listener != null) {
            restored.listener.onAudioSourceChange(restored.sourceId, ACTION_RESTORE);
        }
    }

    private static Holder current() {
        return sHolders.isEmpty() ? null : sHolders.get(sHolders.size() - 1);
    }
}
