/*
 * Keeps the app's reference data in a local SQLite database and turns its rows into holder
 * objects. The data covers the user, cities and their provinces, car types per city, cancel
 * reasons, attributes and name/value config pairs. A nested SQLiteOpenHelper creates the tables on
 * first use and migrates older schema versions step by step. The create and delete methods open
 * the shared database, run one statement and release it. The reading methods pair open/close
 * around a fetch method that takes the already open database and returns a cursor, then read its
 * columns by position into holders. open and close keep a counter so that nested use shares a
 * single connection.
 */
package org.talnotia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.talnotia.android.Functions;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.holder.AddressFromMapHolder;
import org.talnotia.android.holder.AttributeHolder;
import org.talnotia.android.holder.CancelReasonHolder;
import org.talnotia.android.holder.CarTypeHolder;
import org.talnotia.android.holder.CityHolder;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.android.holder.SessionHolder;
import org.talnotia.android.holder.UserInfoHolder;

public class MasterDBAdapter {	
	
    /**
     * Column names shared by several tables; the holder-building methods read columns by position,
     * so a projection's order here must match the indexes used later.
     */
    public static final String KEY_ID = BaseColumns._ID;
    public static final String KEY_SESSION = "session";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_LT = "title_lt";
    public static final String KEY_TITLE_EN = "title_en";
    public static final String KEY_TITLE_RU = "title_ru";
    public static final String KEY_BOARDING_PRICE = "boarding_price";
    public static final String KEY_PRICE = "price";
    public static final String KEY_GROUP_PRICE = "group_price";
    public static final String KEY_MIN_TRIP_PRICE = "min_trip_price";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_NON_TAXI = "non_taxi";
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    
    public static final String TABLE_USERS = "users";
    public static final String TABLE_CITY = "city";
    public static final String TABLE_CITY_PROVINCE = "city_province";
    public static final String TABLE_CAR_TYPES = "car_types";
    public static final String TABLE_CONFIG = "config";
    public static final String TABLE_CANCEL_REASON = "cancel_reason";
    public static final String TABLE_ATTRIBUTES = "attributes";

    /**
     * One row per logged-in user; the server's user id is stored directly as _id, so inserting the
     * same id twice makes insert return -1 instead of adding a row.
     */
    private static final String TABLE_USERS_CREATE =
    		"create table "+ TABLE_USERS +" ("+ 
    				KEY_ID +" integer primary key, "+
    				KEY_PHONE +" text not null, "+ 
    				KEY_SESSION +" text not null"+
    				");";

    /**
     * Created and migrated here, but no method in this class reads or writes it.
     */
    private static final String TABLE_FAVORITE_ADDRESS_CREATE =
    		"create table favorite_address (_id integer primary key autoincrement, "
    		+ "client_id integer not null, server_id integer not null, city_id integer not null, "
    		+ "lat real not null, lng real not null, province text not null, street text not null, "
    		+ "house text not null, apartment text);";

    /**
     * Cities are keyed by their server id; active is stored as 1 or 0 because SQLite has no
     * boolean type.
     */
    private static final String TABLE_CITY_CREATE =
    		"create table "+ TABLE_CITY +" ("+
    				KEY_ID +" integer primary key, "+
    				KEY_TITLE +" text not null, "+
    				KEY_PHONE +" text not null, "+
    				KEY_LAT +" real not null, "+
    				KEY_LNG +" real not null, "+
    				KEY_ACTIVE +" integer not null"+
    				");";

    /**
     * The composite key (_id, city_id) lets one car type id appear once per city, e.g. type 3 in
     * city 1 and type 3 in city 2, while a second insert of the same pair fails.
     */
    private static final String TABLE_CAR_TYPES_CREATE =
    		"create table "+ TABLE_CAR_TYPES +" ("+
    				KEY_ID +" integer, "+
    				KEY_CITY_ID +" integer not null, "+
    				KEY_TITLE_LT +" text not null, "+
    				KEY_TITLE_EN +" text not null, "+
    				KEY_TITLE_RU +" text not null, "+
    				KEY_BOARDING_PRICE +" real not null, "+
    				KEY_PRICE +" real not null, "+
    				KEY_GROUP_PRICE +" real not null, "+
    				KEY_MIN_TRIP_PRICE +" not null, "+ 
    				KEY_ACTIVE +" integer not null, "+
    				KEY_NON_TAXI +" integer not null, PRIMARY KEY (_id, city_id)"+
    				");";
    
    /**
     * Names are not unique, so inserting an existing name adds a second row rather than replacing
     * the first.
     */
    private static final String TABLE_CONFIG_CREATE = 
    		"create table "+ TABLE_CONFIG +" ("+
    				KEY_ID +" integer primary key autoincrement, "+
    				KEY_NAME + " text not null, "+
    				KEY_VALUE + " text not null"+
    				");";
    
   /**
    * Each reason carries three localized titles, and the reading queries pick one of them per
    * language.
    */
   private static final String TABLE_CANCEL_REASON_CREATE = 
    		"create table "+ TABLE_CANCEL_REASON +" ("+
    				KEY_ID +" integer primary key, "+
    				KEY_TYPE + " text not null, "+
    				KEY_TITLE_LT + " text not null, "+
    				KEY_TITLE_EN + " text not null, "+
    				KEY_TITLE_RU + " text not null"+
    				");";
   
   /**
    * Links a province title to its city through city_id; fetchCity(db, String, boolean) joins on
    * that link.
    */
   private static final String TABLE_CITY_PROVINCE_CREATE = 
	    		"create table "+ TABLE_CITY_PROVINCE +" ("+
	    				KEY_ID +" integer primary key, "+
	    				KEY_CITY_ID + " integer not null, "+
	    				KEY_TITLE + " text not null"+
	    				");";  

    private static final String TABLE_ATTRIBUTES_CREATE = 
    		"create table "+ TABLE_ATTRIBUTES +" ("+
    				KEY_ID +" integer primary key, "+
    				KEY_TITLE_LT + " text not null, "+
    				KEY_TITLE_EN + " text not null, "+
    				KEY_TITLE_RU + " text not null"+
    				");";   
    
    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade with the stored old version when
     * the database is next opened.
     */
    private static final String DATABASE_NAME = "taksinetdata";
    private static final int DATABASE_VERSION = 27;
    
    /**
     * _db is shared by every open caller, and _openedCount tracks how many callers are holding it;
     * both are guarded by the synchronized open and close.
     */
    private DatabaseHelper _dbHelper;
    private SQLiteDatabase _db;
    private int _openedCount = 0;

    /**
     * Constructing the adapter only builds the helper; no database file is opened until the first
     * open call.
     */
    MasterDBAdapter(Context context) {
    	_dbHelper = new DatabaseHelper(context);
    }
    
    // Reference-counted: the database is opened on the first call and closed when the last user releases it
    synchronized SQLiteDatabase open(){
    	// Only the call that moves the count from 0 to 1 asks the helper for the database, so
    	// later calls return the same instance.
    	if(++_openedCount == 1)
    		_db = _dbHelper.getWritableDatabase();
    	return _db;
    }
    
    /**
     * Every close must match an earlier open; the connection is closed only when the count drops
     * back to 0, so any cursor still in use from it must be finished first.
     */
    synchronized void close(){
    	if(--_openedCount == 0){
    		_db.close();
    	}
    }

    /**
     * Keeps the Context so that holders built from rows and the upgrade steps can reach it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	private Context _context;
    	public Context getContext() {
    		return _context;
    	}
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            _context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// The statements run in order, and if one throws, the remaining tables are not created
        	// and the exception is only printed.
        	try{
        		db.execSQL(TABLE_USERS_CREATE);
        		db.execSQL(TABLE_CITY_CREATE);
        		db.execSQL(TABLE_CAR_TYPES_CREATE);
        		db.execSQL(TABLE_CONFIG_CREATE);
        		db.execSQL(TABLE_FAVORITE_ADDRESS_CREATE);
        		db.execSQL(TABLE_CANCEL_REASON_CREATE);
        		db.execSQL(TABLE_CITY_PROVINCE_CREATE);
        		db.execSQL(TABLE_ATTRIBUTES_CREATE);
        	}catch(Exception e){
        		e.printStackTrace();
        	}        	
        }

        /**
         * The checks are cumulative rather than exclusive: a database at version 20 runs the <21,
         * <23, <26 and <27 blocks in that order, while one at version 26 runs only the <27 block.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (oldVersion < 8){
        		db.execSQL("drop table passengers_count");
        		db.execSQL("drop table car_class");
        	}
        	if (oldVersion < 11){
        		db.execSQL(TABLE_CITY_PROVINCE_CREATE);
        	}
        	if (oldVersion < 12){
        		db.execSQL("drop table cancel_reason");
        		db.execSQL(TABLE_CANCEL_REASON_CREATE);
        	}
        	if (oldVersion < 15){
        		db.execSQL(TABLE_USERS_CREATE);
        	}
        	if (oldVersion < 19){
        		db.execSQL("drop table favorite_address");
        		db.execSQL(TABLE_FAVORITE_ADDRESS_CREATE);
        	}
        	if (oldVersion < 21){
        		db.execSQL("drop table city");
        		db.execSQL(TABLE_CITY_CREATE);
        		// Recreating the city table empties it, and the stored last-changed data time is
        		// set to 0 in the same step; the attribute and car type steps below do the same.
        		Functions.getInstance().saveLastChangedDataTime(_context, 0L);
        	}
        	if (oldVersion < 23){
        		db.execSQL(TABLE_ATTRIBUTES_CREATE);
        		Functions.getInstance().saveLastChangedDataTime(_context, 0L);
        	}
        	if (oldVersion < 26){
        		// Dropping and recreating car_types installs the composite (_id, city_id) key, and
        		// the old rows are lost.
        		db.execSQL("drop table "+TABLE_CAR_TYPES);
        		db.execSQL(TABLE_CAR_TYPES_CREATE);
        		Functions.getInstance().saveLastChangedDataTime(_context, 0L);
        	}
        	if (oldVersion < 27){
        		db.execSQL("drop table if exists geocode");
        	}
        }
    }
    
    /**
     * A null where clause removes every row of the named table; the table name is used as given.
     */
    public boolean deleteRecords(String DB_TABLE){
    	SQLiteDatabase db = open();
    	boolean isDeleted = db.delete(DB_TABLE, null, null) > 0;
    	close();
        return isDeleted;
    }

    public boolean deleteRecordConfig(String name){
    	SQLiteDatabase db = open();
    	// The name is bound as a parameter; String.valueOf turns a null name into the text "null",
    	// which then matches only a row named that way.
    	boolean isDeleted = db.delete(TABLE_CONFIG, KEY_NAME + "=?", new String[]{String.valueOf(name)}) > 0;
    	close();
        return isDeleted;
    }
    
    public boolean deleteRecordProvincies(int cityID){
    	SQLiteDatabase db = open();
    	// cityID is an int, so building the where clause by concatenation yields a clause such as
    	// city_id=5.
    	boolean isDeleted = db.delete(TABLE_CITY_PROVINCE, KEY_CITY_ID + "=" + cityID, null) > 0;
    	close();
        return isDeleted;
    }
    
    public boolean deleteRecordCarTypes(int cityID){
    	SQLiteDatabase db = open();
    	boolean isDeleted = db.delete(TABLE_CAR_TYPES, KEY_CITY_ID + "=" + cityID, null) > 0;
    	close();
    	return isDeleted;
    }

    /**
     * Booleans are stored as 1 or 0 to match the integer columns, and the method returns insert's
     * row id, or -1 when the insert fails, for example on a duplicate (_id, city_id) pair.
     */
    public long createRecordCarType(int id,
    								int city_id,
    								String title_lt, 
    								String title_en, 
    								String title_ru,
    								double boarding_price,
    								double price,
    								double group_price,
    								double min_trip_price,
    								boolean active,
    								boolean non_taxi) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ID, id);
    	initialValues.put(KEY_CITY_ID, city_id);
    	initialValues.put(KEY_TITLE_LT, title_lt);
    	initialValues.put(KEY_TITLE_EN, title_en);
    	initialValues.put(KEY_TITLE_RU, title_ru);
    	initialValues.put(KEY_BOARDING_PRICE, boarding_price);
    	initialValues.put(KEY_PRICE, price);
    	initialValues.put(KEY_GROUP_PRICE, group_price);
    	initialValues.put(KEY_MIN_TRIP_PRICE, min_trip_price);
    	initialValues.put(KEY_ACTIVE, (active)?1:0);
    	initialValues.put(KEY_NON_TAXI, (non_taxi)?1:0);
    	
    	SQLiteDatabase db = open();
    	
    	long row_id = db.insert(TABLE_CAR_TYPES, null, initialValues);
    	
    	close();
    	
    	return row_id;
    }

    /**
     * The caller supplies a database obtained from open and must close both the cursor and that
     * reference. Rows are distinct and ordered by _id, and the cursor comes back already on its
     * first row.
     */
    public Cursor fetchRecordsCarType(SQLiteDatabase db, int city_id) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CAR_TYPES, new String[]{KEY_ID, KEY_CITY_ID, KEY_TITLE_LT, KEY_TITLE_EN, KEY_TITLE_RU, 
        		KEY_BOARDING_PRICE, KEY_PRICE, KEY_GROUP_PRICE, KEY_MIN_TRIP_PRICE, KEY_ACTIVE, KEY_NON_TAXI}, KEY_CITY_ID +"="+ city_id, 
        		null, null, null, KEY_ID, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }   
    
    /**
     * Returns the new row id, or -1 if a user with this id is already stored.
     */
    public long createUser(int user_id, String phone, String session) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, user_id);
        initialValues.put(KEY_PHONE, phone);
        initialValues.put(KEY_SESSION, session);
        SQLiteDatabase db = open();
        long row_id = db.insert(TABLE_USERS, null, initialValues);           
        close();
        
        return row_id;
    }
    
    /**
     * Takes no filter, so every stored user comes back; loadUser reads only the first row.
     */
    public Cursor fetchRecordsUser(SQLiteDatabase db) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_USERS, new String[]{KEY_ID, KEY_PHONE, KEY_SESSION}, null, null, null, null, 
        		null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }

    public long createRecordCancelReason(int id, 
    		String type,
    		String title_lt,
    		String title_en,
    		String title_ru) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ID, id);
    	initialValues.put(KEY_TYPE, type);
    	initialValues.put(KEY_TITLE_LT, title_lt);
    	initialValues.put(KEY_TITLE_EN, title_en);
    	initialValues.put(KEY_TITLE_RU, title_ru);
    	SQLiteDatabase db = open();
    	long row_id = db.insert(TABLE_CANCEL_REASON, null, initialValues);           
    	close();
    	return row_id;
    }
    
    /**
     * The third column is chosen from the client's current language, so a client language of "ru"
     * returns title_ru in position 2. StaticVariables.getClient() must already be set when this
     * runs.
     */
    public Cursor fetchRecordsCancelReason(SQLiteDatabase db) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CANCEL_REASON, new String[]{KEY_ID, KEY_TYPE,
        				 getTitleByLang(StaticVariables.getClient().getLanguage())}, null, null, null, 
        		null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }
    
    /**
     * Same projection as fetchRecordsCancelReason, filtered by a bound type value.
     */
    public Cursor fetchRecordCancelReason(SQLiteDatabase db, String type) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CANCEL_REASON, new String[]{KEY_ID, KEY_TYPE,
        				 getTitleByLang(StaticVariables.getClient().getLanguage())}, KEY_TYPE + " = ?", new String[]{String.valueOf(type)}, null, 
        		null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }
    
    /**
     * Stores all three localized titles; fetchRecordsAttribute later chooses one of them by
     * language.
     */
    public long createRecordAttribute(int id, 
    		String title_lt,
    		String title_en,
    		String title_ru) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ID, id);
    	initialValues.put(KEY_TITLE_LT, title_lt);
    	initialValues.put(KEY_TITLE_EN, title_en);
    	initialValues.put(KEY_TITLE_RU, title_ru);
    	SQLiteDatabase db = open();
    	long row_id = db.insert(TABLE_ATTRIBUTES, null, initialValues);           
    	close();
    	return row_id;
    }

    /**
     * Returns the id and one title column, the column being chosen by getTitleByLang from the
     * client's language.
     */
    public Cursor fetchRecordsAttribute(SQLiteDatabase db) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_ATTRIBUTES, new String[]{KEY_ID, 
        				 getTitleByLang(StaticVariables.getClient().getLanguage())}, null, null, null, 
        		null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * Adds a new row even when the name already exists; deleteRecordConfig can remove the old rows
     * first so that a single row per name remains.
     */
    public long createRecordConfig(String name, 
    							   String value) {
    	ContentValues initialValues = new ContentValues();
    	
    	initialValues.put(KEY_NAME, name);
    	initialValues.put(KEY_VALUE, value);
    	
    	SQLiteDatabase db = open();
    	
    	long row_id = db.insert(TABLE_CONFIG, null, initialValues);
    	
    	close();
    	
    	return row_id;
    }

    /**
     * Only name and value are projected; the autoincrement id is not needed by getConfigs.
     */
    public Cursor fetchRecordsConfig(SQLiteDatabase db) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CONFIG, new String[]{KEY_NAME, KEY_VALUE}, null, null, null, 
        		null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * The city's server id becomes _id, so each city can be inserted only once until the table is
     * cleared.
     */
    public long createRecordCity(int cityID, String title, String phone, 
    		double lat, double lng, boolean active) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ID, cityID);
    	initialValues.put(KEY_TITLE, title);
    	initialValues.put(KEY_PHONE, phone);
    	initialValues.put(KEY_LAT, lat);
    	initialValues.put(KEY_LNG, lng);
    	initialValues.put(KEY_ACTIVE, (active)?1:0);
    	
    	SQLiteDatabase db = open();
    	
    	long row_id = db.insert(TABLE_CITY, null, initialValues);
    	
    	close();
    	
    	return row_id;
    }
    
    public long createRecordCityProvince(int id, int cityID, String title) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ID, id);
    	initialValues.put(KEY_CITY_ID, cityID);
    	initialValues.put(KEY_TITLE, title);
    	
    	SQLiteDatabase db = open();
    	
    	long row_id = db.insert(TABLE_CITY_PROVINCE, null, initialValues);
    	
    	close();
    	
    	return row_id;
    }

    /**
     * Unfiltered, so inactive cities are included as well; getCities turns the active flag into a
     * boolean.
     */
    public Cursor fetchRecordsCity(SQLiteDatabase db) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CITY, new String[]{KEY_ID, KEY_TITLE, KEY_PHONE, KEY_LAT, KEY_LNG, KEY_ACTIVE}, 
        		null, null, null, null, null, null);
        if (mCursor != null) 
            mCursor.moveToFirst();
        return mCursor;
    }
    
    /**
     * With cityID 5 and only_active true, the where clause is "active = 1 and _id=5", so an
     * inactive city yields an empty cursor.
     */
    public Cursor fetchCity(SQLiteDatabase db, int cityID, boolean only_active) throws SQLException {
        Cursor mCursor = db.query(true, TABLE_CITY, new String[]{KEY_ID, KEY_TITLE, KEY_PHONE, KEY_LAT, KEY_LNG, KEY_ACTIVE}, 
        		(only_active) ? KEY_ACTIVE +" = 1 and "+ KEY_ID +"="+ cityID : KEY_ID +"="+ cityID, 
        		        null, null, null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }
    
    // Looks up the city that owns the province with the given title
    public Cursor fetchCity(SQLiteDatabase db, String title, boolean only_active) throws SQLException {
    	// Columns are qualified with the table name because both tables have _id and title. The
    	// province title is bound through the placeholder, and the optional active filter is put
    	// in front of it.
    	String sql = "select "+ TABLE_CITY +"."+ KEY_ID +", "+ 
    							TABLE_CITY +"."+ KEY_TITLE +", "+ 
    							TABLE_CITY +"."+ KEY_PHONE +", "+ 
    							TABLE_CITY +"."+ KEY_LAT +", "+ 
    							TABLE_CITY +"."+ KEY_LNG +", "+ 
    							TABLE_CITY +"."+ KEY_ACTIVE +" from "+ 
    			   TABLE_CITY +" inner join "+ TABLE_CITY_PROVINCE +" on "+ 
    			   			TABLE_CITY_PROVINCE +"."+ KEY_CITY_ID +" = "+ 
    			   			TABLE_CITY +"."+ KEY_ID +" where "+
    			   			((only_active) ? (TABLE_CITY +"."+ KEY_ACTIVE +" = 1 and ") : "") + 
    			   			TABLE_CITY_PROVINCE +"."+ KEY_TITLE +" = ?";
        // Several provinces with the same title in different cities give several rows, and
        // getCity(Cursor) keeps only the first.
        Cursor mCursor = db.rawQuery(sql, new String[] { title });
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }
    
    /**
     * The caller supplies the open database, and the query returns exactly one column, read by
     * getMinCityId.
     */
    public Cursor fetchMinCityId(SQLiteDatabase db) throws SQLException {
    	// An aggregate always returns one row, even when no city is active; its value is then NULL,
    	// and getMinCityId keeps its -1 default.
    	String sql = "select min("+ KEY_ID +") from "+ TABLE_CITY +" where "+ KEY_ACTIVE +" = 1";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) 
            mCursor.moveToFirst();
        return mCursor;
    }   
    
    public ArrayList<CityHolder> getCities(){
    	ArrayList<CityHolder> cities =  new ArrayList<CityHolder>();
    	// open() is passed straight into the fetch method, and the matching close() runs after the
    	// cursor is drained and closed.
    	Cursor cursor = fetchRecordsCity(open());
    	CityHolder mCity;
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		mCity = new CityHolder(_dbHelper.getContext());
    		mCity.setId(cursor.getInt(0));
    		mCity.setTitle(cursor.getString(1));
    		mCity.setPhone(cursor.getString(2));
    		mCity.setLat(cursor.getDouble(3));
    		mCity.setLng(cursor.getDouble(4));
    		// Any stored value other than 1 reads as inactive.
    		mCity.setActive((cursor.getInt(5) == 1) ? true : false);
    		cities.add(mCity);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	close();
    	
    	return cities;
    }
    
    public CityHolder getCity(int cityID, boolean only_active){
    	// The inner getCity(Cursor) closes the cursor before close() releases this method's hold
    	// on the database.
    	CityHolder city = getCity(fetchCity(open(), cityID, only_active));
    	close();
    	return city;
    }
    
    public CityHolder getCity(String province, boolean only_active){
    	CityHolder city = null;
    	SQLiteDatabase db = open();
    	// An empty or null province skips the query and returns a blank CityHolder. The database
    	// is still opened and released around this choice.
    	if (TextUtils.isEmpty(province)) 
    		city = new CityHolder(_dbHelper.getContext());
    	else
    		city = getCity(fetchCity(db, province, only_active));
    	close();
    	return city;
    }
    
    /**
     * Never returns null: when the cursor has no row, the holder stays as its constructor built
     * it. The cursor is closed here, so callers must not reuse it.
     */
    public CityHolder getCity(Cursor cursor){
    	CityHolder city = new CityHolder(_dbHelper.getContext());
    	if (cursor.moveToFirst()){
    		city.setId(cursor.getInt(0));
    		city.setTitle(cursor.getString(1));
    		city.setPhone(cursor.getString(2));
    		city.setLat(cursor.getDouble(3));
    		city.setLng(cursor.getDouble(4));
    		city.setActive((cursor.getInt(5) == 1) ? true : false);
    	}
    	cursor.close();
    	return city;
    }

    /**
     * Returns -1 when no active city exists, because the min() result is then NULL and the default
     * value is kept.
     */
    public int getMinCityId(){
    	Cursor cursor = fetchMinCityId(open());
    	int min_id = -1;
    	if (cursor.moveToFirst() && !cursor.isNull(0)){
    		min_id = cursor.getInt(0);
    	}
    	cursor.close();
    	close();
    	return min_id;
    }
   
    public ArrayList<CarTypeHolder> getCarTypes(int city_id){
    	ArrayList<CarTypeHolder> carTypes =  new ArrayList<CarTypeHolder>();
    	Cursor cursor = fetchRecordsCarType(open(), city_id);
    	CarTypeHolder carType;
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		// The constructor takes the four prices from columns 5 to 8 in the order boarding,
    		// price, group, minimum trip. They are read back with getFloat, so each stored double
    		// is narrowed to float.
    		carType = new CarTypeHolder(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(5), cursor.getFloat(6),
    				 cursor.getFloat(7), cursor.getFloat(8));
    		carType.setTitleLT(cursor.getString(2));
    		carType.setTitleEN(cursor.getString(3));
    		carType.setTitleRU(cursor.getString(4));
    		carType.setActive((cursor.getInt(9) == 1) ? true : false);
    		carType.setNonTaxi((cursor.getInt(10) == 1) ? true : false);
    		carTypes.add(carType);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	close();
    	return carTypes;
    }
    
    public HashMap<String, String> getConfigs(){
    	HashMap<String, String> configs = new HashMap<String, String>();
    	Cursor cursor = fetchRecordsConfig(open());
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		// When a name has several rows, the value read last for that name overwrites the
    		// earlier ones in the map.
    		configs.put(cursor.getString(0), cursor.getString(1));
    		cursor.moveToNext();
    	}
    	cursor.close();
    	close();
    	return configs;
    }
    
    /**
     * Titles come in the client's current language through fetchRecordsCancelReason. The list is
     * copied into an array, which is empty when no reasons are stored.
     */
    public CancelReasonHolder[] getCancelReason(){
    	ArrayList<CancelReasonHolder> reasons = new ArrayList<CancelReasonHolder>();
    	Cursor cursor = fetchRecordsCancelReason(open());
    	cursor.moveToFirst();
    	CancelReasonHolder reason;
    	while(!cursor.isAfterLast()){
    		reason = new CancelReasonHolder();
    		reason.setId(cursor.getInt(0));
    		reason.setType(cursor.getString(1));
    		reason.setTitle(cursor.getString(2));
    		reasons.add(reason);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	close();
    	return reasons.toArray(new CancelReasonHolder[0]);  
    }
    
    /**
     * Returns an empty CancelReasonHolder rather than null when no reason of this type exists.
     * When several exist, only the first row is used.
     */
    public CancelReasonHolder getCancelReason(String type){
    	CancelReasonHolder reason = new CancelReasonHolder();
    	Cursor cursor = fetchRecordCancelReason(open(), type);
    	if (cursor.moveToFirst()){
    		reason.setId(cursor.getInt(0));
    		reason.setType(cursor.getString(1));
    		reason.setTitle(cursor.getString(2));
    	}
    	cursor.close();
    	close();
    	return reason;
    }
    
    /**
     * pref_attr, when given, is placed at index 0 ahead of the stored rows. With a preferred entry
     * and 3 rows, the array has length 4.
     */
    public AttributeHolder[] getAttributes(AttributeHolder pref_attr){
    	ArrayList<AttributeHolder> attributes = new ArrayList<AttributeHolder>();
    	Cursor cursor = fetchRecordsAttribute(open());
    	if (pref_attr != null) attributes.add(pref_attr);
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()){
    		attributes.add(new AttributeHolder(cursor.getInt(0), cursor.getString(1)));
    		cursor.moveToNext();
    	}
    	cursor.close();
    	close();
        return attributes.toArray(new AttributeHolder[0]);
    }
    
    /**
     * Reads latitude, longitude, province, street and house by position, and column 2 fills both
     * the city name and the province. Unlike getCity(Cursor), it returns null when the cursor is
     * empty, and it closes the cursor.
     */
    private AddressFromMapHolder getGeocode(Cursor cursor){
    	AddressFromMapHolder addressFromMap = null;
    	if (cursor.moveToFirst()){
    		addressFromMap = new AddressFromMapHolder(_dbHelper.getContext());
    		addressFromMap.setLat(cursor.getDouble(0));
    		addressFromMap.setLng(cursor.getDouble(1));
    		addressFromMap.setCity(new CityHolder(_dbHelper.getContext(), cursor.getString(2)));
    		addressFromMap.setProvince(cursor.getString(2));
    		addressFromMap.setStreet(cursor.getString(3));
    		addressFromMap.setHouse(cursor.getString(4));
    	}
    	cursor.close();
    	return addressFromMap;
    }
    
    /**
     * Only fills the client when a user row exists; otherwise the client is left unchanged.
     */
    public void loadUser(ClientHolder client){
    	Cursor cursor = fetchRecordsUser(open());
    	if (cursor.moveToFirst()){
    		client.setUserInfo(new UserInfoHolder(cursor.getInt(0)));
    		client.setPhone(cursor.getString(1));
    		client.setSession(new SessionHolder(cursor.getString(2)));
    	}
    	cursor.close();
    	close();
    }
    
    // Picks the localized title column, English being the fallback
    private String getTitleByLang(String lang){
        // A switch on a String throws NullPointerException for null, so lang must be set. Any
        // value other than "lt" or "ru", such as "de", selects title_en.
        switch(lang){
            case "lt":
                return KEY_TITLE_LT;
            case "ru":
                return KEY_TITLE_RU;
            default:
                return KEY_TITLE_EN;
        }
    }
    
    /**
     * Passes 5 as the second argument to Functions.round.
     */
    private double round(double value){
    	return Functions.getInstance().round(value, 5);
    }
}
