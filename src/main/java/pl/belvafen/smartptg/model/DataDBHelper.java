/*
 * Stores measurements in one SQLite table keyed by timestamp and reads them back newest first.
 * SQLiteOpenHelper runs onCreate to build the table on first open; addMeasurement inserts or
 * overwrites a row, getData maps each row by column position into a Measurement, and deleteAllData
 * empties the table.
 */
package pl.belvafen.smartptg.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database Handler
 */

public class DataDBHelper extends SQLiteOpenHelper
{
    /**
     * Released in close.
     */
    private Context context;

    public static final String DATABASE_NAME = "data.sqlite";
    public static final int DATABASE_VERSION = 1;

    /**
     * getData reads columns by index 0 to 5, so this column order must not change; timestamp as
     * primary key allows one row per timestamp.
     */
    public static final String SQL_CREATE_ENTRIES_DATA =
            "CREATE TABLE 'data' (" +
                    "'date' text, " +
                    "'timestamp' integer, " +
                    "'materialType' integer, " +
                    "'typeName' text, " +
                    "'value' real, " +
                    "'valueInterpretation' integer, " +
                    "PRIMARY KEY (timestamp)" +
                    ");";

    public DataDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    /**
     * Drops the context reference after the database is closed.
     */
    @Override
    public synchronized void close()
    {
        super.close();
        context=null;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_ENTRIES_DATA);
    }

    /**
     * It runs only if DATABASE_VERSION is raised above 1, and it leaves the schema untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void addMeasurement(Measurement measurement)
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put("date",measurement.date);
        cv.put("timestamp",measurement.timestamp);
        cv.put("materialType",measurement.materialType);
        cv.put("typeName",measurement.materialTypeName);
        cv.put("value",measurement.value);
        cv.put("valueInterpretation",measurement.valueInterpretation);
        // replace acts as INSERT OR REPLACE, so a second measurement with the same timestamp
        // overwrites the first.
        sqLiteDatabase.replace("data",null,cv);
    }

    public ArrayList<Measurement> getData()
    {
        ArrayList<Measurement> result= new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // SELECT * returns columns in declaration order, which the index reads below depend on.
        Cursor cursor=sqLiteDatabase.rawQuery("SELECT * FROM data ORDER BY timestamp DESC", null);
        // On an empty table, isAfterLast is true at once, so the loop is skipped and an empty list
        // is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            Measurement measurement= new Measurement();
            measurement.date=cursor.getString(0);
            measurement.timestamp=cursor.getLong(1);
            // Only 0 maps to MATERIAL_FE; any other stored value, such as 1 or 5, becomes
            // MATERIAL_AL.
            measurement.materialType=cursor.getInt(2)==0 ? Measurement.MATERIAL_FE : Measurement.MATERIAL_AL;
            measurement.materialTypeName=cursor.getString(3);
            measurement.value=cursor.getFloat(4);
            measurement.valueInterpretation=cursor.getInt(5);
            result.add(measurement);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void deleteAllData()
    {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // A null where clause deletes every row while keeping the table.
        sqLiteDatabase.delete("data",null,null);
    }
}
