package bravotro.chubbyclick;

/**
 * Song of the setlist: a name with the BPM and beat its metronome plays.
 */
public class Song {

    private String name;
    /**
     * This is a double, so the setlist file writes 120 as "120.0".
     */
    private double bpm;
    private int beat;

    public Song(String name, double bpm, int beat) {
        this.name = name;
        this.bpm = bpm;
        this.beat = beat;
    }

    public String getName() {
        return name;
    }

    public double getBpm() {
        return bpm;
    }

    public int getBeat() {
        return beat;
    }
}
