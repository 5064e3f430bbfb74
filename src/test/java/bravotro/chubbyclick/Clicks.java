package bravotro.chubbyclick;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Hears the sound the app writes to its AudioTrack and finds the clicks in it.
 */
public class Clicks implements ShadowAudioTrack.OnAudioDataWrittenListener {

    private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
    private int wanted;

    public Clicks() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        if (sound.size() < wanted) {
            sound.write(audioData, 0, audioData.length);
        }
    }

    /**
     * Forgets what was heard, waits for the given count of samples and finds the clicks in them.
     * @return for each click its first sample, and 1 for the higher, accented tone or 0
     */
    public List<int[]> hear(int samples) throws InterruptedException {
        synchronized (this) {
            sound.reset();
            wanted = 2 * samples;
        }
        for (int i = 0; i < 500 && size() < 2 * samples; i++) {
            Thread.sleep(10);
        }
        byte[] bytes;
        synchronized (this) {
            bytes = sound.toByteArray();
            wanted = 0;
        }
        assertTrue("no sound heard", bytes.length >= 2 * samples);

        List<int[]> clicks = new ArrayList<>();
        // The sound is heard from the start of a write: a tone or silence
        int silent = Integer.MAX_VALUE;
        int previous = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            if (sample == 0) {
                silent++;
                continue;
            }
            if (silent > 100) {
                clicks.add(new int[] {i, 0});
            } else if (!clicks.isEmpty() && (sample > 0) != (previous > 0)) {
                clicks.get(clicks.size() - 1)[1]++;
            }
            silent = 0;
            previous = sample;
        }
        // A 30 ms tone at 1760 Hz crosses zero about 105 times, at 880 Hz about 52
        for (int[] click : clicks) {
            click[1] = click[1] > 80 ? 1 : 0;
        }
        return clicks;
    }

    private synchronized int size() {
        return sound.size();
    }
}
