/*
 * Drives the launcher screen under Robolectric, listening to its audio through Clicks. It checks
 * the picker bounds and button label, that Start clicks at the picked BPM with the accent pattern
 * of the picked beat, that picker turns while playing change both, and that Stop or leaving the
 * screen silences it and lets a new Start sound again. launch() is shared with the setlist tests.
 */
package bravotro.chubbyclick;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the app as the launcher does, through the package's launch intent
    public static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bravotro.chubbyclick");
        // Fails unless the package's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so its views are live.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Turns a picker as a user does: the value changes and its listener hears it
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue alone does not notify the listener, so the shadow's listener is called with the
        // old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void startsFromTheLauncherWithTheMetronomeControls() {
        MainActivity activity = launch().get();
        NumberPicker bpm = activity.findViewById(R.id.bpmPicker);
        NumberPicker beat = activity.findViewById(R.id.beatPicker);
        Button startStop = activity.findViewById(R.id.startStopButton);

        assertEquals(View.VISIBLE, bpm.getVisibility());
        assertEquals(1, bpm.getMinValue());
        assertEquals(400, bpm.getMaxValue());
        assertEquals(1, beat.getMinValue());
        assertEquals("Start", startStop.getText().toString());
        assertTrue(startStop.isShown());
    }

    @Test
    public void startClicksAtTheChosenBpmAndBeatAndFollowsChanges() throws Exception {
        // Created before launch so its audio listener is registered ahead of any sound.
        Clicks clicks = new Clicks();
        MainActivity activity = launch().get();
        Button startStop = activity.findViewById(R.id.startStopButton);
        ((NumberPicker) activity.findViewById(R.id.bpmPicker)).setValue(240);
        ((NumberPicker) activity.findViewById(R.id.beatPicker)).setValue(3);

        startStop.performClick();
        assertEquals("Stop", startStop.getText().toString());
        // 240 BPM is a quarter second a beat, 11025 samples at 44100 a second. Beat 3 accents
        // every third click and listening may start mid-measure, so the heard letters need only be
        // a piece of that pattern, at least 8 long.
        String heard = clicks.hear(9, 11025);
        assertTrue(heard, heard.length() >= 8 && "bbabbabbabb".contains(heard));

        turn(activity.findViewById(R.id.bpmPicker), 120);
        turn(activity.findViewById(R.id.beatPicker), 2);
        heard = clicks.hear(7, 22050);
        // At 120 BPM a beat is 22050 samples; the first letter is dropped because that click may
        // still follow the old settings.
        assertTrue(heard, heard.length() >= 6 && "babababa".contains(heard.substring(1)));

        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
    }

    @Test
    public void stopAndLeavingTheScreenEndTheClick() throws Exception {
        Clicks clicks = new Clicks();
        ActivityController<MainActivity> controller = launch();
        Button startStop = controller.get().findViewById(R.id.startStopButton);

        startStop.performClick();
        clicks.hear(2, 22050);
        startStop.performClick();
        assertTrue(clicks.hearsNothing());

        // Sounds again only if the stopped metronome freed the serial executor
        startStop.performClick();
        clicks.hear(2, 22050);
        // Pausing runs onPause, which stops the click and resets the label checked below.
        controller.pause().stop();
        assertTrue(clicks.hearsNothing());
        assertEquals("Start", startStop.getText().toString());
    }
}
