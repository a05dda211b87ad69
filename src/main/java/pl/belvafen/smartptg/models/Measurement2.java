/*
 * Plain holder for one measurement; DatabaseHelper copies each field to and from a column of the
 * data table.
 */
package pl.belvafen.smartptg.models;

/**
 * Model przechowujący informacje nt. pomiaru
 */
public class Measurement2 {
    public String date;
    public long timestamp;
    public int materialType;
    public String typeName;
    public float value;
    public int valueInterpretation;
    public int reportId;
}
