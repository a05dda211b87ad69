/*
 * Owns the SQLite file with two tables, data for measurements and report for named groups of them,
 * and maps rows to Report and Measurement2 objects. Every measurement points at a report through
 * reportId, and report 1 is a default created both on a fresh install and when upgrading a
 * version-1 file, which had no reports. saveMeasurement keeps that report's timestamp at its
 * latest measurement, so the newest-first report queries order it by activity. Schema creation and
 * upgrade read the default report name through the context, so they have to run before close
 * clears it.
 */
package pl.belvafen.smartptg.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pl.belvafen.smartptg.R;

/**
 * Wrapper dla bazy SQLite
 * Obsługuje:
 * - wykonywanie zapytań
 * - aktualizacje struktury danych
 * Przechowuje - tabela data:
 * - datę pomiaru sformatowaną
 * - binarną datę (milisekundy)
 * - typ materiału
 * - nazwa typu
 * - wartość pomiaru
 * - interpretację wartości pomiaru
 * - id odpowiadającego raportu
 * Tabela report:
 * - id autoinkrementujące
 * - timestamp
 * - nazwa
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only to read the default report's name in onCreate and onUpgrade, which
     * SQLiteOpenHelper runs when the database is first opened.
     */
    private Context context;

    public DatabaseHelper(Context context) {
        // zadeklarowanie wersji bazy danych
        super(context, "data.sqlite", null, 2);
        this.context = context;
    }

    @Override
    public synchronized void close() {
        super.close();
        // Drops the context reference once the database is closed.
        context = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tworzenie tabeli z danymi pomiarów
        db.execSQL("CREATE TABLE 'data' ('date' text, 'timestamp' integer PRIMARY KEY, 'materialType' integer, 'typeName' text, 'value' real, 'valueInterpretation' integer, 'reportId' integer);");
        // tworzenie tabeli z raportami
        db.execSQL("CREATE TABLE 'report' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'timestamp' integer);");
        // A fresh database needs no updateReportIds because data is empty; only the default report
        // row is added, with id 1 forced so measurements can refer to it.
        Report defaultR = new Report();
        defaultR.name = context.getString(R.string.general);
        defaultR.id = 1;
        insertDefaultReport(db, defaultR);
    }

    @Override
    /*
        Baza danych w wersji 1 nie zawierała tabeli raportów
        Aktualizacja
        + Dodanie nowych tabel
        + Aktualizacja istniejących rekordów
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version-1 files enter here. ALTER TABLE appends reportId as the last column, so the
        // column order matches the one onCreate makes and the index reads in getMeasurements work
        // on both paths.
        if (oldVersion < 2) {
            // dodanie tabel raportow
            db.execSQL("CREATE TABLE 'report' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'timestamp' integer);");
            // aktualizacja starych referencji w danych
            db.execSQL("ALTER TABLE 'data' ADD 'reportId' integer;");
            // wprowadzenie domyślnego raportu
            Report defaultR = new Report();
            defaultR.name = context.getString(R.string.general);
            defaultR.id = 1;
            insertDefaultReport(db, defaultR);
            // Runs after the default report exists, so every older measurement is attached to
            // report 1.
            updateReportIds(db);
        }
    }

    // przypisanie wszystkich rekordów do domyślnego raportu
    private void updateReportIds(SQLiteDatabase db) {
        db.execSQL("UPDATE data SET reportId = 1");
    }

    // wprowadzenie domyślnego raportu
    private void insertDefaultReport(SQLiteDatabase database, Report defaultReport) {
        ContentValues values = new ContentValues();
        values.put("id", defaultReport.id);
        values.put("name", defaultReport.name);
        // The creation time is the report's sort key until saveMeasurement moves it.
        values.put("timestamp", System.currentTimeMillis());
        database.insert("report", null, values);
    }

    // dodanie nowego raportu do bazy
    public void insertReport(Report report) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", report.name);
        cv.put("timestamp", System.currentTimeMillis());
        // id is left out so AUTOINCREMENT assigns the next one.
        db.insert("report", null, cv);
    }

    // dodanie raportu z zadanym id
    public void insertReportWithId(Report report) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", report.id);
        cv.put("name", report.name);
        cv.put("timestamp", System.currentTimeMillis());
        // If the id is already taken, insert fails on the primary key and returns -1, leaving the
        // existing report unchanged.
        db.insert("report", null, cv);
    }

    // pobranie najnowszego raportu
    public Report getLatestReport() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, timestamp, name FROM report ORDER BY timestamp DESC LIMIT 1", null);
        // With LIMIT 1 the loop runs at most once; on an empty table moveToFirst leaves the cursor
        // after the end and null is returned.
        cursor.moveToFirst();
        Report r = null;
        while (!cursor.isAfterLast()) {
            r = new Report();
            r.id = cursor.getInt(0);
            r.timestamp = cursor.getLong(1);
            r.name = cursor.getString(2);
            cursor.moveToNext();
        }
        cursor.close();
        return r;
    }

    // pobranie kompletnej listy raportów
    public ArrayList<Report> getAllReports() {
        ArrayList<Report> reports = new ArrayList<>();
        // Newest first by timestamp; an empty table gives an empty list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, timestamp, name FROM report ORDER BY timestamp DESC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Report r = new Report();
            r.id = cursor.getInt(0);
            r.timestamp = cursor.getLong(1);
            r.name = cursor.getString(2);
            reports.add(r);
            cursor.moveToNext();
        }
        cursor.close();
        return reports;
    }

    // usunięcie raportu i wszystkich przypisanych do niego rekordów
    public void deleteReport(int reportId) {
        SQLiteDatabase db = getWritableDatabase();
        // The two deletes are separate statements, so the report's measurements are removed even
        // if no report row matched.
        db.delete("report", "id = ?", new String[]{String.valueOf(reportId)});
        db.delete("data", "reportId = ?", new String[]{String.valueOf(reportId)});
    }

    // zapisanie (lub zastąpienie) pomiaru
    public void saveMeasurement(Measurement2 measurement) {
        // timestamp is the primary key of data, so the replace below overwrites a row with the
        // same timestamp instead of adding a second one.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("reportId", measurement.reportId);
        contentValues.put("date", measurement.date);
        contentValues.put("timestamp", measurement.timestamp);
        contentValues.put("materialType", measurement.materialType);
        contentValues.put("typeName", measurement.typeName);
        contentValues.put("value", measurement.value);
        contentValues.put("valueInterpretation", measurement.valueInterpretation);
        // aktualizacja timestampa domyślnego raportu
        if (measurement.reportId == 1) {
            // Moves report 1's timestamp to this measurement's, so that report sorts as recent as
            // its last measurement; saving at 5000 puts report 1 before a report created at 4000.
            // Other reports keep their creation time.
            db.execSQL("UPDATE report SET timestamp = " + measurement.timestamp + " WHERE id = 1");
        }
        // pełna aktualizacja / dodawanie
        db.replace("data", null, contentValues);
    }

    // pobranie pomiarów dla zadanego raportu
    public ArrayList<Measurement2> getMeasurements(int reportId) {
        ArrayList<Measurement2> measurementData = new ArrayList<Measurement2>();
        // Column indexes below follow the table order: date, timestamp, materialType, typeName,
        // value, valueInterpretation, reportId.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM data WHERE reportId = ? ORDER BY timestamp DESC", new String[]{String.valueOf(reportId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Measurement2 m = new Measurement2();
            m.date = cursor.getString(0);
            m.timestamp = cursor.getLong(1);
            // Any nonzero stored type is read as 1, for example 2 becomes 1, so callers only see 0
            // or 1.
            m.materialType = (cursor.getInt(2) == 0) ? 0 : 1;
            m.typeName = cursor.getString(3);
            m.value = cursor.getFloat(4);
            // reportId is not read back, so each returned object keeps its default 0.
            m.valueInterpretation = cursor.getInt(5);
            measurementData.add(m);
            cursor.moveToNext();
        }
        cursor.close();
        return measurementData;
    }
}
