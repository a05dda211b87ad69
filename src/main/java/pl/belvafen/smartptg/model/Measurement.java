/*
 * A plain data holder for one measurement row, with two material constants and a lint annotation
 * restricting materialType to them; valueInterpretation is restricted by Config's interpretation
 * annotation.
 */
package pl.belvafen.smartptg.model;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pl.belvafen.smartptg.Config;

/**
 * Single measurement model
 */

public class Measurement
{
    public static final int MATERIAL_FE=0;
    public static final int MATERIAL_AL=1;

    @IntDef({MATERIAL_AL, MATERIAL_FE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MaterialType
    {
    }

    public long timestamp;
    public String date;
    public float value;
    public @MaterialType int materialType;
    public String materialTypeName;
    public @Config.SaplType int valueInterpretation;
}
