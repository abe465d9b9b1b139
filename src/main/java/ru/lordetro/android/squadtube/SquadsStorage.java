/*
 * Keeps every squad in an in-memory map, loaded once from the SQLite tables squads, videos and
 * metadata when the single instance is first built, and writes each later change to both the map
 * and the database. The constructor rebuilds each squad with its videos in position order and
 * attaches any stored metadata by YouTube id. Add, update and delete calls then mirror single
 * rows. It also tracks at most one incomplete squad, which setIncompleteSquad, markSquadCompleted,
 * removeSquad and the model-change callback keep in step.
 */
package ru.lordetro.android.squadtube;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import ru.lordetro.android.squadtube.database.MetadataCursorWrapper;
import ru.lordetro.android.squadtube.database.SquadBaseHelper;
import ru.lordetro.android.squadtube.database.SquadCursorWrapper;
import ru.lordetro.android.squadtube.database.VideoCursorWrapper;

public class SquadsStorage implements SquadStreamModel.OnModelChangeListener {

	/**
	 * Keyed by squad id. Insertion order is the squads table's _id order at load, followed by
	 * later addSquad calls, and getSquadList relies on that order.
	 */
	private final LinkedHashMap<String, SquadStreamModel> mStorage;
	private final Context mContext;
	private static SquadsStorage sSquadsStorage;
	private final SQLiteDatabase mDatabase;

	/**
	 * The one squad not yet completed. When several stored squads are incomplete at load, the last
	 * one read wins.
	 */
	private SquadStreamModel mIncompleteSquad;

	public static SquadsStorage getInstance(Context c) {
		if (sSquadsStorage == null) {
			sSquadsStorage = new SquadsStorage(c);
		}
		return sSquadsStorage;
	}

	private SquadsStorage(Context c) {
		// The application context is kept so the long-lived singleton holds no reference to the
		// caller's own context.
		mContext = c.getApplicationContext();
		mDatabase = new SquadBaseHelper(mContext).getWritableDatabase();
		mStorage = new LinkedHashMap<>(3);

		SquadCursorWrapper squads = querySquads(null, null);
		try {
			squads.moveToFirst();
			while (!squads.isAfterLast()) {
				SquadStreamModel squad = squads.getSquad();
				// Returns null rather than an empty list when the squad has no videos, hence the
				// null check below.
				ArrayList<VideoEntryOld> videoEntries = queryVideosBySquadId(squad.getID());
				if (videoEntries != null) {
					for (VideoEntryOld ve : videoEntries) {
						Metadata md = queryMetadataByVideoId(ve.getYoutubeId());
						if (md != null) {
							ve.setMetadata(md);
						}
					}
					squad.setVideoEntries(videoEntries);
				}
				mStorage.put(squad.getID(), squad);
				if (!squad.isCompleted()) {
					mIncompleteSquad = squad;
				}
				squads.moveToNext();
			}
		} finally {
			squads.close();
		}
	}

	public String addSquad(SquadStreamModel model) {
		String uuid = model.getID();
		mStorage.put(model.getID(), model);
		// Only squads added here get this storage as their change listener; squads loaded in the
		// constructor are not registered.
		model.addOnModelChangeListener(this);
		ContentValues cv = getContentValues(model);
		mDatabase.insert("squads", null, cv);
		return uuid;
	}

	public SquadStreamModel removeSquad(String uuid) {
		SquadStreamModel squad = mStorage.remove(uuid);
		// An unknown id gives null, which markSquadCompleted ignores, and both deletes still run.
		// Metadata rows are left in place.
		markSquadCompleted(squad);
		mDatabase.delete("videos", "squad_id = ?",
				new String[] { uuid });
		mDatabase.delete("squads", "uuid = ?",
				new String[] { uuid });
		return squad;
	}

	public void updateSquad(SquadStreamModel model) {
		String uuid = model.getID();
		ContentValues cv = getContentValues(model);
		mDatabase.update("squads", cv, "uuid = ?",
				new String[] { uuid });
    }

	public void updateVideo(VideoEntryOld ve) {
		String uuid = ve.getYoutubeId();
		String seqId = ve.getSquad().getID();
		ContentValues cv = getContentValues(ve);
		// Video rows are keyed by YouTube id plus squad id, because the same video can belong to
		// several squads.
		mDatabase.update("videos", cv,
				"id = ? AND squad_id = ?",
				new String[] { uuid, seqId });
	}

	public SquadStreamModel getSquad(String uuid) {
		return mStorage.get(uuid);
	}

	public SquadStreamModel getIncompleteSquad() {
		return mIncompleteSquad;
	}

	public void setIncompleteSquad(SquadStreamModel model) {
		// Replacing the tracked squad with a different one marks the old one completed, so at most
		// one stays incomplete. Passing null does the same and then clears the slot.
		if (mIncompleteSquad != null && !mIncompleteSquad.equals(model)) {
			mIncompleteSquad.setCompleted(true);
		}
		mIncompleteSquad = model;
	}

	@Override
	public void onModelChanged(SquadStreamModel model) {
		// Clears the slot once the tracked squad reports itself completed, so getIncompleteSquad
		// stops returning it.
		if (mIncompleteSquad != null && mIncompleteSquad.equals(model) && model.isCompleted()) {
			mIncompleteSquad = null;
		}
	}

	private static ContentValues getContentValues(SquadStreamModel squad) {
		ContentValues cv = new ContentValues();
		cv.put("uuid", squad.getID());
		cv.put("title", squad.getTitle());
		// SQLite has no boolean column type, so completion is stored as 1 or 0.
		cv.put("completed", squad.isCompleted() ? 1 : 0);
		cv.put("current_time", squad.getCurrentSquadTime());
		return cv;
	}

	private static ContentValues getContentValues(VideoEntryOld ve) {
		ContentValues cv = new ContentValues();
		cv.put("id", ve.getYoutubeId());
		cv.put("title", ve.getChanelTitle());
		cv.put("shift", ve.getShift());
		cv.put("squad_id", ve.getSquad().getID());
		cv.put("position", ve.getPosition());
		return cv;
	}

	private static ContentValues getContentValues(Metadata md) {
		ContentValues cv = new ContentValues();
		cv.put("video_id", md.videoId);
		cv.put("video_title", md.videoTitle);
		cv.put("video_description", md.videoDescription);
		cv.put("video_thumbnail", md.videoThumbnail);
		cv.put("channel_id", md.channelId);
		cv.put("channel_title", md.channelTitle);
		cv.put("channel_thumbnail", md.channelThumbnail);
		return cv;
	}

	/**
	 * Rows are ordered by _id, which fixes the map's order at load.
	 */
	private SquadCursorWrapper querySquads(String whereClause, String[] whereArgs) {
		Cursor cursor = mDatabase.query(
				"squads",
				null,
				whereClause,
				whereArgs,
				null,
				null,
				"_id"
		);
		return new SquadCursorWrapper(cursor);
	}

	private VideoCursorWrapper queryVideos(String whereClause, String[] whereArgs) {
		Cursor cursor = mDatabase.query(
				"videos",
				null,
				whereClause,
				whereArgs,
				null, // groupBy
				null, // having
				"position"
		);
		return new VideoCursorWrapper(cursor);
	}

	private MetadataCursorWrapper queryMetadata(String whereClause, String[] whereArgs) {
		Cursor cursor = mDatabase.query(
				"metadata",
				null,
				whereClause,
				whereArgs,
				null, // groupBy
				null, // having
				null
		);
		return new MetadataCursorWrapper(cursor);
	}

	public Metadata queryMetadataByVideoId(String videoId) {
		MetadataCursorWrapper cursor = queryMetadata(
				"video_id = ?",
				new String[] { videoId}
		);

		try {
			// Returns null when no metadata row exists for the id. If several rows match, only the
			// first is read.
			if (cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToFirst();
			return cursor.getMetadata();
		} finally {
			cursor.close();
		}
	}

	public ArrayList<VideoEntryOld> queryVideosBySquadId(String squadId) {
		VideoCursorWrapper cursor = queryVideos(
				"squad_id = ?",
				new String[] { squadId}
		);

		try {
			if (cursor.getCount() == 0) {
				return null;
			}
			ArrayList<VideoEntryOld> videoList = new ArrayList<>(2);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				videoList.add(cursor.getVideo());
				cursor.moveToNext();
			}

			return videoList;
		} finally {
			cursor.close();
		}
	}

	public void addVideo(VideoEntryOld ve) {
		ContentValues cv = getContentValues(ve);
		mDatabase.insert("videos", null, cv);
		if (ve.getMetadata() != null) {
			addMetadata(ve.getMetadata());
		}
	}

	public void addMetadata(Metadata md) {
		ContentValues cv = getContentValues(md);
		mDatabase.insert("metadata", null, cv);
	}

	public void deleteMetadata(Metadata md) {
		mDatabase.delete("metadata", "video_id = ?",
				new String[] { md.videoId });
	}

	public void deleteVideo(VideoEntryOld ve) {
		mDatabase.delete("videos",
				"id = ? AND squad_id = ?",
				new String[] { ve.getYoutubeId(), ve.getSquad().getID()});
		// Metadata is shared by YouTube id across squads, so it is deleted only after the last
		// videos row with that id is gone.
		if (ve.getMetadata() != null && DatabaseUtils.queryNumEntries(mDatabase, "videos", "id = ?",
				new String[] { ve.getYoutubeId() }) == 0) {
			deleteMetadata(ve.getMetadata());
		}
	}

	public List<SquadStreamModel> getSquadList() {
		ArrayList<SquadStreamModel> squads = new ArrayList<>(mStorage.values());
		// Reverses the map order so the newest squad comes first. For example, loading A and B and
		// then adding C gives C, B, A.
		Collections.reverse(squads);
		return squads;
	}

	public void markSquadCompleted(SquadStreamModel streamModel) {
		if (streamModel == null) {
			return;
		}

		// Only clears the slot; the model's own completed flag is not changed here.
		if (streamModel.equals(mIncompleteSquad)) {
			mIncompleteSquad = null;
        }
	}
}
