/*
 * Creates the tables of a SQLite database from a list of SQL statements given to each instance.
 * The statements run in order inside onCreate the first time the named file is opened. This lets
 * the main and directory databases share one helper with version 1. getOpenedDb is the single way
 * callers reach the database, and it opens the file lazily on first use.
 */
package com.jalvavex.arguido;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one of the app's databases, creating its tables from the given schema on first use.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/** Guides, tracks, points and what comes with them. */
	public static final String[] MAIN_SCHEMA = {
		"CREATE TABLE Track (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, city TEXT, length REAL, time INTEGER, ordered TEXT, owner TEXT, icon TEXT, sourceId INTEGER, lastUpdate TEXT, favorite INTEGER DEFAULT 0, partnerId TEXT)",
		"CREATE TABLE TrackLocale (_id INTEGER PRIMARY KEY AUTOINCREMENT, trackId INTEGER, locale TEXT, name TEXT, desc TEXT, city TEXT)",
		"CREATE TABLE POI (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceId INTEGER, name TEXT, description TEXT, latitude REAL, longitude REAL, altitude REAL, price REAL, icon TEXT DEFAULT '', mainTemplate TEXT DEFAULT '', fullTemplate TEXT, expirationDate TEXT, couponId TEXT, video TEXT, lastUpdate TEXT)",
		"CREATE TABLE PoiLocale (_id INTEGER PRIMARY KEY AUTOINCREMENT, poiId INTEGER, locale TEXT, name TEXT, desc TEXT, shortdesc TEXT, city TEXT)",
		"CREATE TABLE POI_Track (_id INTEGER PRIMARY KEY AUTOINCREMENT, poiId INTEGER, trackId INTEGER, description TEXT, orderNumber INTEGER)",
		"CREATE TABLE POI_Params (_id INTEGER PRIMARY KEY AUTOINCREMENT, poiId INTEGER, paramId INTEGER)",
		"CREATE TABLE Comment (_id INTEGER PRIMARY KEY AUTOINCREMENT, poiId INTEGER, username TEXT, date TEXT, text TEXT)",
		"CREATE TABLE Coupon (_id INTEGER PRIMARY KEY AUTOINCREMENT, image TEXT, text TEXT)",
		"CREATE TABLE Partner (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, city TEXT, desc TEXT, icon TEXT)"
	};

	/** The city directory: categories and their advertisements, with the rows the app ships. */
	public static final String[] WTAGM_SCHEMA = {
		"CREATE TABLE Category (_id INTEGER PRIMARY KEY AUTOINCREMENT, Main_name TEXT)",
		"CREATE TABLE Advertisement (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Subtitle TEXT, Address TEXT, Postal_code TEXT, City TEXT, Lat REAL, Long REAL, Phone TEXT, WWW TEXT, Email TEXT, Category_Id INTEGER)",
		"INSERT INTO Category (_id, Main_name) VALUES (1, 'Hotele'), (2, 'Restauracje'), (3, 'Muzea')",
		"INSERT INTO Advertisement (Title, Subtitle, Address, Postal_code, City, Lat, Long, Phone, WWW, Email, Category_Id) VALUES "
			+ "('Hotel Stare Miasto', 'Pokoje przy Rynku', 'ul. Floriańska 20', '31-019', 'Kraków', 50.0633, 19.9397, '123456789', 'www.example.pl', 'recepcja@example.pl', 1), "
			+ "('Pensjonat Kazimierz', 'Noclegi na Kazimierzu', 'ul. Szeroka 10', '31-053', 'Kraków', 50.0527, 19.9478, '987654321', '', '', 1), "
			+ "('Bar Mleczny', 'Domowe obiady', 'ul. Grodzka 5', '31-006', 'Kraków', 50.0600, 19.9380, '', '', '', 2), "
			+ "('Restauracja Pod Wieżą', 'Kuchnia polska', 'ul. Kanonicza 3', '31-002', 'Kraków', 50.0562, 19.9363, '111222333', '', 'stolik@example.pl', 2), "
			+ "('Muzeum Miasta', 'Wystawa stała', 'Rynek Główny 35', '', 'Kraków', 50.0616, 19.9370, '', 'www.example.org', '', 3)"
	};

	/**
	 * The statements run in array order, so a table must come before any INSERT into it, as
	 * WTAGM_SCHEMA does with Category and Advertisement.
	 */
	private final String[] schema;

	public DataBaseHelper(Context context, String name, String[] schema) {
		// The helper uses version 1 and no cursor factory. Because onUpgrade is empty, raising
		// this number would leave an installed database with its old tables and rows.
		super(context, name, null, 1);
		this.schema = schema;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only for a file that has no schema version yet. Statements added to a schema
		// later therefore never reach an existing file.
		for (String sql : schema) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The open, writable database. */
	public SQLiteDatabase getOpenedDb() {
		// The first call opens or creates the file, running onCreate then, and later calls return
		// the same open database. Callers query it directly and never close it.
		return getWritableDatabase();
	}
}
