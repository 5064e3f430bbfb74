package bravotro.chubbyclick.metronome;

import bravotro.chubbyclick.Clicks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

    @Test
    public void playsAccentedAndPlainClicksAtTheBpm() throws Exception {
        Clicks clicks = new Clicks();
        Metronome metronome = new Metronome(240, 3, "abb");
        metronome.execute();
        assertTrue(metronome.isPlaying());

        // 240 BPM at 44100 Hz: a click every 11025 samples, the first beat of each three higher
        String heard = clicks.hear(9, 11025);
        metronome.stop();
        assertFalse(metronome.isPlaying());
        assertTrue(heard, heard.length() >= 8 && "bbabbabbabb".contains(heard));
    }
}
