package pl.belvafen.smartptg.model;

/**
 * Single guide model
 */

public class Guide
{
    public String text;
    /**
     * False until set, the Java default for boolean fields.
     */
    public boolean selected;
}
