/*
 * Tests the setlist screen end to end under Robolectric through its buttons, song dialogs, row
 * taps, toasts and two files: default.sl in the app's files folder, which a test writes to seed
 * the list before opening and reads to check what each change saved, and setlist.sl in the
 * external files folder for import and export. Each test reaches the screen through the launcher's
 * Setlist button, hears the sound through the Clicks field, and ends by pausing the screen so no
 * click runs into the next test.
 */
package bravotro.chubbyclick.setlist;

import bravotro.chubbyclick.Clicks;
import bravotro.chubbyclick.MainActivity;
import bravotro.chubbyclick.MainActivityTest;
import bravotro.chubbyclick.R;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetlistActivityTest {

    /**
     * Two songs as the stored JSON holds them, numbers as strings; the list shows the BPM without
     * its decimal, as "240".
     */
    private static final String SONGS = "{\"data\":[{\"name\":\"Fast\",\"bpm\":\"240.0\",\"beat\":\"3\"},"
            + "{\"name\":\"Slow\",\"bpm\":\"120.0\",\"beat\":\"2\"}]}";
    /**
     * Background of the playing row, and the colour it flashes to while it plays.
     */
    private static final int SELECTED = Color.parseColor("#1565C0");
    private static final int FLASH = Color.parseColor("#BBDEFB");

    /**
     * Built with the test so its audio listener is in place before any screen opens.
     */
    private final Clicks clicks = new Clicks();
    private final File defaultFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.sl");
    private ActivityController<MainActivity> main;
    private ActivityController<SetlistActivity> setlist;

    // Opens the setlist from the launcher screen's Setlist button
    private SetlistActivity open() {
        // Launch, tap Setlist, leave the launcher as a user would, then build the setlist from the
        // intent that tap started, so the Setlist button itself is tested too.
        main = MainActivityTest.launch();
        main.get().findViewById(R.id.setlistButton).performClick();
        main.pause().stop();
        setlist = Robolectric.buildActivity(SetlistActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return setlist.get();
    }

    @After
    public void leave() {
        // Pausing stops the setlist's metronome, so its sound does not run on into the next test.
        setlist.pause();
    }

    private void click(int button) {
        setlist.get().findViewById(button).performClick();
        // Runs what the click posted to the main thread, such as dialogs, list updates and toasts,
        // before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        // Idling first lets the list lay out, so view holders exist for its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return setlist.get().findViewById(R.id.songList);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static int color(View row) {
        return ((MaterialCardView) row).getCardBackgroundColor().getDefaultColor();
    }

    // The rows as shown, each as "name bpm beat;"
    private String shown() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            for (int id : new int[] {R.id.songNameText, R.id.songBpmText, R.id.songBeatText}) {
                rows.append(((TextView) row(i).findViewById(id)).getText()).append(id == R.id.songBeatText ? ";" : " ");
            }
        }
        return rows.toString();
    }

    // Fills in the song dialog that is open and presses OK
    private static void songDialog(String name, String bpm, String beat) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.song_dialog_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.song_dialog_bpm)).setText(bpm);
        ((EditText) dialog.findViewById(R.id.song_dialog_beat)).setText(beat);
        // OK runs the dialog's checks; idling lets the resulting toast or list change show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void showsTheSavedSongsAndNoneOnAFirstRun() throws Exception {
        open();
        // With no saved file the list is empty and no toast reports it.
        assertEquals("", shown());
        assertNull(ShadowToast.getLatestToast());

        // The screen is destroyed before the file is written, so the next open reads it afresh.
        setlist.pause().stop().destroy();
        write(defaultFile, SONGS);
        open();
        assertEquals("Fast 240 3;Slow 120 2;", shown());
    }

    @Test
    public void addsASongAndSavesIt() throws Exception {
        open();
        click(R.id.addButton);
        songDialog("Intro", "90", "4");
        assertEquals("Intro 90 4;", shown());
        // The saved file holds the full list, with the BPM written as "90.0".
        assertEquals("{\"data\":[{\"name\":\"Intro\",\"bpm\":\"90.0\",\"beat\":\"4\"}]}", read(defaultFile));
    }

    @Test
    public void emptyFieldsValuesOutOfRangeAndAnEmptyExportAreRefused() {
        open();
        // Name, BPM, beat and the expected toast. 0 and 401 fall outside 1 to 400, and 99999999999
        // is larger than an int can hold.
        String[][] refused = {{"", "90", "4", "Fields cannot be empty!"},
                {"A", "0", "4", "BPM value must be between 1 and 400!"},
                {"A", "401", "4", "BPM value must be between 1 and 400!"},
                {"A", "90", "0", "Beat value must be greater than 0!"},
                {"A", "90", "99999999999", "Invalid BPM or beat value!"}};
        for (String[] song : refused) {
            click(R.id.addButton);
            songDialog(song[0], song[1], song[2]);
            assertEquals(song[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", shown());
        // Refused songs never reach the list or the saved file.
        assertFalse(defaultFile.exists());

        click(R.id.exportButton);
        assertEquals("Setlist is empty, nothing to export!", ShadowToast.getTextOfLatestToast());
        // An empty export shows a toast and writes no file.
        assertFalse(new File(setlist.get().getExternalFilesDir(null), "setlist.sl").exists());
    }

    @Test
    public void editsASongWithTheSameChecksAndSavesIt() throws Exception {
        write(defaultFile, SONGS);
        open();
        row(1).findViewById(R.id.editSongButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Slow", ((EditText) dialog.findViewById(R.id.song_dialog_name)).getText().toString());
        assertEquals("120", ((EditText) dialog.findViewById(R.id.song_dialog_bpm)).getText().toString());
        // The edit dialog opens filled with the row's values, the BPM without its decimal.
        assertEquals("2", ((EditText) dialog.findViewById(R.id.song_dialog_beat)).getText().toString());
        songDialog("Slow", "500", "2");
        assertEquals("BPM value must be between 1 and 400!", ShadowToast.getTextOfLatestToast());
        songDialog("Slow", "120", "99999999999");
        assertEquals("Invalid BPM or beat value!", ShadowToast.getTextOfLatestToast());
        // The refused edits left the list unchanged.
        assertEquals("Fast 240 3;Slow 120 2;", shown());

        row(1).findViewById(R.id.editSongButton).performClick();
        songDialog("Ballad", "60", "3");
        assertEquals("Fast 240 3;Ballad 60 3;", shown());
        // Checked with contains, since the file also holds the other song.
        assertTrue(read(defaultFile).contains("{\"name\":\"Ballad\",\"bpm\":\"60.0\",\"beat\":\"3\"}"));
    }

    @Test
    public void deletesASongOnceConfirmedAndSavesIt() throws Exception {
        write(defaultFile, SONGS);
        open();
        // The song goes only once the confirm dialog's positive button is pressed.
        row(0).findViewById(R.id.deleteSongButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Slow 120 2;", shown());
        assertEquals("{\"data\":[{\"name\":\"Slow\",\"bpm\":\"120.0\",\"beat\":\"2\"}]}", read(defaultFile));
    }

    @Test
    public void draggingARowGreysItStopsItsSoundAndSavesTheNewOrder() throws Exception {
        write(defaultFile, SONGS);
        open();
        // Start Fast playing first, so the drag can be seen to stop its sound.
        row(0).performClick();
        clicks.hear(2, 11025);

        RecyclerView list = list();
        // ItemTouchHelper attaches itself as the list's first item decoration; its callback sits
        // in a private field, read by reflection so the test can drive drag steps without touch
        // events.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        assertTrue(callback.isLongPressDragEnabled());
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        // Starting the drag selects the row, which turns it grey and stops its song.
        helper.startDrag(dragged);
        assertEquals(Color.GRAY, color(dragged.itemView));
        assertTrue(clicks.hearsNothing());

        // One move of row 0 onto row 1, then the end of the drag, which turns the row white and
        // saves the new order.
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, dragged);
        assertEquals(Color.WHITE, color(dragged.itemView));
        assertEquals("Slow 120 2;Fast 240 3;", shown());
        assertTrue(read(defaultFile).startsWith("{\"data\":[{\"name\":\"Slow\""));
    }

    @Test
    public void tappingARowPlaysItsSongHighlightedAndFlashingUntilTappedAgain() throws Exception {
        write(defaultFile, SONGS);
        open();
        row(0).performClick();
        String heard = clicks.hear(9, 11025);
        assertTrue(heard, heard.length() >= 8 && "bbabbabbabb".contains(heard));

        Set<Integer> colors = new HashSet<>();
        // Polls for up to 50 × 20 ms, one second, until both the selected and the flash colour
        // have been seen.
        for (int i = 0; i < 50 && colors.size() < 2; i++) {
            Thread.sleep(20);
            colors.add(color(row(0)));
        }
        assertEquals(new HashSet<>(Arrays.asList(SELECTED, FLASH)), colors);

        row(1).performClick();
        heard = clicks.hear(5, 22050);
        // Tapping another row switches to Slow, 120 BPM with beat 2, and unhighlights the first.
        assertTrue(heard, "ababab".contains(heard.substring(1)));
        assertEquals(Color.WHITE, color(row(0)));

        row(1).performClick();
        // Tapping the playing row again stops it and clears its highlight.
        assertTrue(clicks.hearsNothing());
        assertEquals(Color.WHITE, color(row(1)));
    }

    @Test
    public void previousPlayStopAndNextMoveThroughTheListClampedAtItsEnds() throws Exception {
        open();
        // On an empty list none of the three buttons plays anything.
        click(R.id.previousButton);
        click(R.id.playButton);
        click(R.id.nextButton);
        assertTrue(clicks.hearsNothing());

        setlist.pause().stop().destroy();
        write(defaultFile, SONGS);
        open();
        // With no song chosen, Next starts the first, Fast at 11025 samples a beat; the following
        // Next moves to Slow at 22050.
        click(R.id.nextButton);
        clicks.hear(4, 11025);
        click(R.id.nextButton);
        clicks.hear(4, 22050);
        // Next on the last song stays on it, and a second start of the same song stops it
        click(R.id.nextButton);
        assertTrue(clicks.hearsNothing());
        // Play starts the current song, still Slow, again.
        click(R.id.playButton);
        clicks.hear(4, 22050);
        click(R.id.previousButton);
        clicks.hear(4, 11025);
        // Previous on the first song stays on it, so this second start of Fast stops it.
        click(R.id.previousButton);
        assertTrue(clicks.hearsNothing());
    }

    @Test
    public void importReplacesTheListFromSetlistFileAndRefusesABadOne() throws Exception {
        write(defaultFile, SONGS);
        File file = new File(open().getExternalFilesDir(null), "setlist.sl");
        click(R.id.importButton);
        // No setlist.sl exists yet, so the import fails.
        assertEquals("Unable to import file!", ShadowToast.getTextOfLatestToast());
        write(file, "{\"data\":[{\"name\":\"Ballad\"}]}");
        // Reset so the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        click(R.id.importButton);
        assertEquals("Unable to import file!", ShadowToast.getTextOfLatestToast());
        // A song without BPM and beat is refused, and the old list stays.
        assertEquals("Fast 240 3;Slow 120 2;", shown());

        // Select the second song, Slow, before importing.
        row(1).performClick();
        write(file, "{\"data\":[{\"name\":\"Ballad\",\"bpm\":\"60.0\",\"beat\":\"3\"}]}");
        click(R.id.importButton);
        assertEquals("Imported from : " + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals("Ballad 60 3;", shown());
        // The song selected in the old list is not carried over to an index of the new one
        click(R.id.playButton);
        assertEquals(Color.WHITE, color(row(0)));
    }

    @Test
    public void exportWritesTheListToSetlistFile() throws Exception {
        write(defaultFile, SONGS);
        File file = new File(open().getExternalFilesDir(null), "setlist.sl");
        click(R.id.exportButton);
        assertEquals("Exported to : " + file.getPath(), ShadowToast.getTextOfLatestToast());
        // The exported file matches the seed byte for byte, the same format default.sl is saved
        // in.
        assertEquals(SONGS, read(file));
    }

    @Test
    public void leavingTheSetlistStopsItsClickSoTheMetronomeCanStart() throws Exception {
        write(defaultFile, SONGS);
        open();
        row(0).performClick();
        clicks.hear(2, 11025);
        // Leaving the setlist must silence it before the launcher's Start is tried.
        setlist.pause().stop();
        assertTrue(clicks.hearsNothing());

        main.start().resume();
        main.get().findViewById(R.id.startStopButton).performClick();
        // Sound at the default 120 BPM, 22050 samples a beat, shows the launcher's metronome could
        // start.
        clicks.hear(2, 22050);
        // Pausing the launcher stops its click before the test ends.
        main.pause();
    }
}
