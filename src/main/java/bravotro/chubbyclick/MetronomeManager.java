/*
 * Wraps a Metronome in an AsyncTask so that executing the task plays it on a worker thread, while
 * stop, isPlaying, setBpm and setBeat reach that same instance from other threads.
 */
package bravotro.chubbyclick;

import bravotro.chubbyclick.metronome.Metronome;

import android.os.AsyncTask;

public class MetronomeManager extends AsyncTask<Void, Integer, String> {

    private Metronome metronome;

    public MetronomeManager(double bpm, int beat){

        metronome = new Metronome(bpm, beat);
    }

    @Override
    protected String doInBackground(Void... params) {

        // The task stays running until play returns, then yields null.
        metronome.play();
        return null;
    }

    public void stop(){

        metronome.stop();
    }

    public boolean isPlaying(){

        return metronome.isPlaying();
    }

    public void setBpm(double bpm){

        metronome.setBpm(bpm);
    }

    public void setBeat(int beat){

        metronome.setBeat(beat);
    }
}
