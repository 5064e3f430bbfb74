package bravotro.chubbyclick.metronome;

import bravotro.chubbyclick.Clicks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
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
        List<int[]> heard = clicks.hear(9 * 11025);
        metronome.stop();
        assertFalse(metronome.isPlaying());

        assertTrue(heard.size() >= 8);
        StringBuilder accents = new StringBuilder();
        for (int i = 0; i < heard.size(); i++) {
            if (i > 0) {
                assertEquals(11025, heard.get(i)[0] - heard.get(i - 1)[0]);
            }
            accents.append(heard.get(i)[1] == 1 ? 'a' : 'b');
        }
        assertTrue(accents.toString(), "bbabbabbabb".contains(accents));
    }
}
