package bravotro.chubbyclick.setlist;

import bravotro.chubbyclick.R;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

/**
 * Setlist screen: the list of songs, with buttons to add, play through, import and export them.
 */
public class SetlistActivity extends AppCompatActivity {

    private SetlistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setlist);

        RecyclerView songList = findViewById(R.id.songList);
        songList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SetlistAdapter(this);
        songList.setAdapter(adapter);
        // Each drag step is handed to the adapter through SetlistTouchHelper.
        new ItemTouchHelper(new SetlistTouchHelper(adapter)).attachToRecyclerView(songList);

        // Import and export use one file, which a user can put in or take from the app's folder
        final String setlistFile = new File(getExternalFilesDir(null), "setlist.sl").getPath();

        findViewById(R.id.addButton).setOnClickListener(view -> adapter.addSongDialog("Add Song"));
        // Previous and next stay within the list's ends. Starting the song that is already playing
        // stops it.
        findViewById(R.id.previousButton).setOnClickListener(view -> play(adapter.getPreviousPosition()));
        findViewById(R.id.playButton).setOnClickListener(view -> play(adapter.getPosition()));
        findViewById(R.id.nextButton).setOnClickListener(view -> play(adapter.getNextPosition()));
        findViewById(R.id.importButton).setOnClickListener(view -> {
            adapter.readFile(setlistFile, false);
            // Import may replace the whole list, so every row is redrawn.
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.exportButton).setOnClickListener(view -> adapter.writeFile(setlistFile));
    }

    // -9999 marks an empty list, which playPause does not check
    private void play(int position) {
        if (position != -9999) {
            adapter.playPause(position);
        }
    }

    // Both screens' metronomes run on one serial executor, so leaving this one stops its click
    @Override
    protected void onPause() {
        super.onPause();
        // This runs even when nothing is playing.
        adapter.stopMetronome();
    }
}
