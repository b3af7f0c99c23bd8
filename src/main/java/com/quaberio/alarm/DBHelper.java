/*
 * Wraps one SQLite file with two tables and one writable handle. Every public method first calls
 * establishDb, which opens the database lazily or reopens it after cleanup. mylove rows map to
 * GameDes objects keyed by server id, and cunhao rows map to CardNum objects keyed by the code
 * text.
 */
package com.quaberio.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaberio.model.CardNum;
import com.quaberio.model.GameDes;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: followed servers (mylove, each with an alarm) and saved gift codes
 * (cunhao).
 */
public class DBHelper extends SQLiteOpenHelper {
	private SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, "gamealarm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mylove (id INTEGER PRIMARY KEY, gamename TEXT, funame TEXT, kftime INTEGER, type INTEGER, registurl TEXT)");
		db.execSQL("CREATE TABLE cunhao (cardinfo TEXT PRIMARY KEY, gamename TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void establishDb() {
		// Also reopens a handle that was closed, so methods work again after cleanup without a new
		// helper.
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
	}

	public void cleanup() {
		// close shuts the helper's database; setting db to null makes the next call open it again.
		close();
		db = null;
	}

	private ContentValues mylove(GameDes gd) {
		ContentValues values = new ContentValues();
		values.put("id", gd.getId());
		values.put("gamename", gd.getGamename());
		values.put("funame", gd.getFuname());
		values.put("kftime", gd.getKftime());
		values.put("type", gd.getType());
		values.put("registurl", gd.getRegisturl());
		return values;
	}

	public void insertMylove(GameDes gd) {
		establishDb();
		// CONFLICT_REPLACE means following the same server again overwrites its row instead of
		// failing on the id key.
		db.insertWithOnConflict("mylove", null, mylove(gd), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateMylove(GameDes gd) {
		establishDb();
		// Changes only an existing row; if no row has gd's id, nothing happens.
		db.update("mylove", mylove(gd), "id=?", new String[] { String.valueOf(gd.getId()) });
	}

	public void deleteMylove(long id) {
		establishDb();
		db.delete("mylove", "id=?", new String[] { String.valueOf(id) });
	}

	public List<GameDes> findMyloveAll() {
		establishDb();
		List<GameDes> list = new ArrayList<GameDes>();
		// Ordered by kftime ascending, so the soonest opening comes first.
		Cursor c = db.query("mylove", null, null, null, null, null, "kftime");
		while (c.moveToNext()) {
			GameDes gd = new GameDes();
			gd.setId(c.getLong(c.getColumnIndex("id")));
			gd.setGamename(c.getString(c.getColumnIndex("gamename")));
			gd.setFuname(c.getString(c.getColumnIndex("funame")));
			gd.setKftime(c.getLong(c.getColumnIndex("kftime")));
			gd.setType(c.getInt(c.getColumnIndex("type")));
			gd.setRegisturl(c.getString(c.getColumnIndex("registurl")));
			// Every row in this table is a followed server, so each object gets the flag.
			gd.setIslove(true);
			list.add(gd);
		}
		c.close();
		return list;
	}

	public List<GameDes> findAll() {
		return findMyloveAll();
	}

	public void insertCunHao(CardNum card) {
		establishDb();
		ContentValues values = new ContentValues();
		values.put("cardinfo", card.getCardinfo());
		values.put("gamename", card.getGamename());
		db.insertWithOnConflict("cunhao", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteCunHao(String cardinfo) {
		establishDb();
		db.delete("cunhao", "cardinfo=?", new String[] { cardinfo });
	}

	public List<CardNum> findCunHaoAll() {
		establishDb();
		List<CardNum> list = new ArrayList<CardNum>();
		// rowid DESC puts the newest saved code first; a replaced code is deleted and inserted
		// again with a new rowid, so it moves to the top.
		Cursor c = db.query("cunhao", null, null, null, null, null, "rowid DESC");
		while (c.moveToNext()) {
			CardNum card = new CardNum();
			// Positions follow the CREATE TABLE order (cardinfo, gamename), because the query
			// selects every column.
			card.setCardinfo(c.getString(0));
			card.setGamename(c.getString(1));
			list.add(card);
		}
		c.close();
		return list;
	}
}
