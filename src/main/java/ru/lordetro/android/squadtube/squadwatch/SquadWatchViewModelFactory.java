/*
 * Passes the VideoEntry array to the SquadWatchViewModel constructor, since ViewModelProvider
 * cannot supply arguments itself.
 */
package ru.lordetro.android.squadtube.squadwatch;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ru.lordetro.android.squadtube.persistence.VideoEntry;

public class SquadWatchViewModelFactory  implements ViewModelProvider.Factory {
    private VideoEntry[] mParams;

    public SquadWatchViewModelFactory(VideoEntry[] params) {
        mParams = params;
    }

    /**
     * Ignores modelClass and always builds a SquadWatchViewModel.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new SquadWatchViewModel(mParams);
    }
}
