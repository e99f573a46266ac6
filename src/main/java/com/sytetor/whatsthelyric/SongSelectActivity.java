/*
 * Lists the songs of one category as cards and opens GameActivity for the tapped song. onCreate
 * takes the category number from the category_id extra when there is one, also handing it to
 * progress.setLevelNumber. Otherwise it uses the current category from the shared progress.
 * onStart gives the adapter the category that progress holds as current and refreshes the
 * unlocked/total label, so coming back from a game redraws the cards. Songs are numbered from 1,
 * so list position p always stands for song p + 1.
 */
package com.sytetor.whatsthelyric;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Category;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.ui.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SongSelectActivity extends OrientationLockActivity {
    /**
     * Adapter over one Category. setCategory swaps it and makes the list redraw every row.
     */
    private class SongAdapter extends BaseAdapter {
        private Context context;
        private Category category;

        SongAdapter(Context context, Category category) {
            this.context = context;
            this.category = category;
        }

        public void setCategory(Category category) {
            this.category = category;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The row count is the capped song count, while the label in onStart uses
            // getTrackCount.
            return category.getCappedSongCount();
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is song 1.
            return category.getSong(position + 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View inView, ViewGroup parent) {
            View view = inView;
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Recycled rows keep their old content, so each branch below sets both the image and
            // the title.
            if (inView == null) {
                view = inflater.inflate(R.layout.song_card, parent, false);
            }

            Level level = category.getSong(position + 1);
            ImageView songImage = view.findViewById(R.id.image);
            // Seen songs show their picture in a frame; unseen ones get no image and the
            // unknownsong background.
            if (level.isSeen()) {
                try {
                    // Reads the outer activity's progress field, which onCreate sets before the
                    // adapter is created.
                    Album area = progress.getCurrentArea();

                    Bitmap bitmap;
                    // The thumbnail is decoded to the same card dimension for width and height.
                    int dimension = (int) context.getResources().getDimension(R.dimen.song_card_thumnail_dimension);
                    // DLC pictures are read from the app's files directory: area 3 gives the DLC
                    // folder followed by dlc03/ and the song path. Other pictures are read from
                    // bundled assets.
                    if (area.isDlc()) {
                        String path = context.getFilesDir() + File.separator + getString(R.string.dlc_path_name);
                        path += String.format("dlc%02d", area.getNumber()) + File.separator;

                        bitmap = BitmapLoader.decodeFile(getResources(), path + level.getSongPath(), dimension, dimension);
                    } else {
                        bitmap = BitmapLoader.decodeAsset(getResources(), level.getSongPath(), dimension, dimension);
                    }

                    songImage.setImageBitmap(bitmap);
                    songImage.setBackgroundResource(R.drawable.song_card_frame);
                } catch (IOException e) {
                    // the image could not be loaded; the card shows no picture rather than a
                    // recycled row's one
                    songImage.setImageBitmap(null);
                }
            } else {
                songImage.setImageBitmap(null);
                songImage.setBackgroundResource(R.drawable.unknownsong);
            }

            TextView songTitle = view.findViewById(R.id.title);
            // A passed song reads as the complete text. An unpassed one at position 4 reads as the
            // level prompt followed by 5.
            if (level.isPassed()) {
                songTitle.setText(context.getString(R.string.complete));
            } else {
                songTitle.setText(context.getString(R.string.app_level_prompt) + " " +
                    String.valueOf(position + 1));
            }

            return view;
        }
    }

    private SongAdapter songAdapter;
    private TextView categoryLabel;
    private ProgressManager progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_select);

        progress = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();

        Bundle extras = getIntent().getExtras();

        int categoryNumber = progress.getCurrentCategory().getNumber();
        if (extras != null) {
            // Bundle.getInt returns 0 when extras exist but category_id is absent.
            categoryNumber = extras.getInt("category_id");
            // The chosen number is handed to progress before the album and category are read.
            progress.setLevelNumber(categoryNumber);
        }

        Album album = progress.getCurrentArea();

        Category category = album.getCategory(categoryNumber);

        TextView titleText = findViewById(R.id.song_select_title);
        titleText.setText(category.getName());

        categoryLabel = findViewById(R.id.category_label);

        ListView listView = findViewById(R.id.song_selection_grid);
        listView.setAdapter(songAdapter = new SongAdapter(this, category));
        // Position p opens song p + 1 of this category, the same numbering getItem uses.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("category_id", category.getNumber());
            intent.putExtra("song_id", position + 1);
            startActivity(intent);
        });

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> this.finish());
        listView.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh the song list and progress label for the current category
        int categoryId = progress.getCurrentCategory().getNumber();
        Album area = progress.getCurrentArea();

        Category category = area.getCategory(categoryId);
        songAdapter.setCategory(category);

        // 4 unlocked of 12 tracks shows 4/12.
        String markerFormat = "%d/%d";
        String category_progress = String.format(Locale.getDefault(), markerFormat,
                category.getUnlockedCount(), category.getTrackCount());
        categoryLabel.setText(category_progress);

        // The tag background tells DLC areas apart from the others.
        if(area.isDlc()) {
            categoryLabel.setBackgroundResource(R.drawable.tag_dlc);
        } else {
            categoryLabel.setBackgroundResource(R.drawable.tag_plus);
        }

        Analytics.sendScreenView(this, "SongSelectActivity");
    }
}
