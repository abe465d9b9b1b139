/*
 * Lets the user edit one squad: a titled list of videos that can be reordered, deleted and then
 * opened for watching. onCreate picks the squad model through defineSquadModel and may add a video
 * from a link argument. onCreateView binds that model's title and video list to the views.
 * VideoAdapter, VideoHolder and ThumbnailListener show the rows and load thumbnails, and onPause
 * writes the title and video order back to SquadsStorage. mStorage, mStreamModel and mAdapter are
 * shared by all these steps, and onCreate must run before onCreateView, which reads mStreamModel.
 */
package ru.lordetro.android.squadtube;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.Collections;
import java.util.List;

import ru.lordetro.android.squadtube.utils.ItemTouchHelperAdapter;
import ru.lordetro.android.squadtube.utils.RecyclerViewEmptySupport;
import ru.lordetro.android.squadtube.utils.SimpleItemTouchHelperCallback;
import ru.lordetro.android.squadtube.utils.SpaceItemDecoration;

public class SetupSquadFragment extends Fragment implements SquadStreamModel.OnModelChangeListener{

    /**
     * Argument key for an existing squad id; onCreate also writes it after consuming ARG_URI, so a
     * recreated fragment reopens the same squad.
     */
    public static final String ARG_SQUAD_ID = "ARG_SQUAD_ID";
    public static final String ARG_URI = "ARG_URI";
    private static final String TAG = "CreateSquadFragment";
    private SquadsStorage mStorage;
    private SquadStreamModel mStreamModel;
    private RecyclerView mSquadListView;
    private EditText mSquadTitleView;
    private Button mSquadListButton;
    private Button mViewSquadButton;
    private Button mAddVideoButton;
    private VideoAdapter mAdapter;
    private View mEmptyListView;

    /**
     * The id is stored as a Serializable, which defineSquadModel reads back with getSerializable
     * and casts to String.
     */
    public static SetupSquadFragment newInstance(String squadId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SQUAD_ID, squadId);
        SetupSquadFragment fragment = new SetupSquadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreate consumes the ARG_URI argument once and replaces it with ARG_SQUAD_ID.
     */
    public static SetupSquadFragment newInstanceByUri(String uri) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_URI, uri);
        SetupSquadFragment fragment = new SetupSquadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStorage = SquadsStorage.getInstance(getActivity());
        mStreamModel = defineSquadModel();
        // Registering here lets onModelChanged refresh the generated title while the fragment
        // lives; onDestroy removes the registration.
        mStreamModel.addOnModelChangeListener(this);

        Bundle arguments = getArguments();
        if(arguments!=null) {
            String uriStr = arguments.getString(ARG_URI);
            if(uriStr!=null){
                try {
                    Uri uri = Uri.parse(uriStr);
                    // addVideoByUri may return null; then nothing is stored, but the argument is
                    // still swapped below.
                    VideoEntryOld entry = mStreamModel.addVideoByUri(uri);
                    if(entry!=null){
                        mStreamModel.setThumbnailDrawable(null);
                        mStorage.addVideo(entry);
                    }
                    // Replacing the link with the squad id, in both the arguments and the activity
                    // intent, keeps the same link from being added again when the fragment or
                    // activity is recreated.
                    arguments.remove(ARG_URI);
                    arguments.putSerializable(ARG_SQUAD_ID,mStreamModel.getID());
                    getActivity().getIntent().removeExtra("EXTRA_URI");
                    getActivity().getIntent().putExtra("EXTRA_SQUAD_ID",mStreamModel.getID());
                }catch (Throwable ex){
                    Log.e(TAG,"Error on parsing Uri:"+uriStr, ex);
                }
            }
        }
    }

    @NonNull
    private SquadStreamModel defineSquadModel() {
        String squadId = null;
        SquadStreamModel squadStreamModel;
        if(getArguments()!=null) {
            squadId = (String)getArguments().getSerializable(ARG_SQUAD_ID);
        }
        if (squadId != null) {
            squadStreamModel = mStorage.getSquad(squadId);
            if (squadStreamModel != null){
                mStorage.setIncompleteSquad(squadStreamModel);
                return squadStreamModel;
            }
        }
        squadStreamModel = mStorage.getIncompleteSquad();
        if(squadStreamModel == null) {
            squadStreamModel = new SquadStreamModel();
            mStorage.addSquad(squadStreamModel);
            mStorage.setIncompleteSquad(squadStreamModel);
        }
        return squadStreamModel;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_squad, container, false);

        mSquadListView = view.findViewById(R.id.video_list_view);
        mSquadListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSquadListView.addItemDecoration(new SpaceItemDecoration());
        // The adapter is given the model's video list and reorders or removes entries in that list
        // directly.
        mAdapter = new VideoAdapter(mStreamModel.getVideos());
        mEmptyListView = view.findViewById(R.id.empty_list_CardView);
        ((RecyclerViewEmptySupport)mSquadListView).setEmptyView(mEmptyListView);
        mSquadListView.setAdapter(mAdapter);

        // The callback receives the adapter as its ItemTouchHelperAdapter, whose onItemMove and
        // onItemDismiss change the list.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mSquadListView);


        mSquadTitleView = view.findViewById(R.id.squad_title_view);
        // An empty or missing title becomes a generated one when the model can make it, otherwise
        // the squad id. It is saved at once, so storage holds a non-empty title once this view is
        // built.
        if(mStreamModel.getTitle() == null || mStreamModel.getTitle().isEmpty()) {
            if(mStreamModel.canCreateTitle()){
                mStreamModel.setTitle(mStreamModel.createTitle());
            }else{
                mStreamModel.setTitle(mStreamModel.getID());
            }
            mStorage.updateSquad( mStreamModel);
        }
        mSquadTitleView.setText(mStreamModel.getTitle());
        mSquadTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit updates only the model; storage gets the new title when onPause calls
                // updateSquad.
                mStreamModel.setTitle(mSquadTitleView.getText().toString());
            }
        });

        mSquadListButton = view.findViewById(R.id.squad_list_Button);
        mSquadListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });


        mViewSquadButton = view.findViewById(R.id.view_squad_button);
        mViewSquadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no videos, the button opens the add-video dialog instead of completing the
                // squad.
                if(mStreamModel.getVideos()!=null&&mStreamModel.getVideos().size()>0){
                    saveAndWatchSquad();
                }else{
                    showAddVideoDialog();
                }
            }
        });

        mAddVideoButton = view.findViewById(R.id.add_video_Button);
        mAddVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addVideoIntent();
            }
        });

        return view;
    }

    private void goHome(){
        Intent intent = new Intent(getActivity(), MainActivityOld.class);
        startActivity(intent);
    }

    private void addVideoIntent() {
        // If the YouTube app is not installed, getLaunchIntentForPackage returns null and the
        // click does nothing.
        final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
        PackageManager pm = getActivity().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(YOUTUBE_PACKAGE_NAME);

        if(launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the model using the current arguments, which onCreate may have switched from
        // ARG_URI to ARG_SQUAD_ID.
        mStreamModel = defineSquadModel();

    }

    @Override
    public void onPause() {
        super.onPause();
        mStreamModel.setThumbnailDrawable(null);
        SquadsStorage storage = SquadsStorage.getInstance(getActivity());
        storage.updateSquad(mStreamModel);
        // Positions are rewritten from the list order, so a drag reorder is persisted. For
        // example, after the third video is dragged to the top, it is saved with position 0 and
        // the former first two with 1 and 2.
        int i = 0;
        for(VideoEntryOld videoEntryOld: mStreamModel.mVideoEntries){
            videoEntryOld.mPosition =i;
            storage.updateVideo(videoEntryOld);
            i++;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before nulling stops the model from calling back into this fragment;
        // onModelChanged also guards against the null field.
        mStreamModel.removeOnModelChangeListener(this);
        mStreamModel = null;
        super.onDestroy();
    }

    private void showAddVideoDialog() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        AddVideoDialogFragment dialog = new AddVideoDialogFragment();
        dialog.show(manager, getString(R.string.add_video_button));
    }

    private void saveAndWatchSquad(){
        // Marks the squad completed in memory and in storage, then opens the main activity with
        // its id. FLAG_ACTIVITY_CLEAR_TOP reuses an existing main activity in the task and
        // finishes the activities above it.
        mStreamModel.setCompleted(true);
        mStorage.markSquadCompleted(mStreamModel);
        Log.d(TAG, "onClick :"+getActivity());
        Intent intent = new Intent(getActivity(), MainActivityOld.class);
        intent.putExtra(MainActivityOld.EXTRA_SQUAD_ID, mStreamModel.getID());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onModelChanged(SquadStreamModel streamModel) {
        // Reacts only to changes of the squad shown here. When metadata changed and a title can be
        // generated, it replaces the current title, including one the user typed. setText then
        // fires afterTextChanged, which writes the same title back to the model.
        if(streamModel!=null && mStreamModel!=null && mStreamModel.equals(streamModel)){
            if(mStreamModel.isMetaChanged() && mStreamModel.canCreateTitle() ) {
                mStreamModel.setTitle(mStreamModel.createTitle());
                mSquadTitleView.setText(mStreamModel.getTitle());
            }
        }
    }

    /**
     * One list row; mVideo is set in onBindViewHolder, so the delete button acts on whichever
     * video is currently bound.
     */
    public class VideoHolder extends RecyclerView.ViewHolder{
        public TextView mChannelTitleTextView;
        public TextView mVideoTitleTextView;
        YouTubeThumbnailView mYouTubeThumbnailView;
        View mProgressbar;
        ImageView mThumbnailImageView;
        public VideoEntryOld mVideo;
        private final View mDeleteButton;

        public VideoHolder(ViewGroup viewGroup){
            super(viewGroup);

            mYouTubeThumbnailView = itemView.findViewById(R.id.youtubeThumbnailView);
            mProgressbar = itemView.findViewById(R.id.loading_progressBar);
            mThumbnailImageView = itemView.findViewById(R.id.thumbnail_ImageView);
            mChannelTitleTextView = itemView.findViewById(R.id.video_list_item_chanel_title_TextView);
            mVideoTitleTextView = itemView.findViewById(R.id.video_list_item_video_title_TextView);
            mDeleteButton = itemView.findViewById(R.id.video_list_item_delete_Button);
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteVideo();
                }
            });

        }

        private void deleteVideo() {
            // Clicks before the first bind have no video and are ignored.
            if(mVideo != null){
                SetupSquadFragment.this.deleteVideo(mVideo);
            }
        }

        /**
         * Shows the progress bar while a thumbnail loads; INVISIBLE keeps the image's space in the
         * layout, so the row does not resize when the image appears.
         */
        private void hideThumbnailDrawable(){
            mProgressbar.setVisibility(View.VISIBLE);
            mThumbnailImageView.setVisibility(View.INVISIBLE);
        }

        private void showThumbnailDrawable(){
            mProgressbar.setVisibility(View.INVISIBLE);
            mThumbnailImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Finds the index with equals, so the removal animation matches the list position. It returns
     * after the first match, so only the first equal entry is removed, and the list is never
     * changed while the loop goes on.
     */
    private void deleteVideo(@NonNull VideoEntryOld video) {
        int i = 0;
        for(VideoEntryOld videoEntry : mStreamModel.getVideos()) {
            if(videoEntry.equals(video)) {
                mStorage.deleteVideo(videoEntry);
                mStreamModel.removeVideo(videoEntry);
                mAdapter.notifyItemRemoved(i);
                return;
            }
            i++;
        }
    }

    /**
     * Receives a thumbnail view once it holds the image for the given video.
     */
    public interface OnThumbnailReadyListener{
        void notifyThumbnailLoaded(@NonNull VideoEntryOld video, @NonNull YouTubeThumbnailView youTubeThumbnailView);
    }

    /**
     * Follows one thumbnail request: loadThumbnail queues it with ThumbnailLoader, and
     * onInitializationSuccess points the YouTube loader at the video. When the loaded id matches,
     * onThumbnailLoaded hands the view to the listener and releases the loader. Failures are only
     * logged.
     */
    public class ThumbnailListener implements YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener{
        private final VideoEntryOld mVideo;
        private final YouTubeThumbnailView mThumbnailView;
        private YouTubeThumbnailLoader mYouTubeThumbnailLoader;
        private final OnThumbnailReadyListener mListener;

        public ThumbnailListener(@NonNull VideoEntryOld video, @NonNull YouTubeThumbnailView thumbnailView, @NonNull OnThumbnailReadyListener listener){
            mVideo = video;
            mThumbnailView = thumbnailView;
            mListener = listener;
        }

        public void loadThumbnail(){
            ThumbnailLoader.getInstance(mThumbnailView).queueThumbnail(this, mVideo.getYoutubeId());
            Log.d(TAG,"ThumbnailListener mChanelTitle:"+mVideo.getChanelTitle()+" initialization...");
        }


        @Override
        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
            mYouTubeThumbnailLoader = youTubeThumbnailLoader;
            youTubeThumbnailLoader.setOnThumbnailLoadedListener(this);
            youTubeThumbnailLoader.setVideo(mVideo.getYoutubeId());
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
            Log.e(TAG, "YouTubeThumbnailView onInitializationFailure title:"+mVideo.getChanelTitle());
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String youTubeThumbnailVideoId) {
            // The shared view may finish a load for another id; such a result is logged and
            // ignored, and the loader is not released.
            if(youTubeThumbnailVideoId.equals(mVideo.getYoutubeId())){
                mListener.notifyThumbnailLoaded(mVideo, youTubeThumbnailView);
                if(mYouTubeThumbnailLoader != null) {
                    mYouTubeThumbnailLoader.release();
                }
            }else{
                Log.e(TAG,"Wrong thumbnail loaded. Estimated:"+mVideo.getYoutubeId()+" loaded:"+youTubeThumbnailVideoId);
            }
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
            Log.e(TAG, "YouTubeThumbnailView onThumbnailError title:"+mVideo.getChanelTitle());
        }
    }

    public class VideoAdapter extends RecyclerView.Adapter<VideoHolder> implements OnThumbnailReadyListener, ItemTouchHelperAdapter{

        private final List<VideoEntryOld> mVideos;

        public VideoAdapter(List<VideoEntryOld> videoEntries){
            mVideos = videoEntries;
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            ViewGroup viewGroup1 = (ViewGroup)layoutInflater.inflate(R.layout.video_list_item, viewGroup, false);

            return new VideoHolder(viewGroup1);
        }

        @Override
        public void onBindViewHolder(VideoHolder videoHolder, int i) {
            VideoEntryOld videoEntry = mVideos.get(i);
            videoHolder.mVideo = videoEntry;
            videoHolder.mChannelTitleTextView.setText(videoEntry.getChanelTitle());
            if(videoEntry.getMetadata()!=null) {
                Metadata metadata = videoEntry.getMetadata();
                videoHolder.mVideoTitleTextView.setText(metadata.videoTitle);
            }else{
                videoHolder.mVideoTitleTextView.setText("");
            }
            if(videoEntry.getThumbnailDrawable()!=null) {
                videoHolder.mThumbnailImageView.setImageDrawable(videoEntry.getThumbnailDrawable());
                videoHolder.showThumbnailDrawable();
            }else{
                videoHolder.hideThumbnailDrawable();
                new ThumbnailListener(videoEntry, videoHolder.mYouTubeThumbnailView, this).loadThumbnail();
            }
        }

        @Override
        public int getItemCount() {
            return mVideos.size();
        }

        @Override
        public void notifyThumbnailLoaded(@NonNull VideoEntryOld video, @NonNull YouTubeThumbnailView youTubeThumbnailView) {
            // Keeps the last matching index. If the video left the list while loading, position
            // stays -1 and nothing is cached or redrawn.
            int position = -1;
            for(int i = 0; i<mVideos.size();i++){
                if(video.equals(mVideos.get(i))){
                    position = i;
                }
            }
            if(position>-1) {
                video.setThumbnailDrawable(youTubeThumbnailView.getDrawable());
                notifyItemChanged(position);
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps shift every item between the two positions by one. For example,
            // moving 0 to 2 on [A,B,C] swaps 0 and 1, giving [B,A,C], then 1 and 2, giving
            // [B,C,A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mVideos, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mVideos, i, i-1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the entry from the adapter's list and from storage together, then animates
            // the row away at the same index.
            mStorage.deleteVideo(mVideos.remove(position));
            notifyItemRemoved(position);
        }
    }



}
