package pl.belvafen.smartptg.models;

/**
 * Model przechowujący informacje nt. elementu zaznaczonego
 * w liście (np.: lista kontrolna)
 */
public class CheckItem implements java.io.Serializable {
    public String text;
    /**
     * A checked state; new guide items always start false.
     */
    public boolean selected;
}
