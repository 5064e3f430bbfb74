/*
 * Runs a plain metronome from two pickers and a Start/Stop button. Start builds a MetronomeManager
 * from the pickers' current values and executes it; a second press, or pausing the screen, stops
 * it and clears the field. That field doubles as the running flag: while it is null, picker turns
 * only change the values the next Start reads, and while it is set they go straight to the running
 * metronome. A fourth button opens the setlist screen.
 */
package bravotro.chubbyclick;

import bravotro.chubbyclick.setlist.SetlistActivity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen: a plain metronome with BPM and beat controls and a Start/Stop button.
 */
public class MainActivity extends AppCompatActivity {

    // Running metronome, null while stopped
    private MetronomeManager metronomeManager;
    private NumberPicker bpmPicker;
    private NumberPicker beatPicker;
    private Button startStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bpmPicker = findViewById(R.id.bpmPicker);
        // BPM runs 1 to 400 and starts at 120; beat runs 1 to 16 and starts at 4.
        bpmPicker.setMinValue(1);
        bpmPicker.setMaxValue(400);
        bpmPicker.setValue(120);
        beatPicker = findViewById(R.id.beatPicker);
        beatPicker.setMinValue(1);
        beatPicker.setMaxValue(16);
        beatPicker.setValue(4);
        startStopButton = findViewById(R.id.startStopButton);

        // Changes while playing go to the running metronome
        bpmPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            if (metronomeManager != null) {
                metronomeManager.setBpm(newValue);
            }
        });
        beatPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            if (metronomeManager != null) {
                metronomeManager.setBeat(newValue);
            }
        });

        startStopButton.setOnClickListener(view -> {
            if (metronomeManager != null) {
                // Return here so a press while playing only stops and never starts a second
                // metronome.
                stopMetronome();
                return;
            }
            metronomeManager = new MetronomeManager(bpmPicker.getValue(), beatPicker.getValue());
            metronomeManager.execute();
            startStopButton.setText("Stop");
        });

        findViewById(R.id.setlistButton).setOnClickListener(
                view -> startActivity(new Intent(this, SetlistActivity.class)));
    }

    // Both screens' metronomes run on one serial executor, so leaving this one stops its click
    @Override
    protected void onPause() {
        super.onPause();
        stopMetronome();
    }

    /**
     * Does nothing but reset the label when already stopped, so the button and onPause can both
     * call it in any state.
     */
    private void stopMetronome() {
        if (metronomeManager != null) {
            metronomeManager.stop();
            metronomeManager = null;
        }
        startStopButton.setText("Start");
    }
}
