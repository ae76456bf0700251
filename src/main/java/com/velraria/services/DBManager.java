/*
 * Wraps one writable SQLite connection for the humiture_rec table; it is opened through DBHelper
 * at construction and held until close(). Inserts run in transactions, while update and delete run
 * directly. Reads run raw SQL, bind the String[] arguments by position, and turn each row into a
 * Humiture built from tem, hum, uid, subid and in_time. The time-range methods expect their arrays
 * in placeholder order, usually uid, then the start and end in_time. Methods that return a Cursor
 * leave closing it to the caller.
 */
package com.velraria.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velraria.util.Logger;
import com.velraria.bean.Humiture;
import com.velraria.bean.TeRhNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBManager {
    private String TAG = DBManager.class.getSimpleName();
    private DBHelper helper;
    private SQLiteDatabase database;

    private Object lock;

    public DBManager(Context context) {
        helper = new DBHelper(context);
        // getWritableDatabase creates or opens the file, and DBHelper.onOpen makes sure the table
        // exists before any call here.
        database = helper.getWritableDatabase();
    }

    //insert hum+tem
    public void insertHumiture(Humiture humiture) {
        database.beginTransaction();
        try {
            // The leading null lets AUTOINCREMENT assign _id, and the five values fill uid, subid,
            // tem, hum and in_time by position.
            database.execSQL("INSERT INTO " + "humiture_rec" +
                            " VALUES(null, ?, ?, ?, ?, ?)",
                    new Object[]{humiture.getUid(), humiture.getSubid(), humiture.getTem(), humiture.getHum(), humiture.getIn_time()});
            // Reached only if execSQL did not throw; endTransaction in finally then commits, and
            // otherwise it rolls the insert back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void  insertNode(TeRhNode node){
        database.beginTransaction();
        try {
            // The mapping is by position: dataFlag goes to uid, id to subid, te to tem, rh to hum,
            // and lastSaveTime is turned into a string for in_time.
            database.execSQL("INSERT INTO " + "humiture_rec" +
                            " VALUES(null, ?, ?, ?, ?, ?)",
                    new Object[]{node.dataFlag, node.id, node.te,node.rh,node.lastSaveTime+""});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    //insert list<hum+tem>
    public void insertHumitures(List<Humiture> humitures) {
        // One transaction covers the whole list, so an exception on any row leaves none of them
        // stored.
        database.beginTransaction();
        try {
            for (Humiture humiture : humitures) {
                database.execSQL("INSERT INTO " + "humiture_rec" +
                                " VALUES(null, ?, ?, ?, ?, ?)",
                        new Object[]{humiture.getUid(), humiture.getSubid(), humiture.getTem(), humiture.getHum(),humiture.getIn_time()});
            }
            database.setTransactionSuccessful();
        }  catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.error(TAG, "outofmemory.. add(List<Humiture> recs)");
            // Rethrown after logging so the caller still sees the error; the finally block rolls
            // the transaction back as it propagates.
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    //update hum+tem by tem and hum
    public void updateHumiture(Humiture humiture) {
        ContentValues cv = new ContentValues();
        cv.put("tem", humiture.getTem());
        cv.put("hum", humiture.getHum());
        cv.put("in_time", humiture.getIn_time());
        cv.put("uid", humiture.getUid());
        cv.put("subid", humiture.getSubid());
        // The WHERE clause matches the new tem and hum values themselves. For tem "25.1" and hum
        // "60", every row already holding that exact pair gets its uid, subid and in_time
        // overwritten.
        database.update("humiture_rec", cv, "tem = ? and hum= ?", new String[]{humiture.getTem(), humiture.getHum()});
    }

    //delete hum+tem with tem at or above the given one
    public void deleteHumiture(Humiture humiture) {
        database.delete("humiture_rec", "tem >= ?", new String[]{humiture.getTem()});
    }

    public void clearAll(){
        // A null WHERE clause deletes every row but keeps the table; AUTOINCREMENT continues from
        // the highest _id already used.
        database.delete("humiture_rec",null,null);
    }

    //return count
    public Long getCount() {
        Cursor c = database.rawQuery("SELECT COUNT(*) AS cnt FROM " + "humiture_rec", null);
        // COUNT(*) returns exactly one row, so moving to the last row lands on it; an empty table
        // gives 0.
        c.moveToLast();
        Long count = c.getLong(c.getColumnIndex("cnt"));
        c.close();
        return count;
    }

    // query list by page
    public List<Humiture> queryPage(int pageIndex, int pageSize) {
        List<Humiture> list = new ArrayList<Humiture>();
        // pageIndex goes straight into OFFSET as a row count, not a page number, so pageIndex 20
        // with pageSize 10 returns the 21st to 30th rows by _id.
        Cursor c = database.rawQuery("SELECT * FROM humiture_rec ORDER BY _id ASC limit " + pageSize + " offset " + pageIndex, null);

        while (c.moveToNext()) {
            // The Humiture constructor takes tem, hum, uid, subid and in_time in that order, which
            // differs from the column order used by the inserts.
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();
        return list;
    }

    // query list by desc page
    public List<Humiture> queryPageDesc(int pageIndex, int pageSize) {
        List<Humiture> list = new ArrayList<Humiture>();
        // Uses the same offset rule but counts from the newest _id, so pageIndex 0 with pageSize 5
        // returns the five most recently inserted rows.
        Cursor c = database.rawQuery("SELECT * FROM humiture_rec ORDER BY _id DESC limit " + pageSize + " offset " + pageIndex, null);

        while (c.moveToNext()) {
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();
        return list;
    }

    //query list above tem
    public List<Humiture> queryAfterTem(String[] tems) {
        List<Humiture> list = new ArrayList<Humiture>();
        // tems must hold exactly one value, for the single placeholder.
        Cursor c = database.rawQuery("SELECT * FROM humiture_rec where tem > ?", tems);

        while (c.moveToNext()) {
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();
        return list;
    }
    //query list above hum
    public List<Humiture> queryAfterHum(String[] hums) {
        List<Humiture> list = new ArrayList<Humiture>();
        Cursor c = database.rawQuery("SELECT * FROM humiture_rec where hum > ?", hums);

        while (c.moveToNext()) {
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();

        return list;
    }
    //query list by time
    public List<Humiture> queryBetweenTime(String[] times) {

        List<Humiture> list = new ArrayList<Humiture>();
        Cursor c = null;
        try{
            // times must be {uid, start, end}; BETWEEN includes both ends, and rows come back in
            // ascending in_time order.
            c = database.rawQuery("SELECT * FROM humiture_rec where uid= ? and in_time between ? and ? order by in_time asc", times);
            while (c.moveToNext()) {
                list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
            }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            Logger.error(TAG, "outofmemory selectBetweenTime");
            throw e;
        }finally {
            c.close();
        }
        return list;
    }

    // query by subids list
    public List<Humiture> queryBySubids( List<String> subids ,String[] times ) {

        List<Humiture> list = new ArrayList<>();

        // An empty subids list returns an empty list without running a query.
        if (subids.size() > 0) {

            List<String> sSb = new ArrayList<>();
            List<String> args = new ArrayList<>();

            for ( String subid : subids) {
                sSb.add("subid = ?");
                args.add(subid);
            }

            String sb = "";
            if ( sSb.size() > 1 ) {
                StringBuilder temp = new StringBuilder();
                for ( int i = 0; i < sSb.size() - 1 ; ++ i ) {
                    temp.append(sSb.get(i)).append(" or ");
                }
                // For subids {a, b, c} this gives "( subid = ? or subid = ? or subid = ? )"; the
                // parentheses keep the OR group from mixing with the ANDs that follow.
                sb = "( "+temp.append(sSb.get(sSb.size()-1)).toString() + " )";
            } else {
                sb = sSb.get(0);
            }

            // subid arguments come first, followed by uid and the time range
            if (times != null) {
                // times must supply uid, start and end to fill the three placeholders after the
                // subid ones, so {a, b} with {u, t1, t2} binds a, b, u, t1, t2.
                args.addAll(Arrays.asList(times));
            }

            String sql = "SELECT * FROM humiture_rec where " + sb + " and uid= ? and in_time between ? and ? order by in_time asc";
            Cursor c = null;
            try{
                c = database.rawQuery( sql, args.toArray(new String[0]));
                while (c.moveToNext()) {
                    list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
                }
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                Logger.error(TAG, "outofmemory selectBetweenTime");
                throw e;
            }finally {
                c.close();
            }
        }

        return list;
    }

    // query count by time
    public Long countBetweenTime(String[] times) {
        // Takes the same {uid, start, end} array and filter as queryBetweenTime but returns only
        // the number of matching rows.
        Cursor c = database.rawQuery("SELECT COUNT(*) AS cnt FROM " + "humiture_rec where uid= ? and in_time between ? and ?", times);
        c.moveToLast();
        Long count = c.getLong(c.getColumnIndex("cnt"));
        c.close();
        return count;
    }
    // delete by subid and time, return the count of matching rows
    public Long deleteBetweenTime(String[] times) {
        // times must be {uid, subid, start, end}. The count is taken before deleting with the
        // identical filter, so it equals the rows removed if nothing writes between the two
        // statements.
        Cursor c = database.rawQuery("SELECT COUNT(*) AS cnt FROM " + "humiture_rec where uid= ? and subid = ? and in_time between ? and ?", times);
        c.moveToLast();
        Long count = c.getLong(c.getColumnIndex("cnt"));
        c.close();

        database.delete("humiture_rec", "uid= ? and subid = ? and in_time between ? and ?", times);
        return count;
    }

    // query subids by time
    public List<String> querySubids(String[] times) {
        List<String> list = new ArrayList<String>();
        // GROUP BY subid yields one row per distinct subid in the range; the _id returned comes
        // from one row of each group.
        Cursor c = database.rawQuery("SELECT _id,subid FROM humiture_rec where uid=? and in_time between ? and ? group by subid", times);

        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("subid")));
        }
        c.close();

        return list;
    }

    // query subids by time, return cursor
    public Cursor querySubidCursor(String[] times) {
        // The cursor is returned open and positioned before the first row, and the caller must
        // close it.
        return database.rawQuery("SELECT _id,subid FROM humiture_rec where uid=? and in_time between ? and ? group by subid", times);
    }

    // query subids with their time by time, return cursor
    public Cursor querySubidTimeCursor(String[] times) {
        // Like _id, in_time here comes from one row of each subid group, not necessarily the
        // earliest or the latest.
        return database.rawQuery("SELECT _id,subid,in_time FROM humiture_rec where uid=? and in_time between ? and ? group by subid", times);
    }

    // query list after time, for get new rec
    public List<Humiture> queryAfterTime(String[] times) {

        List<Humiture> list = new ArrayList<Humiture>();
        // times holds one value, and results follow insertion order by _id rather than by in_time.
        Cursor c = database.rawQuery("SELECT * FROM humiture_rec where in_time > ? order by _id asc", times);

        while (c.moveToNext()) {
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();

        return list;
    }

    // query all
    public List<Humiture> queryAll() {
        List<Humiture> list = new ArrayList<Humiture>();
        // Reuses queryAllCursor and closes it after copying every row, so the whole table is held
        // in memory at once.
        Cursor c = queryAllCursor();
        while (c.moveToNext()) {
            list.add(new Humiture(c.getString(c.getColumnIndex("tem")), c.getString(c.getColumnIndex("hum")),c.getString(c.getColumnIndex("uid")),c.getString(c.getColumnIndex("subid")), c.getInt(c.getColumnIndex("in_time"))));
        }
        c.close();
        return list;
    }
    //query all Cursor for list cursor
    public Cursor queryAllCursor() {
        // There is no ORDER BY, so rows come in whatever order SQLite returns them.
        return database.rawQuery("SELECT * FROM humiture_rec", null);
    }

    // drop table
    public void dropTable() {
        // Later queries fail until the table is recreated, which DBHelper does on the next
        // database open.
        database.execSQL("DROP TABLE IF EXISTS " + "humiture_rec");
    }
    //close database
    public void close() {
        // Closes the shared connection; later calls on this instance fail, so a new DBManager is
        // needed afterwards.
        database.close();
    }
}
