/*
 * Shows the synced squads as a list, newest first, with an action-bar spinner that filters them by
 * channel. Squads come from SquadListViewModel and the channel names from
 * FilteredAuthorListViewModel. The spinner position is passed back to the squad model as a channel
 * id. A loading-status LiveData and pull-to-refresh both drive the refresh indicator, and a
 * refresh starts an immediate sync. On resume, a launch intent carrying a squad is kept until the
 * list contains it, then that squad's watch screen opens and the host finishes. Otherwise the rate
 * dialog is offered. Row thumbnails are fetched with Glide per video URL, handed to the holder
 * that asked for them, and combined by the Squad into one image.
 */
package ru.lordetro.android.squadtube.squadlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.lordetro.android.squadtube.MainActivity;
import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.SquadThumbnailCreator;
import ru.lordetro.android.squadtube.ThumbnailLoader;
import ru.lordetro.android.squadtube.authorlist.FilteredAuthorListViewModel;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.data.Squad;
import ru.lordetro.android.squadtube.data.VideoMetadata;
import ru.lordetro.android.squadtube.persistence.VideoEntry;
import ru.lordetro.android.squadtube.squadwatch.SquadWatchActivity;
import ru.lordetro.android.squadtube.sync.SquadTubeSyncUtils;
import ru.lordetro.android.squadtube.utils.SpaceItemDecoration;

public class SquadListFragment extends Fragment implements
        AdapterView.OnItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final boolean DEBUG = true;
    private static final String TAG = "SquadListFragment";

    private static final String SAVED_INSTANCE_SELECTED_AUTHOR_POSITION = "SAVED_INSTANCE_SELECTED_AUTHOR_POSITION";


    private ThumbnailLoader mThumbnailLoader;

    private boolean isRateDialogShown = false;

    /**
     * Maps a thumbnail URL to the holder that last requested it. A later request for the same URL
     * replaces the earlier holder, so only the newest one can receive that bitmap.
     */
    private final Map<String, SquadViewHolder> mRequestedImages = Collections.synchronizedMap(
            new HashMap<String, SquadViewHolder>());

    private RecyclerView mSquadRecyclerView;
    private SquadAdapter mAdapter;

    private MenuItem mAuthorsMenuItem;
    private AuthorAdapter mAuthorAdapter;
    /**
     * Pseudo entry that always sits at spinner position 0. Its id is never sent to the view model.
     */
    private final Author mFakeAuthorAll = new Author("0", "Все каналы");
    /**
     * Survives recreation through onSaveInstanceState and is restored in onCreateView.
     */
    private int mAuthorSelectedPosition = 0;
    private String mAuthorSelectedId = null;

    private View mLoadingView;
    private View mNothingFoundView;
    private View mNoDataView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private SquadListViewModel mViewModel;
    private ArrayList<Author> mAuthorArrayList;

    /**
     * Squad parsed from the launch intent. It stays pending until the observed list contains an
     * equal squad.
     */
    private Squad mSquadToWatch;
    private YouTubeThumbnailView mThumbnailView;

    /**
     Creates a new instance of this fragment.

     @return A new instance of SquadListFragment.
     */
    public static SquadListFragment createInstance(Activity activity){

        SquadListFragment self = new SquadListFragment();

        return self;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View V = inflater.inflate(R.layout.fragment_squad_list, container, false);

        mSquadRecyclerView = V.findViewById(R.id.squad_RecyclerView);
        mSquadRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSquadRecyclerView.addItemDecoration(new SpaceItemDecoration());

        // Starts with no list, so getItemCount reports 0 until the first observation arrives.
        mAdapter = new SquadAdapter(null);
        mSquadRecyclerView.setAdapter(mAdapter);

        mAuthorAdapter = new AuthorAdapter(getContext(), R.layout.spinner_item);

        // The restored position is applied to the spinner and the view model in
        // onCreateOptionsMenu.
        if(savedInstanceState != null) mAuthorSelectedPosition = savedInstanceState.getInt(SAVED_INSTANCE_SELECTED_AUTHOR_POSITION);

        mLoadingView = V.findViewById(R.id.loading_TextView);
        mNothingFoundView = V.findViewById(R.id.nothing_found_TextView);
        mNoDataView = V.findViewById(R.id.no_data_TextView);

        mSwipeRefreshLayout = V.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The indicator shows until the loading status or the 15-second fallback in onResume turns
        // it off.
        mSwipeRefreshLayout.setRefreshing(true);

        return V;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both view models are scoped to this fragment. The observers use the view lifecycle, so
        // they are registered only after the view exists.
        mViewModel = ViewModelProviders.of(this).get(SquadListViewModel.class);
        observeSquadListViewModel(mViewModel);
        observeSquadListLoadingStatus(mViewModel);

        FilteredAuthorListViewModel viewModel = ViewModelProviders.of(this).get(FilteredAuthorListViewModel.class);

        observeAuthorListViewModel(viewModel);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setState("STATE_SQUAD_LIST_FRAGMENT");

        Intent intent = getActivity().getIntent();
        // After parsing, the action is replaced with ACTION_VIEW, so a later resume with the same
        // intent takes the else branch and offers the rate dialog instead.
        if ("WATCH_SQUAD_ACTION".equals(intent.getAction())) {
            String json = intent.getStringExtra("WATCH_SQUAD_EXTRA");
            if (json != null) {
                mSquadToWatch = new Squad(json);
                intent.setAction(Intent.ACTION_VIEW);
            }
        } else {
            // Posted to the list's message queue, so the dialog is attempted after onResume has
            // returned.
            mSquadRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    RateItFragment.showIfAllowed(getActivity());
                }
            });
        }


        if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            // Fallback for when no loading status arrives: the indicator is switched off after
            // 15,000 ms.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000 * 15); // 15 seconds
        }
        // Covers a list that was already delivered before this resume parsed a pending squad.
        showSquadIfExist();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_squadlist, menu);

        mAuthorsMenuItem =  menu.findItem(R.id.authors_spinner);
        Spinner spinner = (Spinner) mAuthorsMenuItem.getActionView();
        spinner.setAdapter(mAuthorAdapter);
        // Passing false skips the selection animation. The model filter is then set directly by
        // the call below.
        spinner.setSelection(mAuthorSelectedPosition, false);
        spinner.setOnItemSelectedListener(this);

        setModelAuthor(mAuthorSelectedPosition);    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_INSTANCE_SELECTED_AUTHOR_POSITION, mAuthorSelectedPosition);
        super.onSaveInstanceState(outState);
    }

    private void observeSquadListViewModel(final SquadListViewModel viewModel) {

        viewModel.getSquadListObservable().observe(getViewLifecycleOwner(), new Observer<List<Squad>>() {

            @Override
            public void onChanged(@Nullable List<Squad> data) {
                if(data != null) {
                    Log.d(TAG, "ViewModel changed:" + data.size());

                    // Sorts the observed list in place, newest publishedAt first, because the
                    // arguments are compared in reverse. Squads missing metadata or a date come
                    // last.
                    Collections.sort(data, new Comparator<Squad>() {
                        @Override
                        public int compare(Squad o1, Squad o2) {
                            VideoMetadata m1, m2;

                            m1 = o1.getFirstVideoMetadata();
                            m2 = o2.getFirstVideoMetadata();

                            // Missing values become the empty string. In the reversed comparison,
                            // the empty string sorts after any non-empty publishedAt. Ordering is
                            // lexical and ignores case.
                            String p1 = m1 == null || m1.publishedAt == null ? "" : m1.publishedAt;
                            String p2 = m2 == null || m2.publishedAt == null ? "" : m2.publishedAt;

                            return p2.compareToIgnoreCase(p1);
                        }
                    });

                    // The adapter keeps the same list object that was just sorted in place.
                    mAdapter.setSquadList(data);
                    mAdapter.notifyDataSetChanged();
                    // May launch the watch screen and finish the host if the pending squad has now
                    // arrived.
                    showSquadIfExist();
                }
            }
        });

    }

    private void observeAuthorListViewModel(final FilteredAuthorListViewModel viewModel) {

        viewModel.getAuthorListObservable().observe(getViewLifecycleOwner(), new Observer<List<Author>>() {

            @Override
            public void onChanged(@Nullable List<Author> data) {
                if(data != null) {
                    if(DEBUG) Log.d(TAG, "AuthorListViewModel changed:" + data.size());

                    // The list object is reused. Index 0 is always the all-channels entry, so
                    // spinner position n matches data item n - 1.
                    if(mAuthorArrayList == null) mAuthorArrayList = new ArrayList<>();
                    else mAuthorArrayList.clear();

                    mAuthorArrayList.add(mFakeAuthorAll);
                    mAuthorArrayList.addAll(data);

                    // The adapter copies each author with an optimized title rather than keeping
                    // these objects.
                    mAuthorAdapter.setAuthorList( mAuthorArrayList );
                    mAuthorAdapter.notifyDataSetChanged();

                }
            }
        });

    }

    private void observeSquadListLoadingStatus(final SquadListViewModel viewModel) {

        viewModel.getLoadingStatus().observe(getViewLifecycleOwner(), new Observer<String>() {

            @Override
            public void onChanged(@Nullable String data) {
                Log.d(TAG, "ViewModel loading status:" + data);
                // Any other value, including null, hides the loading views.
                if ("LOADING_STATUS_LOADING".equals(data)) {
                    showLoading();
                } else {
                    hideLoading();
                }
            }
        });

    }

    /**
     * Does nothing until both a list and a pending squad exist. Lookup relies on Squad.equals, and
     * the list's own instance is passed to the watch screen before the host activity is finished.
     */
    private void showSquadIfExist() {
        if(mAdapter.mSquads == null) return;

        if(mSquadToWatch != null) {
            // Если пришла команда просмотреть сквад

            if(mAdapter.mSquads.contains(mSquadToWatch)) {
                // Нашли
                // Reset mSquadToWatch
                int index = mAdapter.mSquads.indexOf(mSquadToWatch);
                // Cleared before launching, so a later call cannot open the same squad twice.
                mSquadToWatch = null;

                SquadWatchActivity.startSquadWatchActivity(mAdapter.mSquads.get(index), getContext());
                getActivity().finish();
            }
        }
    }


    private void showRateDialog() {
        isRateDialogShown = true;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        RateItFragment dialogFragment = RateItFragment.getInstance(getActivity());
        if(dialogFragment != null) dialogFragment.show(fm, getString(R.string.rate_it_header));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stored so the choice survives recreation through onSaveInstanceState.
        mAuthorSelectedPosition = position;

        setModelAuthor(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void setModelAuthor(int authorSelectedPosition) {
        // Position 0 is the all-channels entry and is passed as a null id.
        if (authorSelectedPosition == 0) mViewModel.setAuthorId(null);
        // Before the authors are loaded, for example right after a rotation, there is no item yet.
        else if (authorSelectedPosition < mAuthorAdapter.getCount()) {
            mAuthorSelectedId = mAuthorAdapter.getItem(authorSelectedPosition).getChannelId();
            mViewModel.setAuthorId(mAuthorSelectedId);
        }
    }

    @Override
    public void onRefresh() {
        // Only the loading views are shown here. They are hidden again by the loading-status
        // observer.
        hideNoDataView();
        showLoading();
        SquadTubeSyncUtils.startImmediateSync(getContext());
    }

    private void showLoading(){
        mSwipeRefreshLayout.setRefreshing(true);
        mLoadingView.setVisibility(View.VISIBLE);
        // The nothing-found view is hidden both when loading starts and when it ends.
        mNothingFoundView.setVisibility(View.GONE);
    }

    private void hideLoading(){
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingView.setVisibility(View.GONE);
        mNothingFoundView.setVisibility(View.GONE);
    }

    private void hideNoDataView() {
        mNoDataView.setVisibility(View.GONE);
    }


    /**
     * Spinner adapter over channel entries. Both the closed view and the drop-down rows inflate a
     * fresh view on each call and fill its text1 field with the title.
     */
    private class AuthorAdapter extends ArrayAdapter<Author> {

        private final LayoutInflater mLayoutInflater;
        private final int mResource;

        public AuthorAdapter(@NonNull Context context, int resource) {
            super(context, resource);
            mLayoutInflater = getLayoutInflater();
            mResource = resource;
        }

        public void setAuthorList(List<Author> list) {
            clear();
            for (Author A: list) {
                // Every entry, including the all-channels pseudo author, is stored as a copy with
                // its title passed through optimizeChannelTitle.
                add(new Author(A.getChannelId(), Author.optimizeChannelTitle(A.getChannelTitle())));
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup p) {
            Author E = getItem(position);

            View V;
            V = mLayoutInflater.inflate(mResource, p, false);

            TextView TV = V.findViewById(android.R.id.text1);
            TV.setText(E.getChannelTitle());

            return V;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup p) {

            Author E = getItem(position);

            View V;
            V = mLayoutInflater.inflate(mResource, p, false);

            TextView TV = V.findViewById(android.R.id.text1);
            TV.setText(E.getChannelTitle());

            return V;
        }
    }

    /**
     * Binds squads to rows. It also tracks the position each holder was last bound to, so a
     * thumbnail callback can refresh a row that is on screen.
     */
    private class SquadAdapter extends RecyclerView.Adapter<SquadViewHolder> implements SquadThumbnailCreator.Callback {

        private final ThumbnailLoader mLoader;
        /**
         * Holder to last bound position. Entries are added or overwritten on bind.
         */
        private final HashMap<SquadViewHolder, Integer> mVisibleViews = new HashMap<>();

        private List<Squad> mSquads;

        SquadAdapter(ThumbnailLoader loader){

            mLoader = loader;
        }

        @NonNull
        @Override
        public SquadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.squad_list_item, parent, false);

            SquadViewHolder holder = new SquadViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull SquadViewHolder holder, int position) {
            // Start time for the bind-duration log line below.
            long t = System.currentTimeMillis();
            mVisibleViews.put(holder, position);

            holder.setPosition(position);
            Squad squad = mSquads.get(position);

            holder.mSquad = squad;
            // Title and date come from the first video entry, so each squad needs at least one
            // entry with metadata.
            holder.fillTextFields(squad.getVideoEntries()[0].getMetadata().videoTitle, squad.getPlayersHTML());
            if(holder.mDate != null){
                holder.mDate.setText(squad.getVideoEntries()[0].getMetadata().publishedAtReadable);
            }

            Drawable squadImage = squad.getSquadImageDrawable();

            if(squadImage != null) {
                holder.mThumbnailImageView.setImageDrawable(squadImage);
                holder.mThumbnailImageView.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the image's layout space while the picture is being fetched.
                holder.mThumbnailImageView.setVisibility(View.INVISIBLE);

                // Запросить загрузку картинки
                if(squad.isMetadataAvailable()) holder.requestSquadImages(squad);

            }

            Log.d(TAG, "onBindViewHolder date:" + squad.getVideoEntries()[0].getMetadata().publishedAtReadable);
            Log.d(TAG, "onBindViewHolder t:" + (System.currentTimeMillis() - t));
        }

        @Override
        public int getItemCount() {
            return (mSquads == null) ? 0 : mSquads.size();
        }

        /**
         * A linear scan over the map values.
         */
        private boolean isVisible(int position){
            return mVisibleViews.containsValue(position);
        }

        /**
         * Refreshes the row only if some holder is currently bound to that position, calling
         * notifyItemChanged once.
         */
        @Override
        public void onThumbnailsLoaded(int position) {

            if(isVisible(position)){
                Iterator it = mVisibleViews.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<SquadViewHolder, Integer> entry =
                            (Map.Entry<SquadViewHolder, Integer>) it.next();

                    if(entry.getValue().equals(position)) {
                        notifyItemChanged(position);
                        return;
                    }
                }
            }
        }

        /**
         * Only stores the reference. The caller must notify the adapter.
         */
        public void setSquadList(List<Squad> list) {
            mSquads = list;
        }
    }

    /**
     * One squad row. Taps on the title or thumbnail open the watch screen. Taps on the container
     * open it only when the container has focus.
     */
    private class SquadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mThumbnailImageView;
        View mDeleteButton;
        View mSetupButton;
        public TextView mTitleTextView;
        public TextView mPlayers;
        public TextView mDate;

        public Squad mSquad;
        public int mVideoCount = 0;
        /**
         * Position from the last bind. It is used to refresh this row after a downloaded image has
         * been applied.
         */
        private int mPosition;
        private final View mContainerView;


        SquadViewHolder(View itemView) {
            super(itemView);

            mContainerView = itemView.findViewById(R.id.squad_containerView);
            mContainerView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.squad_list_item_TextView);
            mTitleTextView.setOnClickListener(this);

            mThumbnailImageView = itemView.findViewById(R.id.squad_list_item_thumbnail_ImageView);
            mThumbnailImageView.setOnClickListener(this);

            mPlayers = itemView.findViewById(R.id.players_TextView);
            // Lets links in the players' HTML respond to taps.
            mPlayers.setMovementMethod(LinkMovementMethod.getInstance());

            mDate = itemView.findViewById(R.id.date_TextView);
        }

        public void fillTextFields(String videoTitle, String playersHTML) {
            mTitleTextView.setText(videoTitle);

            // The two-argument fromHtml exists only on API 24 and later. Older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mPlayers.setText(Html.fromHtml(playersHTML, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mPlayers.setText(Html.fromHtml(playersHTML), TextView.BufferType.SPANNABLE);
            }
        }


        private void requestSquadImages(Squad squad) {

            // Скачивание картинки каждого видео делегируется слушателю Glide.with()

            VideoEntry[] videoEntries = squad.getVideoEntries();

            // One Glide request is made per video that has a thumbnail URL, each decoded as a 365
            // by 365 bitmap.
            for (VideoEntry videoEntry : videoEntries) {
                final VideoMetadata videoMetadata = videoEntry.getMetadata();

                if(videoMetadata.thumbnailUrl != null) {
                    // Registered before the request, so the callback can find the holder by URL.
                    mRequestedImages.put(videoMetadata.thumbnailUrl, SquadViewHolder.this);

                    Glide
                            .with(getContext())
                            .load(videoMetadata.thumbnailUrl)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(365, 365)
                            {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {

                                    SquadViewHolder holder = mRequestedImages.get(videoMetadata.thumbnailUrl);
                                    // A holder recycled to another squad meanwhile is left alone.
                                    if (holder != null && squad.equals(holder.mSquad)) {
                                        holder.processDownloadedData(videoMetadata.thumbnailUrl, bitmap);
                                        // The mapping is removed only after the bitmap is applied.
                                        // A skipped result leaves it in place.
                                        mRequestedImages.remove(videoMetadata.thumbnailUrl);
                                    }
                                }
                            });
                }
            }

        }


        /**
         * Hands the bitmap to the bound Squad, which builds the combined image. The view updates
         * only once the squad returns a drawable.
         */
        void processDownloadedData(String dataUrlLink, Bitmap bitmap) {

            if(mSquad != null && bitmap != null) {
                mSquad.processDownloadedImage(dataUrlLink, bitmap, getContext());

                Drawable thumbnailBitmapDrawable = mSquad.getSquadImageDrawable();
                if (thumbnailBitmapDrawable != null) {

                    mThumbnailImageView.setImageDrawable(thumbnailBitmapDrawable);
                    mThumbnailImageView.setVisibility(View.VISIBLE);

                    // Posted so the row is rebound after this callback returns, letting
                    // onBindViewHolder show the squad's drawable.
                    if (mAdapter != null)
                        mThumbnailImageView.post(new Runnable() {
                            @Override
                            public void run() {

                                mAdapter.notifyItemChanged(mPosition);
                            }
                        });
                }

            }

        }

        public void setPosition(int position) {
           mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // && binds tighter than ||, so the focus check applies only to the container view.
            if( v ==  mContainerView && v.isFocused()
                    || v == mTitleTextView || v == mThumbnailImageView) {
                MainActivity.startWatchActivity(mSquad, getContext());

            }
        }
    }

}
