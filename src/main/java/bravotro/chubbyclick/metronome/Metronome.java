package bravotro.chubbyclick.metronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

/**
 * Metronome that streams 16-bit PCM to an AudioTrack: on each beat a short tone, higher for an
 * accented beat ('a') than for a plain one ('b'), then silence, so that a beat lasts 60/bpm
 * seconds of samples. play() blocks until stop(); execute() runs it as an AsyncTask.
 */
public class Metronome extends AsyncTask<Void, Void, Void> {

    public interface MetronomeListener {
        void onMeasureChange(int currentMeasure);
        void onBeatChange(int currentBeat, int currentSubdivision);
    }

    private static final int SAMPLE_RATE = 44100;
    // Length of a click tone: 30 ms
    private static final int TICK_SAMPLES = SAMPLE_RATE * 30 / 1000;
    // Silence is written in chunks of this many bytes, so that stop() ends it within one chunk
    private static final int CHUNK_BYTES = 2048;

    private volatile double bpm;
    // One letter per beat of the measure: 'a' accented, 'b' plain
    private volatile String beatSubdivisions;
    private volatile boolean playing = false;
    private volatile boolean stopped = false;
    private volatile MetronomeListener metronomeListener;

    public Metronome(double bpm, int beat) {
        this(bpm, beat, accentFirst(beat));
    }

    public Metronome(double bpm, int beat, String beatSubdivisions) {
        this.bpm = bpm;
        this.beatSubdivisions = beatSubdivisions;
    }

    // Accent on the first beat, e.g. beat 4 gives "abbb"
    private static String accentFirst(int beat) {
        StringBuilder subdivisions = new StringBuilder();
        for (int i = 0; i < beat; i++) {
            subdivisions.append(i == 0 ? 'a' : 'b');
        }
        return subdivisions.toString();
    }

    public void setMetronomeListener(MetronomeListener metronomeListener) {
        this.metronomeListener = metronomeListener;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
    }

    public void setBeat(int beat) {
        beatSubdivisions = accentFirst(beat);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        stopped = true;
        playing = false;
    }

    @Override
    protected void onPreExecute() {
        playing = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        play();
        return null;
    }

    /**
     * Plays until stop() is called.
     */
    public void play() {
        // If stop() came before play(), this returns without opening a track.
        if (stopped) {
            return;
        }
        // This is set here too, because play() can be called without execute().
        playing = true;

        // The buffer is the minimum size, so on a device each write blocks for about its playing
        // time. That block is what paces the loop.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        byte[] accent = tone(1760);
        byte[] plain = tone(880);
        byte[] silence = new byte[CHUNK_BYTES];
        int beat = 0;
        int measure = 0;

        try {
            track.play();
            while (!stopped) {
                // The string is read once so that the length check and charAt see the same measure
                // while setBeat replaces it.
                String subdivisions = beatSubdivisions;
                // If the measure got shorter mid-measure, counting restarts at its first beat.
                if (beat >= subdivisions.length()) {
                    beat = 0;
                }
                MetronomeListener listener = metronomeListener;
                if (listener != null) {
                    if (beat == 0) {
                        listener.onMeasureChange(++measure);
                    }
                    // The beat is passed 1-based and the subdivision as the 0-based index.
                    listener.onBeatChange(beat + 1, beat);
                }

                // bpm is read on every beat, so a change takes effect at the next beat. At 120 BPM
                // this is 2 × 22050 = 44100 bytes.
                int beatBytes = 2 * (int) Math.round(SAMPLE_RATE * 60 / bpm);
                byte[] tick = subdivisions.charAt(beat) == 'a' ? accent : plain;
                // A beat shorter than the tone cuts the tone, so the beat keeps its length.
                int tickBytes = Math.min(tick.length, beatBytes);
                track.write(tick, 0, tickBytes);
                // The last chunk may be partial. Checking stopped here ends a beat within one
                // chunk.
                for (int left = beatBytes - tickBytes; left > 0 && !stopped; left -= CHUNK_BYTES) {
                    track.write(silence, 0, Math.min(left, CHUNK_BYTES));
                }
                beat++;
            }
        } finally {
            // This runs even if a listener throws, so the track is always released.
            playing = false;
            track.stop();
            track.release();
        }
    }

    // Click tone as little-endian 16-bit samples
    private static byte[] tone(double frequency) {
        byte[] tone = new byte[2 * TICK_SAMPLES];
        for (int i = 0; i < TICK_SAMPLES; i++) {
            // The peak is 0.8 × 32767 ≈ 26213.
            short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 0.8 * Short.MAX_VALUE);
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        return tone;
    }
}
