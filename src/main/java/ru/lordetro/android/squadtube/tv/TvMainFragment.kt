/*
 * Shows squads as a three-column grid of video cards on a TV screen, newest first, and opens a
 * watch screen for the clicked one. The adapter, grid presenter and listeners are set up in
 * onCreate, before any data arrives. The view models are observed from onActivityCreated, once the
 * view lifecycle owner exists. Each list the squad model emits goes through setSquads, which sorts
 * it and either replaces or diffs the adapter contents, and every adapter change re-arms a delayed
 * entrance transition.
 */
package ru.lordetro.android.squadtube.tv

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.HandlerCompat
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ru.lordetro.android.squadtube.R
import ru.lordetro.android.squadtube.authorlist.FilteredAuthorListViewModel
import ru.lordetro.android.squadtube.data.Author
import ru.lordetro.android.squadtube.data.Squad
import ru.lordetro.android.squadtube.persistence.ApplicationPreferences
import ru.lordetro.android.squadtube.squadlist.SquadListViewModel

class TvMainFragment : VerticalGridSupportFragment(), OnItemViewSelectedListener, OnItemViewClickedListener {

    val TAG = "vdnh.TvMainFragment"

    private val DEBUG: Boolean = true

    private val COLUMNS: Int = 3
    private val ZOOM_FACTOR: Int = FocusHighlight.ZOOM_FACTOR_MEDIUM
    /**
     * Set in setupRowAdapter, which must run before setSquads or any item callback touches it.
     */
    private lateinit var mAdapter: ArrayObjectAdapter

    /**
     * The last list handed to the adapter, already sorted by sortSquads.
     */
    private var mSquadList: Collection<Squad> = emptyList()
    /**
     * Time after which the entrance transition may start; 0 means no start is pending.
     */
    var mStartAfterMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)

        setupRowAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        val listModel =
            ViewModelProviders.of(this).get(SquadListViewModel::class.java)
        observeSquadListViewModel(listModel)
        observeSquadListLoadingStatus(listModel)

        val listAuthorsModel =
            ViewModelProviders.of(this).get(FilteredAuthorListViewModel::class.java)
        observeAuthorListViewModel(listAuthorsModel)
    }

    private fun setupRowAdapter() {
        val presenter = VerticalGridPresenter(ZOOM_FACTOR)
        presenter.numberOfColumns = COLUMNS

        setOnItemViewSelectedListener(this)
        onItemViewClickedListener = this

        gridPresenter = presenter
        mAdapter = ArrayObjectAdapter(VideoCardPresenter())
        adapter = mAdapter
        // Each adapter change moves the deadline to 1500 ms from now and posts a check 2000 ms
        // later, so the transition starts only after the data has stayed unchanged for at least
        // 500 ms. For example, changes at 0 and 800 ms set deadlines of 1500 and 2300; the check
        // at 2000 sees 2300 still ahead and skips, and the check at 2800 starts it.
        adapter.registerObserver(object: ObjectAdapter.DataObserver() {
            override fun onChanged() {
                mStartAfterMillis = System.currentTimeMillis() + 1500
                val handler: Handler = Handler(Looper.getMainLooper())
                HandlerCompat.postDelayed(handler, Runnable {
                    if (mStartAfterMillis != 0L && mStartAfterMillis < System.currentTimeMillis()) {
                        // Clearing the deadline stops any other check already posted from starting
                        // the transition again for the same deadline.
                        mStartAfterMillis = 0
                        Log.d(TAG, "xxx startEntranceTransition")
                        startEntranceTransition()
                    }
                }, null, /*delay=*/2000)
            }
        })

        // Holds the grid in its pre-entrance state until the delayed check above calls
        // startEntranceTransition.
        prepareEntranceTransition()
    }

    private fun isSquadListEqual(old: Collection<Squad>, new: Collection<Squad>): Boolean {
        if (!mSquadList.containsAll(new) || !new.containsAll(mSquadList)) {
            // Lists differ if either one contains squads the other lacks
            return false
        }

        for (squad in mSquadList) {

            if (new.firstOrNull { it == squad }!!.version != squad.version) {
                return false
            }
            if (squad.squadEntry.lastTimeMillis != new.firstOrNull { it == squad }!!.squadEntry.lastTimeMillis
            ) {
                return false
            }
        }

        return true
    }

    private fun sortSquads(squads: Collection<Squad>): Collection<Squad> {

        // Sorts by the first video's publish time, newest first; every squad must have
        // firstVideoMetadata, or the !! throws.
        return squads.sortedByDescending({it.firstVideoMetadata!!.publishedAt})
    }

    private fun setSquads(squads: Collection<Squad>) {
        mSquadList = sortSquads(squads)

        val itemsCount = mSquadList.size
        // A changed count, such as 5 squads becoming 6, replaces all adapter contents; an equal
        // count is diffed, so only changed cards rebind.
        if (itemsCount != mAdapter.size()) {
            mAdapter.clear()

            mAdapter.addAll(0, mSquadList.toMutableList())
        } else {
            mAdapter.setItems(mSquadList.toMutableList(), object : DiffCallback<Squad>() {
                // Squads with the same id count as the same card, which is updated or moved rather
                // than removed and added again.
                override fun areItemsTheSame(oldItem: Squad, newItem: Squad): Boolean {
                    Log.d(TAG, "xxx  areItemsTheSame:" + (oldItem.id == newItem.id))
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: Squad, newItem: Squad): Boolean {

                    // A card rebinds only when the squad version or its entry's lastTimeMillis
                    // changed.
                    val result = oldItem.version == newItem.version &&
                            oldItem.squadEntry.lastTimeMillis == newItem.squadEntry.lastTimeMillis

                    Log.d(TAG, "xxx isSquadListEqual:" + result)
                    return result
                }

            })
        }
    }

    private fun observeSquadListLoadingStatus(model: SquadListViewModel?) {
        model?.getLoadingStatus()?.observe(viewLifecycleOwner, Observer<String> { status ->
            Log.d(TAG, "ViewModel loading status:" + status)
            status == "LOADING_STATUS_DONE"
        })
    }

    private fun observeSquadListViewModel(viewModel: SquadListViewModel) {
        viewModel.squadListObservable.observe(viewLifecycleOwner, Observer<List<Squad>> { squads ->
            if (DEBUG) {
                Log.d(TAG, "ListViewModel changed:" + squads.size)
            }
            setSquads(squads)
        })
    }

    private fun observeAuthorListViewModel(viewModel: FilteredAuthorListViewModel) {
        viewModel.authorListObservable.observe(viewLifecycleOwner, Observer<List<Author>> {authors ->
            if (authors != null && DEBUG) {
                Log.d(TAG, "AuthorListViewModel changed:" + authors.size)
            }})
    }

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?, item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {

        if (item != null) {
            // indexOf matches by equals and returns -1 when the item is not in the adapter.
            val position = mAdapter.indexOf(item as Squad)
            Log.d(TAG, "xxx onItemSelected position:" + position)
        }
        Log.d(TAG, "xxx onItemSelected")
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?, item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {

        var squad: Squad = item as Squad
        // When an equal squad is in the adapter, that instance is passed on instead of the one
        // from the callback.
        val position = mAdapter.indexOf(squad)
        if (position > -1) {
            squad = mAdapter.get(position) as Squad
        }
        // The same player setting as the phone's: 1 picks the YouTube Player API screen.
        if (context?.getSharedPreferences(ApplicationPreferences.APP_PREFERENCES, Context.MODE_PRIVATE)
                ?.getInt(ApplicationPreferences.PREF_PLAYER, ApplicationPreferences.PREF_PLAYER_HTML) == ApplicationPreferences.PREF_PLAYER_YTP) {
            TvSquadWatchYTPActivity.startSquadWatchActivity(squad, context)
        } else {
            // Reached for any other stored value, for a missing preference (the default is
            // PREF_PLAYER_HTML) or for a null context.
            TvSquadWatchActivity.startSquadWatchActivity(squad, context)
        }

        Log.d(TAG, "xxx onItemClicked")
    }
}
