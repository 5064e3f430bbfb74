package bravotro.chubbyclick;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Hears the sound the app writes to its AudioTrack and finds the clicks in it.
 */
public class Clicks implements ShadowAudioTrack.OnAudioDataWrittenListener {

    private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
    /**
     * This counts the bytes still wanted. At 0, writes are slowed and dropped. At
     * Integer.MAX_VALUE, every write is kept.
     */
    private int wanted;

    public Clicks() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        // The metronome thread writes while the test thread reads and resets, so both lock on
        // this.
        synchronized (this) {
            if (sound.size() < wanted) {
                // Whole writes are kept, so the sound may run past wanted by up to one write.
                sound.write(audioData, 0, audioData.length);
                return;
            }
        }
        // Robolectric's track takes each write at once; out of a hearing it takes its time, as a
        // phone's does, so that the beats come at a pace the screen can follow
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // The interrupt is kept for the audio thread's caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets what was heard, listens to the given count of beats and finds the clicks in them,
     * checking that they are the given count of samples apart. The first interval is not checked:
     * it may still be the beat that was playing when the BPM changed.
     * @return one letter a click: 'a' for the higher, accented tone, 'b' for the plain one
     */
    public String hear(int beats, int spacing) throws InterruptedException {
        int samples = beats * spacing;
        synchronized (this) {
            sound.reset();
            // Each sample is two bytes. For example, 9 beats of 11025 samples want 198450 bytes.
            wanted = 2 * samples;
        }
        // This waits at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && size() < 2 * samples; i++) {
            Thread.sleep(10);
        }
        byte[] bytes;
        synchronized (this) {
            bytes = sound.toByteArray();
            // Later writes are slowed again instead of stored.
            wanted = 0;
        }
        assertTrue("no sound heard", bytes.length >= 2 * samples);

        List<int[]> clicks = new ArrayList<>();
        // The sound is heard from the start of a write: a tone or silence
        int silent = Integer.MAX_VALUE;
        int previous = 0;
        for (int i = 0; i < samples; i++) {
            // The data is little-endian. The low byte is unsigned and the high byte carries the
            // sign.
            int sample = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            if (sample == 0) {
                silent++;
                continue;
            }
            // A run of more than 100 zero samples starts a new click, and a 30 ms sine has no such
            // run.
            if (silent > 100) {
                clicks.add(new int[] {i, 0});
            } else if (!clicks.isEmpty() && (sample > 0) != (previous > 0)) {
                clicks.get(clicks.size() - 1)[1]++;
            }
            silent = 0;
            previous = sample;
        }
        StringBuilder accents = new StringBuilder();
        for (int i = 0; i < clicks.size(); i++) {
            if (i > 1) {
                assertEquals(spacing, clicks.get(i)[0] - clicks.get(i - 1)[0]);
            }
            // A 30 ms tone at 1760 Hz crosses zero about 105 times, at 880 Hz about 52
            accents.append(clicks.get(i)[1] > 80 ? 'a' : 'b');
        }
        return accents.toString();
    }

    /**
     * Lets a write under way end, then listens for 200 ms.
     * @return whether nothing was heard
     */
    public boolean hearsNothing() throws InterruptedException {
        Thread.sleep(100);
        synchronized (this) {
            sound.reset();
            // Every write is kept, so any sound at all is caught.
            wanted = Integer.MAX_VALUE;
        }
        Thread.sleep(200);
        return size() == 0;
    }

    private synchronized int size() {
        return sound.size();
    }
}
