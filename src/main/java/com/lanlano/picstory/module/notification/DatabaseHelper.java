/*
 * ORMLite open helper for "picstory.db", which holds the NotificationData table. It creates the
 * table on first open, drops and rebuilds it on any version change, caches one DAO, and forgets
 * that DAO when closed. clearData empties the table but keeps it.
 */
package com.lanlano.picstory.module.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanlano.picstory.common.util.MLog;

import java.sql.SQLException;

/**
 * ORMLite helper of the notification database: one table of NotificationData.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "picstory.db";
	/**
	 * Raising this number triggers onUpgrade, which deletes all stored notifications.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<NotificationData, Integer> simpleDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, NotificationData.class);
		} catch (SQLException e) {
			MLog.e(TAG, "Can't create database: " + e.toString());
			// The failure is rethrown so that opening the database fails at once instead of
			// leaving it without a table.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stored notifications are dropped on a version change and the table is made again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so dropping a table that does not exist still
			// reaches onCreate.
			TableUtils.dropTable(connectionSource, NotificationData.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			MLog.e(TAG, "Can't upgrade database: " + e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DAO is made once and then reused.
	 */
	public Dao<NotificationData, Integer> getSimpleDataDao() throws SQLException {
		// The first call creates the DAO and later calls return the same one until close.
		if (simpleDao == null) {
			simpleDao = getDao(NotificationData.class);
		}
		return simpleDao;
	}

	/**
	 * Deletes every stored notification.
	 */
	public void clearData() {
		try {
			// Rows are deleted but the table stays, so the DAO remains usable.
			TableUtils.clearTable(getConnectionSource(), NotificationData.class);
		} catch (SQLException e) {
			// A failed clear is only logged; callers are not told.
			MLog.e(TAG, "Can't clear notifications: " + e.toString());
		}
	}

	@Override
	public void close() {
		super.close();
		// Dropping the cached DAO makes the next getSimpleDataDao after a reopen fetch a fresh
		// one.
		simpleDao = null;
	}
}
