/*
 * Lists the playlists kept in the local song database as a two-column grid, lets the user create a
 * new one through a dialog, and opens SongByMyPlaylistActivity for the tapped playlist.
 * onCreateView reads the playlists once into playlists, builds MyPlaylistAdapter over that list
 * and sets the empty state. The add dialog later refills the same list from the database's reply
 * and notifies the adapter. Both the adapter's onEmpty callback and each add go through
 * updateEmptyState, which swaps between the grid and a no-data message. Submitting a search query
 * filters the adapter.
 */
package app.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MyPlaylistAdapter;
import app.callback.ItemClickListener;
import app.model.Collection;

import com.belritro.musics.R;
import com.belritro.musics.SongByMyPlaylistActivity;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SongDatabaseHelper;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {


    private SearchView searchView;
    private MyPlaylistAdapter playlistAdapter;
    private FrameLayout emptyView;
    private Button addPlaylistButton;
    /**
     * The activity captured in onCreateView. The dialog and the empty-state inflater both use it,
     * so they depend on onCreateView having run first.
     */
    private Context context;
    private RecyclerView playlistView;
    private SongDatabaseHelper playlistStore;
    /**
     * Additions clear and refill this object rather than assigning a new list.
     */
    private ArrayList<Collection> playlists;
    private ItemClickHelper itemClickHelper;


    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Only a submitted query filters, and only while the search field is open; live typing
            // is left to the default handling.
            if (playlistAdapter != null) {
            if (!searchView.isIconified()) {
                playlistAdapter.getFilter().filter(query);
                playlistAdapter.notifyDataSetChanged();
            }
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        this.context = getActivity();
        this.playlistStore = new SongDatabaseHelper(getActivity());
        // The tapped playlist is read through the adapter by position and sent to
        // SongByMyPlaylistActivity under the extra key "item".
        this.itemClickHelper = new ItemClickHelper(getActivity(), (position, note) -> {
            Collection playlist = playlistAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
            intent.putExtra("item", playlist);
            startActivity(intent);
        });


        this.playlists = new ArrayList<>();
        // The same flag goes to the database query and to the adapter, so both work on the online
        // playlists.
        Boolean online = true;
        this.playlists.addAll(this.playlistStore.getPlaylists(online));
        this.addPlaylistButton = rootView.findViewById(R.id.button_add_myplaylist);
        this.emptyView = rootView.findViewById(R.id.fl_empty);
        this.playlistView = rootView.findViewById(R.id.rv_myplaylist);
        GridLayoutManager mgr = new GridLayoutManager(getActivity(), 2);
        this.playlistView.setLayoutManager(mgr);
        this.playlistView.setItemAnimator(new DefaultItemAnimator());
        this.playlistView.setHasFixedSize(true);
        this.playlistView.setNestedScrollingEnabled(false);

        this.addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });
        // onEmpty lets the adapter report that its list has become empty, so the no-data message
        // appears without the fragment checking the size itself.
        this.playlistAdapter = new MyPlaylistAdapter(getActivity(), this.playlists, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                itemClickHelper.performClick(position, "");
            }

            @Override
            public void onEmpty() {
                updateEmptyState();
            }
        }, online);
        this.playlistView.setAdapter(this.playlistAdapter);
        updateEmptyState();
        setHasOptionsMenu(true);
        return rootView;

    }

    private void showAddPlaylistDialog() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText editText = dialog.findViewById(R.id.et_dialog_addplay);
        ImageView close = dialog.findViewById(R.id.iv_addplay_close);
        Button btn = dialog.findViewById(R.id.button_addplay_add);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name that is empty or only whitespace is ignored and the dialog stays open.
                // The check trims the text, but the stored name is the raw text, so "  Rock " is
                // saved with its spaces.
                if (!editText.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The list that addPlaylist returns replaces the fragment's list wholesale, so
                    // the grid shows exactly what the database call gave back rather than one
                    // appended entry.
                    playlists.addAll(playlistStore.addPlaylist(editText.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The transparent window background lets the dialog layout's own shape show. After show,
        // the window takes the full screen width and wraps its height.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Posting the keyboard request runs it after the current message, once show has been
        // handled and the edit field is on screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(editText, 0);
                editText.requestFocus();
            }
        });
    }

    private void updateEmptyState() {
        int size = this.playlists.size();
        if (size > 0) {
            this.emptyView.setVisibility(View.GONE);
            this.playlistView.setVisibility(View.VISIBLE);
            return;
        }
        this.emptyView.setVisibility(View.VISIBLE);
        this.playlistView.setVisibility(View.GONE);
        // Old children are removed on each call so the message view is never stacked twice.
        this.emptyView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_err_nodata, null);
        String err = getString(R.string.err_no_playlist_found);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(err);
        // Retry is hidden because the list comes from the local database; the add button is the
        // way to change it.
        view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        this.emptyView.addView(view);
    }
}
