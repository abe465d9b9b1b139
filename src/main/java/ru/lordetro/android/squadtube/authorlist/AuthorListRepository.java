/*
 * The constructor opens a single subscription to the DAO's stream of all author entities on an io
 * thread. It maps each emitted list to new Author objects and posts it to a LiveData, so
 * getAuthorList observers see each table change. The other read and write methods call the DAO
 * directly on the calling thread, except updateAuthorFromUI, which runs its update in an
 * AsyncTask. The instance is made on the first getInstance call and is then kept in a static
 * field.
 */
package ru.lordetro.android.squadtube.authorlist;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.lordetro.android.squadtube.data.Author;
import ru.lordetro.android.squadtube.persistence.AuthorEntity;
import ru.lordetro.android.squadtube.persistence.SquadTubeDatabase;

/**
 * Process-wide single instance over the AuthorEntity table, in the shape of SquadListRepository:
 * the *Now methods block and run on a worker, ...FromUI hands the write to an AsyncTask.
 */
public class AuthorListRepository {
    private static final String TAG = "vdnh.AuthorListReposit";
    /**
     * Kept for the life of the process once created.
     */
    private static AuthorListRepository sInstance;
    private final SquadTubeDatabase mDB;
    private final MutableLiveData<List<Author>> mAuthorList = new MutableLiveData<>();

    private AuthorListRepository(Context cnxt) {
        // The application context is used because the instance sits in a static field, beyond any
        // one screen.
        mDB = SquadTubeDatabase.getInstance(cnxt.getApplicationContext());
        // Stays subscribed for the life of the instance and posts every change of the table.
        mDB.authorEntityDao().getAllAuthorEntities()
                .subscribeOn(Schedulers.io())
                .subscribe(entities -> {
                    // A fresh list on each emission, so observers never get a list that is later
                    // changed.
                    ArrayList<Author> authors = new ArrayList<>();
                    for (AuthorEntity ae : entities) {
                        authors.add(new Author(ae));
                    }
                    // postValue because this runs on an io thread. If several posts arrive before
                    // the main thread runs, observers get only the latest.
                    mAuthorList.postValue(authors);
                }, t -> Log.e(TAG, "getAllAuthorEntities onError:" + t));
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static AuthorListRepository getInstance(Context cnxt) {
        if (sInstance == null) {
            sInstance = new AuthorListRepository(cnxt);
        }
        return sInstance;
    }

    /**
     * Has no value until the subscription's first emission, so observers are not called before
     * that.
     */
    public LiveData<List<Author>> getAuthorList() {
        return mAuthorList;
    }

    /**
     * Returns raw entities, not Author objects, and blocks until the query returns.
     */
    public List<AuthorEntity> getSubscribedAuthorList() {
        return mDB.authorEntityDao().getSubscribedAuthorEntitiesNow();
    }

    /**
     * A one-shot query that blocks the caller; unlike getAuthorList, it does not follow later
     * changes.
     */
    public List<Author> getAuthorsFromDBNow() {
        ArrayList<Author> authors = new ArrayList<>();
        for (AuthorEntity ae : mDB.authorEntityDao().getAllAuthorEntitiesNow()) {
            authors.add(new Author(ae));
        }
        return authors;
    }

    public void insertNewAuthorNow(Author author) {
        mDB.authorEntityDao().insertAuthorEntity(author.toEntity());
    }

    public void updateAuthor(AuthorEntity authorEntity) {
        mDB.authorEntityDao().updateAuthorEntity(authorEntity);
    }

    public void updateAuthorFromUI(final Author author) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... a) {
                // toEntity runs on the worker at execution time, so changes made to the author
                // after the call but before the task runs are written too.
                updateAuthor(author.toEntity());
                return null;
            }
        }.execute();
    }
}
