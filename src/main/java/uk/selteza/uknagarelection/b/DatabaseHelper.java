/*
 * SQLiteOpenHelper for the "secmresult.db" file at schema version 1, defining six tables for
 * districts, the last update time, wards, results, candidates and dashboard counts. Any version
 * change, up or down, drops and recreates every table, so all stored data is lost.
 */
package uk.selteza.uknagarelection.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "secmresult.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;

		sql = "DROP TABLE IF EXISTS districts";
		db.execSQL(sql);
		sql = "CREATE TABLE districts (dcode INT,dname TEXT,no_nn INT,no_npp INT,no_np INT,no_ward INT " +
				")";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS last_update";
		db.execSQL(sql);
		sql = "CREATE TABLE last_update (id INTEGER primary key autoincrement ," +
				"last_update TEXT " +
				")";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS wards";
		db.execSQL(sql);
		sql = "CREATE TABLE wards (dcode INT,npcode INT,wcode INT,nn_np_name TEXT,ward_name TEXT,seat_category TEXT,result INT " +
				")";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS result";
		db.execSQL(sql);
		sql = "CREATE TABLE result (dcode INT,npcode INT,wcode INT,ward_name TEXT,no_candidate INT," +
				"seat_category TEXT,winner_candidate TEXT,first_runnerup TEXT," +
				"remark TEXT,cancelled_votes INT,vote_margin INT,result TEXT," +
				"winner_party TEXT,runner_party TEXT," +
				"winner_symbol TEXT,runner_symbol TEXT " +
				")";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS candidate";
		db.execSQL(sql);
		sql = "CREATE TABLE candidate (dcode INT,npcode INT,wcode INT,Mayor_President TEXT," +
				"candname TEXT,candcode TEXT,cand_pname TEXT " +
				")";
		db.execSQL(sql);

		sql = "DROP TABLE IF EXISTS dashboards";
		db.execSQL(sql);
		sql = "CREATE TABLE dashboards (pname TEXT,isWard INT,pending INT,win INT,total INT " +
        ")";
		db.execSQL(sql);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		onCreate(db);
	}
}
