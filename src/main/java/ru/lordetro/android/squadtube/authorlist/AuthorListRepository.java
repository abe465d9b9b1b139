package ru.lordetro.android.squadtube.authorlist;

import android.content.Context;
import android.os.AsyncTask;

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
    private static AuthorListRepository sInstance;
    private final SquadTubeDatabase mDB;

    private AuthorListRepository(Context cnxt) {
        mDB = SquadTubeDatabase.getInstance(cnxt.getApplicationContext());
    }

    public static AuthorListRepository getInstance(Context cnxt) {
        if (sInstance == null) {
            sInstance = new AuthorListRepository(cnxt);
        }
        return sInstance;
    }

    public List<AuthorEntity> getSubscribedAuthorList() {
        return mDB.authorEntityDao().getSubscribedAuthorEntitiesNow();
    }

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
                updateAuthor(author.toEntity());
                return null;
            }
        }.execute();
    }
}
