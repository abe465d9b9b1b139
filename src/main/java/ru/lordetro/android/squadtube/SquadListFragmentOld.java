/*
 * Shows the saved squads as a scrolling list where each row has a title and a combined thumbnail;
 * tapping a row opens the squad for watching, or opens the add-video dialog when the squad has no
 * videos. updateUI runs on view creation and on every resume: it reloads the list from
 * SquadsStorage into mSquads, adds a dummy squad when the list is empty, creates the adapter once
 * and only notifies it after that. The adapter reads mSquads directly, and deleteSquad edits that
 * same list by adapter position. Missing row thumbnails are fetched through SquadThumbnailCreator,
 * which calls back into the adapter to rebind the row.
 */
package ru.lordetro.android.squadtube;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lordetro.android.squadtube.squadlist.RateItFragment;
import ru.lordetro.android.squadtube.utils.SpaceItemDecoration;

public class SquadListFragmentOld extends Fragment {
	private static final String TAG = "SquadListFragmentOld";

	private RecyclerView mSquadRecyclerView;
	private SquadAdapter mAdapter;
	private ThumbnailLoader mThumbnailLoader;
	private Button mAddSquadButton;
	private YouTubeThumbnailView mThumbnailView;
	List<SquadStreamModel> mSquads;
	private View mMoreButton;
	/**
	 * Set when the rate dialog is shown, so later resumes of this fragment instance do not show it
	 * again.
	 */
	private boolean isRateDialogShown = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_squad_list, container, false);

		mSquadRecyclerView = view.findViewById(R.id.squad_RecyclerView);
		mSquadRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mSquadRecyclerView.addItemDecoration(new SpaceItemDecoration());

		updateUI();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateUI runs on every resume so the list picks up storage changes made while this
		// fragment was paused.
		if (RateItFragment.getInstance(getActivity()).isRateAllowed() && !isRateDialogShown) showRateDialog();
		updateUI();
	}

	/**
	 * mSquads is replaced with a new list from storage on each call; the adapter reads it through
	 * the fragment, so it needs no new reference.
	 */
	private void updateUI() {
		SquadsStorage squadsStorage = SquadsStorage.getInstance(getActivity());
		mSquads = squadsStorage.getSquadList();
		// An empty list gets the dummy squad: it is saved to storage together with its first video
		// and appended to mSquads so its row appears at once.
		if (mSquads == null || mSquads.size() == 0) {
			SquadStreamModel s = DummySquad.getDummySquad(getActivity());
			squadsStorage.addSquad(s);
			squadsStorage.addVideo(s.getVideos().get(0));
			mSquads.add(s);
		}

		mThumbnailLoader = ThumbnailLoader.getInstance(mThumbnailView);

		// The adapter is created only on the first call; after that a data-set change makes it
		// re-read the new mSquads.
		if (mAdapter == null) {
			mAdapter = new SquadAdapter(mThumbnailLoader);
			mSquadRecyclerView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showRateDialog() {
		isRateDialogShown = true;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		RateItFragment dialog = RateItFragment.getInstance(getActivity());
		dialog.show(fm, getString(R.string.rate_it_header));
	}

	/**
	 * Holds the id and video count of the squad last bound to the row, set in onBindViewHolder, so
	 * a click acts on whatever squad the recycled row shows now.
	 */
	private class SquadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView mTitleTextView;
		public View mThumbnailImageView;
		public View mSetupButton;
		public View mDeleteButton;
		public String mSquadId;
		public int mVideoCount = 0;

		public SquadViewHolder(View itemView) {
			super(itemView);

			mTitleTextView = itemView.findViewById(R.id.squad_list_item_TextView);
			mTitleTextView.setOnClickListener(this);
			mThumbnailImageView = itemView.findViewById(R.id.squad_list_item_thumbnail_ImageView);
			mThumbnailImageView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v == mTitleTextView || v == mThumbnailImageView) {
				// A squad with no videos cannot be watched, so the add-video dialog opens instead.
				if (mVideoCount == 0) {
					showAddVideoDialog();
					return;
				}
				Intent intent = WatchSquadActivityOld.newIntent(getActivity(), mSquadId);
				startActivity(intent);
			} else if (v == mDeleteButton) {
				deleteSquad(mSquadId, getAdapterPosition());
			} else if (v == mSetupButton) {
				Intent intent = SetupSquadActivity.newIntentById(getActivity(), mSquadId);
				startActivity(intent);
			}
		}
	}

	/**
	 * The adapter position must match the mSquads index because the adapter indexes mSquads
	 * directly. The range change rebinds the rows after the removed one so their new positions are
	 * stored again; for example, deleting row 1 of 4 moves rows 2 and 3 up to 1 and 2.
	 */
	private void deleteSquad(String squadUUID, int adapterPosition) {
		SquadsStorage.getInstance(getActivity()).removeSquad(squadUUID);
		mSquads.remove(adapterPosition);
		mAdapter.notifyItemRemoved(adapterPosition);
		mAdapter.notifyItemRangeChanged(adapterPosition, mSquads.size());
		Log.d(TAG, "squad:" + squadUUID + " deleted");
	}

	private void showAddVideoDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AddVideoDialogFragment dialog = new AddVideoDialogFragment();
		dialog.show(fm, getString(R.string.add_video_button));
	}

	private class SquadAdapter extends RecyclerView.Adapter<SquadViewHolder> implements SquadThumbnailCreator.Callback {

		private final ThumbnailLoader mLoader;
		/**
		 * Maps each bound holder to the position it was last bound to; a reused holder is
		 * overwritten on rebind, so each holder has one entry.
		 */
		private final HashMap<SquadViewHolder, Integer> mVisibleViews = new HashMap<>();

		public SquadAdapter(ThumbnailLoader l) {
			mLoader = l;
		}

		@Override
		public SquadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.squad_list_item, parent, false);

			return new SquadViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SquadViewHolder holder, int position) {
			mVisibleViews.put(holder, position);
			SquadStreamModel squad = mSquads.get(position);
			holder.mTitleTextView.setText(squad.getTitle());
			holder.mSquadId = squad.getID();
			holder.mVideoCount = squad.getVideos() != null ? squad.getVideos().size() : 0;

			// The composite thumbnail is cached on the squad. Without it, one is built from the
			// per-video thumbnails. If any are missing, loading starts and the image stays
			// INVISIBLE, which keeps its layout space until the callback rebinds the row.
			Drawable d = squad.getThumbnailDrawable();
			if (d == null) {
				d = SquadThumbnailCreator.createThumbnailBySquad(squad);
				if (d != null) {
					squad.setThumbnailDrawable(d);
				} else {
					SquadThumbnailCreator t = new SquadThumbnailCreator();
					t.loadThumbnails(squad, position, this, mThumbnailLoader);
				}
			}
			if (d != null) {
				((ImageView) holder.mThumbnailImageView).setImageDrawable(d);
				holder.mThumbnailImageView.setVisibility(View.VISIBLE);
			} else {
				holder.mThumbnailImageView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			return mSquads.size();
		}

		private boolean isVisible(int position) {

			return mVisibleViews.containsValue(position);
		}

		/**
		 * The row is rebound only if some holder is still bound to that position; the rebind then
		 * finds every video thumbnail present and composes the image.
		 */
		@Override
		public void onThumbnailsLoaded(int position) {
			if (isVisible(position)) {
				for (Map.Entry<SquadViewHolder, Integer> vH : mVisibleViews.entrySet()) {
					if (vH.getValue().equals(position)) {
						notifyItemChanged(position);
						break;
					}
				}
			}
		}
	}

}
