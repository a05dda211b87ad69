/*
 * Holds app-wide constants: the two device names, two search timeouts, a settings key, permission
 * request codes, and three interpretation modes with an annotation that limits ints to those
 * modes.
 */
package pl.belvafen.smartptg;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class with configuration variables
 */

public class Config
{
    public static final String DEVICE_NAME = "BELVAFEN";
    public static final String DEVICE_NAME2 = "SmartPTG";
    public static final long BLE_SEARCHING_TIMEOUT = 60000;
    public static final long DEVICE_SEARCHING_TIMEOUT = 20000;

    // settings
    public static final String SETTINGS_GUIDES = "guides";

    // permissions
    public final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Each request code is distinct so a permission result can be matched to the request that
     * asked for it.
     */
    public final static int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 2;
    public final static int PERMISSIONS_REQUEST_CAMERA = 3;

    // sapl types
    public static final int GENERAL_INTERPRETATION = 0;
    public static final int ACCURATE_INTERPRETATION = 1;
    public static final int DISABLED_INTERPRETATION = 2;

    /**
     * Lint checks this at source level only, since retention is SOURCE, flagging any int outside
     * the three constants.
     */
    @IntDef({GENERAL_INTERPRETATION, ACCURATE_INTERPRETATION, DISABLED_INTERPRETATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SaplType
    {
    }
}
