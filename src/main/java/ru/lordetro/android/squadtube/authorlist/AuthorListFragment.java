/*
 * Shows the stored authors in a RecyclerView whose adapter list is replaced whole on every
 * emission of FilteredAuthorListViewModel, followed by a full rebind. Each row holder remembers
 * the Author it is showing, and its click and switch handlers read that field when they fire, so a
 * recycled row acts on its current author. A channel thumbnail is loaded with Glide only when the
 * author has no cached drawable. The loaded image is made circular and stored on the Author, so
 * later binds of that author show it without loading again.
 */
package ru.lordetro.android.squadtube.authorlist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;

import ru.lordetro.android.squadtube.R;
import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.utils.SpaceItemDecoration;
import ru.lordetro.android.squadtube.youtube.SimpleYouTubeHelper;

/**
 * The authors screen: each author's round thumbnail and title, a switch that subscribes to the author's new
 * videos, and a tap that opens the channel.
 */
public class AuthorListFragment extends Fragment {
    /**
     * The adapter is a field, so it and its last list outlive a destroyed and recreated view.
     */
    private final AuthorAdapter mAdapter = new AuthorAdapter();

    public static AuthorListFragment createInstance(Activity activity) {
        return new AuthorListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, or this cast throws.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_author_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.addItemDecoration(new SpaceItemDecoration());
        view.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The view model is scoped to this fragment. Observing with the view lifecycle means a
        // recreated view subscribes again and is handed the latest list straight away.
        new ViewModelProvider(this).get(FilteredAuthorListViewModel.class).getAuthorListObservable()
                .observe(getViewLifecycleOwner(), authors -> {
                    // A null list becomes an empty one, so getItemCount never reads null.
                    // notifyDataSetChanged rebinds every row because the new list is not diffed
                    // against the old one.
                    mAdapter.mAuthors = authors == null ? new ArrayList<>() : authors;
                    mAdapter.notifyDataSetChanged();
                });
    }

    /**
     * A non-static inner class, so it can call the fragment's getActivity.
     */
    private class AuthorAdapter extends RecyclerView.Adapter<AuthorViewHolder> {
        List<Author> mAuthors = new ArrayList<>();

        @NonNull
        @Override
        public AuthorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AuthorViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.author_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AuthorViewHolder holder, int position) {
            holder.bind(mAuthors.get(position));
        }

        @Override
        public int getItemCount() {
            return mAuthors.size();
        }
    }

    /**
     * A holder is reused for different authors; bind replaces mAuthor each time.
     */
    private class AuthorViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final SwitchCompat mSubscribed;
        /**
         * Null until the first bind, and the listeners read it only when an event fires.
         */
        private Author mAuthor;

        AuthorViewHolder(View itemView) {
            super(itemView);
            mThumbnail = itemView.findViewById(R.id.author_thumbnail_ImageView);
            mTitle = itemView.findViewById(R.id.author_title_TextView);
            mSubscribed = itemView.findViewById(R.id.author_subscribed_Switch);
            // The listener is set once per holder and reads mAuthor at tap time, so a recycled row
            // opens the channel of the author it shows now.
            itemView.setOnClickListener(v -> SimpleYouTubeHelper.goToChannel(mAuthor.getChannelId(), requireActivity()));
            // CompoundButton notifies only when the checked state actually changes. Because bind
            // sets mAuthor before setChecked, a change made during bind is applied to the author
            // being bound, with that author's own value.
            mSubscribed.setOnCheckedChangeListener((button, isChecked) ->
                    mAuthor.setSubscribed(isChecked, requireContext().getApplicationContext()));
        }

        void bind(Author author) {
            // This must come before setChecked below, so the switch listener sees the new author.
            mAuthor = author;
            mTitle.setText(author.getChannelTitle());
            mSubscribed.setChecked(author.isSubscribed());
            // Also sets null when nothing is cached, which clears an image left over from the
            // row's previous author.
            mThumbnail.setImageDrawable(author.getDrawableThumbnail());
            if (author.getDrawableThumbnail() == null && author.getChannelThumbnailUrl() != null) {
                // Glide 3 request for a 90×90 bitmap, delivered to the anonymous target on the
                // main thread.
                Glide.with(itemView.getContext()).load(author.getChannelThumbnailUrl()).asBitmap()
                        .into(new SimpleTarget<Bitmap>(90, 90) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                drawable.setCircular(true);
                                // Cached on the Author, so the next bind takes the branch above
                                // and skips loading.
                                author.setDrawableThumbnail(drawable);
                                // The holder may have been rebound while the image loaded. The
                                // reference check, for example A then B bound before A's image
                                // arrives, keeps A's image off B's row, while A still keeps it
                                // cached.
                                if (mAuthor == author) mThumbnail.setImageDrawable(drawable);
                            }
                        });
            }
        }
    }
}
