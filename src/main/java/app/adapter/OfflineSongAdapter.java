/*
 * Lists locally stored songs in a RecyclerView, lets the user search them by title, and runs
 * per-song actions from a popup menu. Those actions are queueing, adding to or removing from a
 * playlist, sharing, setting the file as ringtone, notification or alarm sound, deleting it, and
 * searching for it on YouTube. Songs arrive through addSongs, which appends to both songs, the
 * rows shown, and allSongs, the full set that SongFilter searches under a lock on allSongs. The
 * source string changes behaviour: "downloads" rows load a local image and have a database record,
 * and the playlist string turns the add item into a remove. Row clicks reach the listener as an
 * index into allSongs, not into the shown list.
 */
package app.adapter;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.Collection;
import app.model.Song;

import com.belritro.musics.PlayerService;
import com.belritro.musics.R;
import com.belritro.utils.AppSettings;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SongDatabaseHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineSongAdapter extends RecyclerView.Adapter<OfflineSongAdapter.SongViewHolder> {
    private Context context;
    private List<Song> songs = new ArrayList<>();
    private List<Song> allSongs = new ArrayList<>();
    private SongFilter filter;
    private ItemClickListener listener;
    private ItemClickHelper mediaHelper;
    private SongDatabaseHelper playlistHelper;
    /**
     * Compared with "downloads" and with the R.string.playlist resource to choose image loading,
     * popup items and delete behaviour.
     */
    private String source;

    /**
     * Both helpers are bound to the given context, which is also used to start activities and to
     * show dialogs, toasts and popups.
     */
    public OfflineSongAdapter(Context context, ItemClickListener listener, String source) {
        this.context = context;
        this.source = source;
        this.listener = listener;
        mediaHelper = new ItemClickHelper(context);
        playlistHelper = new SongDatabaseHelper(context);
    }

    /**
     * Linear scan of allSongs by id that turns a row of the possibly filtered list into an index
     * of the full list. With ids [a, b, c] and a filter showing only c, a click on row 0 reports
     * 2. An id that is not found also gives 0, the same result as a match at the start.
     */
    private int findPosition(String songId) {
        int position = 0;
        for (int i = 0; i < allSongs.size(); i++) {
            if (songId.equals(allSongs.get(i).getId())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * position indexes songs, the shown list. A key other than the three cases does nothing.
     */
    private void setAsAction(int position, String whichOne) {
        switch (whichOne) {
            case "noti": //set as notification sound
                setAsNotification(songs.get(position));
                break;
            case "alarm": //set as alarm sound
                setAsAlarm(songs.get(position));
                break;
            case "ring": //set as RingTone
                setAsRingtone(songs.get(position));
                break;
        }
    }

    /**
     * Registers the song's file in MediaStore as an audio row and makes it the default alarm
     * sound. Both metadata values are read from the file itself, and the title is the file name
     * with its extension.
     */
    private void setAsAlarm(Song song) {
        String fileSource = song.getFileUrl();
        File file = new File(fileSource);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(file.getAbsolutePath());
        String name = file.getName();
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fileSource);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // The raw string, as the ringtone and notification versions store it; a file without
        // duration metadata gives null.
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Any existing row with the same file path is deleted before the insert, so repeated use
        // does not add a second row for that file.
        context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(contentUri, values);
        // The insert can return null; then nothing is set and no success is shown.
        if (newUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM, newUri);
            Toast.makeText(context, context.getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API 23 on, default sounds can be changed only when the app holds the write-settings
     * grant. Without the grant, the system settings screen opens and the action is not carried
     * out, so the user must choose it again after granting. Older versions act at once.
     */
    private void setAsWithPermissionCheck(int position, String whichOne) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                setAsAction(position, whichOne);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                context.startActivity(intent);
            }
        } else {
            setAsAction(position, whichOne);
        }
    }

    /**
     * Same steps as setAsAlarm, including all four IS_ flags set to true; only the RingtoneManager
     * type and the toast text differ.
     */
    private void setAsRingtone(Song song) {
        String fileSource = song.getFileUrl();
        File file = new File(fileSource);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(file.getAbsolutePath());
        String name = file.getName();
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fileSource);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(contentUri, values);
        if (newUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(context, context.getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as setAsAlarm, but with TYPE_NOTIFICATION and its own toast.
     */
    private void setAsNotification(Song song) {
        String fileSource = song.getFileUrl();
        File file = new File(fileSource);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(file.getAbsolutePath());
        String name = file.getName();
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fileSource);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(contentUri, values);
        if (newUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, newUri);
            Toast.makeText(context, context.getString(R.string.noti_set), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before deleting. The song file and its singer image file are resolved
     * from the row at position when the dialog is built, and the confirm handler later removes
     * that position from songs.
     */
    private void deleteSong(int position) {
        File file = new File(songs.get(position).getFileUrl());
        File imageFile = new File(songs.get(position).getSingerImage());

        AlertDialog.Builder alertDialog;
        // The themed builder is used only from Lollipop on; earlier versions get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(context,
                    R.style.ThemeDialog);
        } else {
            alertDialog = new AlertDialog.Builder(context);
        }

        alertDialog.setTitle(context.getString(R.string.delete));
        alertDialog.setMessage(context.getString(R.string.sure_delete));
        alertDialog.setPositiveButton(context.getString(R.string.delete), (dialog, which) -> {
            // When the file is already gone or can't be deleted, nothing more happens: the row
            // stays in place and no toast is shown.
            if (file.delete()) {

                if (source.equals("downloads")) {
                    // Downloaded songs also have a database record, which is removed after the
                    // file.
                    playlistHelper.deleteDownload(songs.get(position).getId());
                }
                // The result of the image delete is not checked, so a missing image does not stop
                // the row from being removed.
                imageFile.delete();
                songs.remove(position);
                notifyItemRemoved(position);
                Toast.makeText(context, context.getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
            }
        });

        alertDialog.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
            // do nothing
        });

        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an id follows the position rather than the song when the list
        // is filtered or a row is removed.
        return position;
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.title.setText(songs.get(position).getTitle());
        holder.duration.setText(songs.get(position).getDuration());

        Uri uri;
        if (source.equals("downloads")) {
            // Downloaded songs use a local image file. Other songs look up album art by a
            // numeric album id, or load the image URL that a playlist song keeps.
            uri = Uri.fromFile(new File(songs.get(holder.getAdapterPosition()).getSingerImage()));

        } else {
            // A digits-only value is taken as a numeric album id, so "42" loads album art for
            // album 42 through ItemClickHelper. Any other value is parsed as a URI.
            String albumImage = songs.get(holder.getAdapterPosition()).getAlbumImage();
            uri = TextUtils.isDigitsOnly(albumImage) ? mediaHelper.getAlbumArtUri(Integer.parseInt(albumImage)) : Uri.parse(albumImage);
        }

        RequestCreator request = Picasso.get().load(uri);
        request.placeholder(R.drawable.placeholder_song);
        // The placeholder also covers load failures, so a missing file or a bad URI shows the
        // default image.
        request.error(R.drawable.placeholder_song);
        request.into(holder.albumArt);
        // The equalizer replaces the cover only on the row whose id matches the queue entry at
        // AppSettings.selectedIndex, and only while PlayerService reports playback. Both branches
        // set both views because a recycled holder may still show the other state.
        if (PlayerService.isPlaying()
                && AppSettings.recentSongs.get(AppSettings.selectedIndex).getId().equals(songs.get(position).getId())) {
            holder.albumArt.setVisibility(View.GONE);
            holder.equalizer.setVisibility(View.VISIBLE);
            holder.equalizer.animateBars();
        } else {
            holder.albumArt.setVisibility(View.VISIBLE);
            holder.equalizer.setVisibility(View.GONE);
            holder.equalizer.stopBars();
        }
        holder.artist.setText(songs.get(position).getSinger());
        holder.songContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records whether playback starts from downloads; nothing reads it.
                AppSettings.isDownloading = source.equals("downloads");
                // The adapter position is read at click time because the position given at bind
                // time can be stale after rows are removed. findPosition then maps it into
                // allSongs.
                listener.onItemClick(findPosition(songs.get(holder.getAdapterPosition()).getId()));
            }
        });

        holder.optionsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.optionsButton, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Builds the row's menu from R.menu.popup_song_off, then hides or relabels items to fit the
     * source and app state before showing it. position is fixed when the menu opens and indexes
     * songs.
     */
    private void showPopupMenu(ImageView optionsButton, int position) {
        PopupMenu popup = new PopupMenu(context, optionsButton);
        popup.getMenuInflater().inflate(R.menu.popup_song_off, popup.getMenu());
        // Download rows cannot be added to a playlist.
        if (source.equals("downloads")) {
            popup.getMenu().findItem(R.id.popup_off_add_song).setVisible(false);
        }
        // In a playlist this same menu item removes instead of adding, and its handler below
        // checks the same condition.
        if (source.equals(context.getString(R.string.playlist))) {
            popup.getMenu().findItem(R.id.popup_off_add_song).setTitle(context.getString(R.string.remove));
        }

        // Adding to the queue is hidden while an online queue plays.
        if (AppSettings.isOnlineQueue) {
            popup.getMenu().findItem(R.id.popup_off_add_queue).setVisible(false);
        }

        // The YouTube item is shown only when ItemClickHelper reports that the search can be done.
        if (!mediaHelper.canSearchYoutube()) {
            popup.getMenu().findItem(R.id.popup_off_youtube).setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.popup_off_add_queue:
                    // The song is appended to the shared queue list, and an event is posted on the
                    // bus with two empty strings and a null third argument.
                    AppSettings.recentSongs.add(songs.get(position));
                    EventBusProvider.getBus().post(new Collection("", "", null));
                    break;
                case R.id.popup_off_add_song:

                    // online is always true here and is passed to both the remove call and the add
                    // call.
                    Boolean online = true;
                    if (source.equals(context.getString(R.string.playlist))) {
                        playlistHelper.deletePlaylistSong(songs.get(position).getId(),
                                online);
                        songs.remove(position);
                        notifyItemRemoved(position);
                        Toast.makeText(context,
                                context.getString(R.string.remove_from_playlist),
                                Toast.LENGTH_SHORT).show();
                        // When the last row is removed, the listener is told through onEmpty.
                        if (songs.size() == 0) {
                            listener.onEmpty();
                        }
                    } else {
                        // to add a song in playlist
                        mediaHelper.addToPlaylist(songs.get(position), online);
                    }
                    break;
                case R.id.popup_off_share:
                    // share song: a playlist's song keeps the server's link, a download its stored file
                    mediaHelper.shareSong(songs.get(position), source.equals(context.getString(R.string.playlist)));
                    break;
                case R.id.popup_off_setas:
                    showSetAsSheet(position);
                    break;
                case R.id.popup_off_delete:
                    deleteSong(position);
                    break;
                case R.id.popup_off_youtube:
                    // The search is limited to the YouTube app's package and uses the song title
                    // as the query. FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is
                    // not an Activity.
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    intent.setPackage("com.google.android.youtube");
                    intent.putExtra(SearchManager.QUERY, songs.get(position).getTitle());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                    break;
            }
            // Returning true marks every click as handled, including item ids that have no case.
            return true;
        });

        popup.show();
    }

    // to show set as dialog
    private void showSetAsSheet(int position) {
        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because the dialog supplies the container.
        View backView = factory.inflate(R.layout.layout_audio_setas, null);
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(
                context);
        mBottomSheetDialog.setContentView(backView);
        // Clears the background of the bottom sheet's container so the layout's own background and
        // shape show through.
        mBottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(
                android.R.color.transparent);
        mBottomSheetDialog.show();

        LinearLayout ring = mBottomSheetDialog.findViewById(R.id.ll_set_ring);
        LinearLayout noti = mBottomSheetDialog.findViewById(R.id.ll_set_noti);
        LinearLayout alarm = mBottomSheetDialog.findViewById(R.id.ll_set_alarm);

        // Each option passes the key that setAsAction switches on, and no dismiss is called, so
        // the sheet stays open after a tap.
        ring.setOnClickListener(view -> setAsWithPermissionCheck(position, "ring"));

        noti.setOnClickListener(view -> setAsWithPermissionCheck(position, "noti"));

        alarm.setOnClickListener(view -> setAsWithPermissionCheck(position, "alarm"));
    }


    /**
     * Appends to both lists, so with no filter active the shown rows and the full set grow
     * together. Nothing is notified here; new rows appear once the caller notifies the adapter or
     * a filter publishes.
     */
    public void addSongs(List<Song> songs) {
        this.songs.addAll(songs);
        // the filter reads allSongs on its own thread, under the same lock
        synchronized (allSongs) {
            allSongs.addAll(songs);
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.layout_offline_songs, viewGroup, false);
        return new SongViewHolder(view);
    }

    /**
     * Empties both lists, clearing allSongs under the same lock as addSongs. Like addSongs, it
     * leaves notifying the view to the caller.
     */
    public void clearSongs() {
        if (songs != null) {
            songs.clear();
        }
        if (allSongs != null) {
            synchronized (allSongs) {
                allSongs.clear();
            }
        }
    }

    public Filter getFilter() {
        // The filter is created on first use and reused, so every search goes through one
        // SongFilter.
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout songContainer;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView albumArt;
        EqualizerView equalizer;
        ImageView optionsButton;

        SongViewHolder(View view) {
            super(view);
            songContainer = view.findViewById(R.id.ll_off_songlist);
            title = view.findViewById(R.id.tv_off_songlist_name);
            duration = view.findViewById(R.id.tv_off_songlist_duration);
            equalizer = view.findViewById(R.id.equalizer_view_off);
            artist = view.findViewById(R.id.tv_off_songlist_art);
            albumArt = view.findViewById(R.id.iv_off_songlist);
            optionsButton = view.findViewById(R.id.iv_off_songlist_option);

            setupFont();
        }

        private void setupFont() {
            // The font is loaded from assets for each holder created and is set on the title only.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(font, Typeface.NORMAL);
        }
    }

    private class SongFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the title: "love" matches both
            // "Endless Love" and "LOVELY". An empty query skips matching and returns the whole
            // set.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<Song> filtered = new ArrayList<>();
                synchronized (allSongs) {
                    for (int i = 0, size = allSongs.size(); i < size; i++) {
                        if (allSongs.get(i).getTitle().toLowerCase().contains(constraint))
                            filtered.add(allSongs.get(i));
                    }
                }
                result.count = filtered.size();
                result.values = filtered;
            } else {
                synchronized (allSongs) {
                    // A copy, so that songs never becomes the same list as allSongs
                    result.values = new ArrayList<>(allSongs);
                    result.count = allSongs.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // An empty query gives a copy of allSongs, so later changes to songs leave allSongs
            // as it is.
            songs = (ArrayList<Song>) result.values;
            notifyDataSetChanged();
        }
    }
}
