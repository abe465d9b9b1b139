/*
 * Passes the shared repository's author LiveData to the screen; the view model keeps no state of
 * its own.
 */
package ru.lordetro.android.squadtube.authorlist;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import ru.lordetro.android.squadtube.data.Author;

/**
 * The stored authors, for the author filter of the squad lists.
 */
public class FilteredAuthorListViewModel extends AndroidViewModel {

    public FilteredAuthorListViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<Author>> getAuthorListObservable() {
        // Every call returns the same LiveData, since the repository is a single instance.
        return AuthorListRepository.getInstance(getApplication()).getAuthorList();
    }
}
