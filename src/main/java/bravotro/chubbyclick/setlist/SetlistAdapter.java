package bravotro.chubbyclick.setlist;

import bravotro.chubbyclick.R;
import bravotro.chubbyclick.Song;
import bravotro.chubbyclick.metronome.Metronome;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for song list view.
 */
public class SetlistAdapter extends RecyclerView.Adapter<SetlistAdapter.MyViewHolder>
                            implements SetlistTouchHelper.ItemTouchHelperContract {

    // List of songs
    private ArrayList<Song> data;
    // Metronome for current song
    Metronome metronome;
    // Current BPM
    private double current_bpm;
    // Current beat
    private int current_beat;
    // Current beat subdivisions
    private String beatSubdivisions;
    // Context
    private Context setListContext;
    // Recycler view for list of songs
    private RecyclerView recyclerView;
    // Same selected
    private boolean same_selected = false;
    // Current filename for parsed setlist
    private String setlistFile = "default.sl";
    // Keep track of selected song
    private int selected_position = -1;
    // Keep track of previous selected song
    private int previous_position = -1;
    // Beat flash effect
    private boolean beatFlash = false;
    // UI thread
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Adapter constructor
     * Set by default, load default.sl file
     * @param context Activity context where recycler view is loaded
     */
    SetlistAdapter(Context context) {
        this.setListContext = context;
        // Placeholder metronome that is never executed, so isPlaying() can be called safely before
        // any song is picked.
        metronome = new Metronome(0,0,"");
        data = new ArrayList<>();
        // Loads the saved setlist at startup; isDefault=true keeps a missing or unreadable file
        // silent, so a first run starts with an empty list and no error toast.
        readFile(getDefaultFilePath(), true);
    }

    /**
     * Get selected song position in list
     * @return Position in list
     */
    public int getPosition() {
        if(data.size() == 0) {
            // -9999 marks an empty list for callers; with songs present but none picked this still
            // returns -1.
            return -9999;
        }

        return selected_position;
    }

    /**
     * Get song position previous to the selected one in list
     * @return Previous selected song position in list
     */
    public int getPreviousPosition() {
        // Clamped at 0 so "previous" on the first song stays on it; with nothing selected (-1)
        // this also yields 0.
        int position = selected_position - 1;

        if(data.size() == 0) {
            return -9999;
        }

        if(position < 0) {
            position = 0;

        }

        return position;
    }

    /**
     * Get song position next to the selected one in list
     * @return Next selected song position in list
     */
    public int getNextPosition() {
        // Clamped to the last index so "next" on the last song stays on it; with nothing selected
        // (-1) this yields 0.
        int position = selected_position + 1;

        if(data.size() == 0) {
            return -9999;
        }

        if(position >= data.size()) {
            position = data.size() - 1;
        }

        return position;
    }

    // View Holder
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView songViewTitle;
        private TextView songViewBpm;
        private TextView songViewBeat;
        private AppCompatImageButton songEditButton;
        private AppCompatImageButton songDeleteButton;
        MaterialCardView rowView;

        /**
         * View holder constructor
         * @param rowView Row view set in list items
         */
        MyViewHolder(View rowView) {
            super(rowView);

            this.rowView = (MaterialCardView)rowView;
            this.songViewTitle = rowView.findViewById(R.id.songNameText);
            this.songViewBpm = rowView.findViewById(R.id.songBpmText);
            this.songViewBeat = rowView.findViewById(R.id.songBeatText);
            this.songEditButton = rowView.findViewById(R.id.editSongButton);
            this.songDeleteButton = rowView.findViewById(R.id.deleteSongButton);

            songEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editSongDialog("Edit Song", getAdapterPosition());
                }
            });

            songDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteSong("Delete song ?", getAdapterPosition());
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playPause(getAdapterPosition());
                }
            });

        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_items, parent, false);
        return new MyViewHolder(rowView);
    }
    /**
     * Binds view holder with row item
     * @param holder View holder
     * @param position Position in list
     */
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        holder.songViewTitle.setText(data.get(position).getName());
        holder.songViewBpm.setText(Integer.toString((int)data.get(position).getBpm()));
        holder.songViewBeat.setText(Integer.toString(data.get(position).getBeat()));

        if(selected_position == position && !same_selected) {
            colorItem(holder, beatFlash ? 3 : 1);
        }
        else {
            colorItem(holder, 0);
        }
    }
    /**
     * Play/Pause metronome
     * @param position Position of the selected song in list
     */
    public void playPause(int position) {
        // getAdapterPosition() returns -1 (NO_POSITION) while the row is being removed or rebound,
        // so the click is dropped.
        if(position == RecyclerView.NO_POSITION) {
            return;
        }
        selected_position = position;
        // Redraws every row so the old selection loses its highlight and the new one gains it.
        notifyDataSetChanged();

        current_bpm = data.get(position).getBpm();
        current_beat = data.get(position).getBeat();
        beatSubdivisions = getBeatSubdivisions(current_beat);

        // We selected same element
        if(selected_position == previous_position && metronome.isPlaying()) {
            same_selected = true;
            beatFlash = false;
            metronome.stop();
            return;
        }

        // Stop metronome, and play a new one with the selected element settings
        if(metronome.isPlaying()) {
            beatFlash = false;
            metronome.stop();
        }

        // A fresh Metronome is built per start rather than reused, since the old one has been
        // stopped.
        metronome = new Metronome(current_bpm, current_beat, beatSubdivisions);
        metronome.execute();
        // Recorded only when a metronome actually starts, so the toggle check above compares
        // against the song that is sounding.
        previous_position = position;
        same_selected = false;

        metronome.setMetronomeListener(new Metronome.MetronomeListener() {
            @Override
            public void onMeasureChange(int currentMeasure) {

            }

            @Override
            public void onBeatChange(int currentBeat, int currentSubdivision) {
                // Beat callbacks arrive off the main thread; the flash state and view changes are
                // posted to the UI looper.
                uiHandler.post(() -> {
                    // Toggles on every beat, so the row alternates between state 1 and 3; one beat
                    // of flash lasts one full beat interval.
                    beatFlash = !beatFlash;

                    if(recyclerView != null) {
                        // Only the visible holder is recoloured; an off-screen row gets its colour
                        // from beatFlash when it is next bound.
                        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(selected_position);
                        if (vh instanceof MyViewHolder) {
                            colorItem((MyViewHolder)vh, beatFlash ? 3 : 1);
                        }
                    }
                });
            }
        });
    }
    /**
     * Change item row appearance
     * @param holder View holder
     * @param state State code for row appearance
     */
    private void colorItem(MyViewHolder holder, int state) {

        // States: 0 deselected, 1 selected, 2 dragging, 3 selected flash. Any other value leaves
        // the row unchanged.
        switch(state) {
            case 1:
                // Selected state
                holder.rowView.setCardBackgroundColor(Color.parseColor("#1565C0"));
                holder.songViewTitle.setTextColor(Color.WHITE);
                holder.songViewBpm.setTextColor(Color.WHITE);
                holder.songViewBeat.setTextColor(Color.WHITE);
                break;
            case 2:
                // Selected dragging state
                holder.rowView.setCardBackgroundColor(Color.GRAY);
                holder.songViewTitle.setTextColor(Color.BLACK);
                holder.songViewBpm.setTextColor(Color.BLACK);
                holder.songViewBeat.setTextColor(Color.BLACK);
                break;
            case 3:
                // Selected flash state
                holder.rowView.setCardBackgroundColor(Color.parseColor("#BBDEFB"));
                holder.songViewTitle.setTextColor(Color.BLACK);
                holder.songViewBpm.setTextColor(Color.BLACK);
                holder.songViewBeat.setTextColor(Color.BLACK);
                break;
            case 0:
                // Deselected state
                holder.rowView.setCardBackgroundColor(Color.WHITE);
                holder.songViewTitle.setTextColor(Color.BLACK);
                holder.songViewBpm.setTextColor(Color.BLACK);
                holder.songViewBeat.setTextColor(Color.BLACK);
                break;
        }
    }
    /**
     * Get beat subdivision pattern
     * @param beat Beat
     * @return Subdivision string, "a" for the first beat followed by one "b" for each other beat
     */
    private String getBeatSubdivisions(int beat) {
        // Example: beat 4 gives "abbb". Beat 0 or negative gives an empty string.
        String subdivisions = "";
        for(int i = 0; i < beat; i++) {
            if(i == 0) {
                subdivisions = "a";
            }
            else {
                subdivisions += "b";
            }
        }

        return subdivisions;
    }
    // Get list size
    @Override
    public int getItemCount() {
        return this.data.size();
    }
    // Get recyclerview handler
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Swapping step by step shifts every row in between by one, keeping their order; a single
        // swap of the ends would reorder them. Example: moving 0 to 3 in ABCD gives BCDA.
        if(fromPosition < toPosition) {
            for(int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        }
        else {
            for(int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }

        // The selected and playing songs keep their indices on the same songs
        selected_position = movedPosition(selected_position, fromPosition, toPosition);
        previous_position = movedPosition(previous_position, fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
        // Every move is saved at once, so the stored order follows each drag step.
        writeFile(getDefaultFilePath());
    }

    /**
     * Get the index a song takes when another row moves
     * @param position Song position before the move
     * @param fromPosition Moved row position
     * @param toPosition Moved row new position
     * @return Song position after the move
     */
    private static int movedPosition(int position, int fromPosition, int toPosition) {
        if(position == fromPosition) {
            return toPosition;
        }
        // Rows between the two ends shift by one toward fromPosition
        if(fromPosition < toPosition && position > fromPosition && position <= toPosition) {
            return position - 1;
        }
        if(fromPosition > toPosition && position >= toPosition && position < fromPosition) {
            return position + 1;
        }

        return position;
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        // Dragging stops the sound but leaves beatFlash and selection as they are; the row is
        // greyed as state 2.
        if(metronome.isPlaying()) {
            metronome.stop();
        }

        colorItem(myViewHolder, 2);
    }

    public void stopMetronome() {
        if(metronome.isPlaying()) {
            // beatFlash is reset so the selected row is drawn in its plain selected colour, not
            // frozen in flash.
            beatFlash = false;
            metronome.stop();
        }
    }
    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        // Dropping a dragged row always draws it deselected, even when it is the selected song.
        colorItem(myViewHolder, 0);
    }

    @Override
    public void onSwiped(int position) {

    }
    /**
     * Add song dialog
     * Lets user fill in song attributes
     * @param dialogTitle Dialog title
     */
    void addSongDialog(String dialogTitle) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(setListContext);
        builder.setTitle(dialogTitle);
        View viewInflated = LayoutInflater.from(setListContext).inflate(R.layout.song_dialog, null, true);

        final EditText songName = viewInflated.findViewById(R.id.song_dialog_name);
        final EditText songBpm = viewInflated.findViewById(R.id.song_dialog_bpm);
        final EditText songBeat = viewInflated.findViewById(R.id.song_dialog_beat);
        builder.setView(viewInflated);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty fields are rejected before parsing, which would otherwise throw on an
                // empty string.
                if (songName.length() == 0 || songBpm.length() == 0 || songBeat.length() == 0) {
                    Toast.makeText(setListContext, "Fields cannot be empty!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A BPM or beat that is not a number, or a beat too large for an int, is refused too
                try {
                    Double.valueOf(songBpm.getText().toString());
                    Integer.valueOf(songBeat.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(setListContext, "Invalid BPM or beat value!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check BPM value range
                if ((Double.valueOf(songBpm.getText().toString()) < 1 || Double.valueOf(songBpm.getText().toString()) > 400)) {
                    Toast.makeText(setListContext, "BPM value must be between 1 and 400!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check beat value
                if (Integer.valueOf(songBeat.getText().toString()) < 1) {
                    Toast.makeText(setListContext, "Beat value must be greater than 0!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Ok, add the song
                String name = songName.getText().toString();
                double bpm = Double.valueOf(songBpm.getText().toString());
                int beats = Integer.valueOf(songBeat.getText().toString());
                Song song = new Song(name, bpm, beats);

                data.add(song);
                notifyDataSetChanged();

                writeFile(getDefaultFilePath());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Edit song dialog
     * Allow for song details edition
     * @param dialogTitle Dialog title
     * @param position Position in list
     */
    private void editSongDialog(String dialogTitle, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(setListContext);
        builder.setTitle(dialogTitle);
        View modifiedView = LayoutInflater.from(setListContext).inflate(R.layout.song_dialog, null, true);

        // Prefill the fields with the current song values
        final EditText songName = modifiedView.findViewById(R.id.song_dialog_name);
        songName.setText(data.get(position).getName());
        final EditText songBpm = modifiedView.findViewById(R.id.song_dialog_bpm);
        // BPM is shown without trailing zeros, so 120.0 reads 120 and 120.5 stays 120.5
        songBpm.setText(BigDecimal.valueOf(data.get(position).getBpm()).stripTrailingZeros().toPlainString());
        final EditText songBeat = modifiedView.findViewById(R.id.song_dialog_beat);
        songBeat.setText(String.valueOf(data.get(position).getBeat()));
        builder.setView(modifiedView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (songName.length() == 0 || songBpm.length() == 0 || songBeat.length() == 0) {
                    Toast.makeText(setListContext, "Fields cannot be empty!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A BPM or beat that is not a number, or a beat too large for an int, is refused too
                try {
                    Double.valueOf(songBpm.getText().toString());
                    Integer.valueOf(songBeat.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(setListContext, "Invalid BPM or beat value!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check BPM range value
                if ((Double.valueOf(songBpm.getText().toString()) < 1 || Double.valueOf(songBpm.getText().toString()) > 400)) {
                    Toast.makeText(setListContext, "BPM value must be between 1 and 400!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check beat value
                if (Integer.valueOf(songBeat.getText().toString()) < 1) {
                    Toast.makeText(setListContext, "Beat value must be greater than 0!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Ok, modify the song
                String name = songName.getText().toString();
                double bpm = Double.valueOf(songBpm.getText().toString());
                int beats = Integer.valueOf(songBeat.getText().toString());
                Song song = new Song(name, bpm, beats);

                // Replaces the song object; a metronome already running keeps the old BPM and beat
                // until the row is tapped again.
                data.set(position, song);
                notifyDataSetChanged();

                writeFile(getDefaultFilePath());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Delete song dialog
     * Get user approval before deleting song item
     * @param dialogTitle Dialog title
     * @param position Position in list
     */
    private void deleteSong(String dialogTitle, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(setListContext);
        builder.setTitle(dialogTitle);
        View modifiedView = LayoutInflater.from(setListContext).inflate(R.layout.delete_dialog, null, true);
        builder.setView(modifiedView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // position was captured when the dialog opened, so a list changed meanwhile
                // removes whatever now sits at that index. The selection indices follow their
                // songs; a deleted song is no longer selected.
                data.remove(position);
                selected_position = selected_position == position ? -1
                        : selected_position > position ? selected_position - 1 : selected_position;
                previous_position = previous_position == position ? -1
                        : previous_position > position ? previous_position - 1 : previous_position;
                notifyDataSetChanged();
                writeFile(getDefaultFilePath());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Reads from .sl JSON file and gets song data
     * @param filePath Path where file is located
     * @param isDefault Using default file
     */
    void readFile(String filePath, boolean isDefault) {

        try {
            ArrayList<Song> songList = new ArrayList<>();

            String fileString = getStringFromFile(filePath);

            // Expected format: {"data":[{"name":..., "bpm":..., "beat":...}, ...]}, with bpm and
            // beat stored as strings.
            JSONObject jsonObject = new JSONObject(fileString);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for(int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.getJSONObject(i).getString("name");
                String bpm = jsonArray.getJSONObject(i).getString("bpm");
                String beat = jsonArray.getJSONObject(i).getString("beat");

                songList.add(new Song(name, Double.valueOf(bpm), Integer.valueOf(beat)));
            }

            // The list is swapped only after every entry parsed, so a bad file leaves the current
            // list untouched. No notify is made here; callers must refresh the view. The old
            // selection indices would point into the new list, so none is selected.
            data = songList;
            selected_position = -1;
            previous_position = -1;

            // Imports from other paths are announced; loading the default file stays silent.
            if(!filePath.equals(getDefaultFilePath())) {
                Toast.makeText(setListContext, "Imported from : " + filePath,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Failures of the default file are silent, so a missing default.sl on first launch
            // shows nothing.
            if(!isDefault) {
                showError("IMPORT_ERROR");
            }

        }
    }
    /**
     * Get full path for default file (default.sl)
     * @return Full path
     */
    String getDefaultFilePath() {
        return new File(setListContext.getFilesDir(), setlistFile).getPath();
    }
    /**
     * Writes to .sl JSON file with song data
     * @param filePath Path location for current file
     */
    void writeFile(String filePath) {

        // An empty list may still overwrite the default file, so deleting the last song persists;
        // exporting an empty list elsewhere is refused.
        if(data.size() == 0) {
            if(!filePath.equals(getDefaultFilePath())) {
                showError("EMPTY_SETLIST");
                return;
            }
        }


        JSONArray songList = new JSONArray();
        Iterator<Song> iterator = data.iterator();
        JSONObject jsonObject = new JSONObject();

        try {
            while(iterator.hasNext()) {
                Song song = iterator.next();

                JSONObject subject = new JSONObject();
                subject.put("name", song.getName());
                // Values are written as strings, matching how readFile parses them back.
                subject.put("bpm", Double.toString(song.getBpm()));
                subject.put("beat", Integer.toString(song.getBeat()));

                songList.put(subject);
            }

            jsonObject.put("data", songList);

        } catch (JSONException e) {
            e.printStackTrace();
            showError("EXPORT_ERROR");
        }

        // If JSON building failed, this writes "{}" or a partial object, and the default file then
        // fails to load on next start.
        String jsonString = jsonObject.toString();

        try {
            // FileWriter truncates the file first; an error mid-write leaves it partial, and bwr
            // is not closed on that path.
            BufferedWriter bwr = new BufferedWriter(new FileWriter(filePath));
            bwr.write(jsonString);
            bwr.close();

            if(!filePath.equals(getDefaultFilePath())) {
                Toast.makeText(setListContext, "Exported to : " + filePath,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (IOException ioException) {
            ioException.printStackTrace();
            showError("EXPORT_IO_ERROR");
        }
    }
    /**
     * Shows toast with error message
     * @param errorId Error codes
     */
    private void showError(String errorId) {

        String error = "Error!";

        // Unknown codes fall back to the generic "Error!" text.
        switch(errorId) {
            case "EXPORT_ERROR":
                error = "Unable to export file!";
                break;
            case "EMPTY_SETLIST":
                error = "Setlist is empty, nothing to export!";
                break;
            case "EXPORT_IO_ERROR":
                error = "Unable to export file! File I/O error";
                break;
            case "IMPORT_ERROR":
                error = "Unable to import file!";
                break;
        }
        Toast.makeText(setListContext, error, Toast.LENGTH_SHORT).show();
    }
    // Converts file input stream into string
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while((line = reader.readLine()) != null) {
            // readLine strips line endings, so each line gets "\n" back; the JSON parser ignores
            // the extra whitespace.
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }
    // Converts full file path String into string data
    private static String getStringFromFile(String filePath) throws Exception {
        FileInputStream fin = new FileInputStream(filePath);
        String ret = convertStreamToString(fin);

        // Closes the stream again after the reader closed it; closing twice has no effect. If
        // reading throws, fin stays open.
        fin.close();

        return ret;
    }

}
