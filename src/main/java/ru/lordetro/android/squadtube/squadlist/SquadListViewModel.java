/*
 * Holds the squad list for a screen, filtered by a channel id that callers set. Each new id goes
 * through switchMap to the repository, whose LiveData then feeds squadListObservable. The loading
 * status lives in a static LiveData, so every instance shares it.
 */
package ru.lordetro.android.squadtube.squadlist;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import ru.lordetro.android.squadtube.data.Squad;

public class SquadListViewModel extends AndroidViewModel {

    private final LiveData<List<Squad>> squadListObservable;

    public static final String LOADING_STATUS_DONE = "LOADING_STATUS_DONE";
    public static final String LOADING_STATUS_ERROR = "LOADING_STATUS_ERROR";
    public static final String LOADING_STATUS_LOADING = "LOADING_STATUS_LOADING";

    private static final MutableLiveData<String> sLoadingStatus = new MutableLiveData<>();
    private final MutableLiveData<String> mAuthorId = new MutableLiveData<>();

    public SquadListViewModel(Application application) {
        super(application);
        // Giving mAuthorId a value, even null, lets switchMap call apply once an observer
        // attaches, so the unfiltered list shows before any setAuthorId call.
        mAuthorId.setValue(null);
        squadListObservable = Transformations.switchMap(mAuthorId, new Function<String, LiveData<List<Squad>>>() {
            @Override
            public LiveData<List<Squad>> apply(String authorId) {
                return SquadListRepository.getInstance(getApplication()).getSquadList(authorId);
            }
        });
    }

    public LiveData<List<Squad>> getSquadListObservable() {
        return squadListObservable;
    }

    public void setAuthorId(String authorId) {
        mAuthorId.setValue(authorId);
    }

    public LiveData<String> getLoadingStatus() {
        return sLoadingStatus;
    }

    public static void setLoadingStatus(String status) {
        sLoadingStatus.postValue(status);
    }
}
