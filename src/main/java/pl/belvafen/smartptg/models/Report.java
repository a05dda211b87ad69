package pl.belvafen.smartptg.models;

/**
 * Model przechowujący informacje nt. raportu (pomiary) zapisanych w bazie danych
 */
public class Report {

    public int id;
    public String name;
    public long timestamp;

    @Override
    public String toString() {
        // Views that render items through toString, such as ArrayAdapter, show the report name.
        return name;
    }
}
