/*
 * Exercises the measure page's private frame rules, calling them by name through Robolectric's
 * ReflectionHelpers on the MeasurementFragment of a started main screen. Frame decoding is tested
 * directly on FrameDecoder. The other tests load the characteristic or feed frames, then check
 * return values, the deviceMode field or the displayed text. State such as deviceMode and the
 * loaded tables lives in the fragment, so the calls within each test depend on their order.
 */
package pl.belvafen.smartptg;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.belvafen.smartptg.ble.FrameDecoder;
import pl.belvafen.smartptg.fragments2.MeasurementFragment;
import pl.belvafen.smartptg.models.Settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules that measuring rests on: frame decoding (libauth through FrameDecoder), and the
 * measure page's range switching, table lookup (dummy characteristic), bands and basic-mode rounding.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private MeasurementFragment page;

    @Before
    public void setUp() {
        // Written before MainScreen.start(), so the page created there sees sounds off.
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings2.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("soundsOn", false).commit();
        for (Fragment f : MainScreen.start().get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MeasurementFragment) page = (MeasurementFragment) f;
        }
    }

    /**
     * A frame with only the fields the rules read: the unit, the frequency (kept in sensorId) and
     * a value of 2.5. rawValue, level and percent stay at their defaults.
     */
    private static FrameDecoder.Reading reading(int unit, long frequency) {
        FrameDecoder.Reading r = new FrameDecoder.Reading();
        r.unit = unit;
        r.sensorId = frequency;
        r.value = 2.5f;
        return r;
    }

    /**
     * Pairs each argument with a parameter type. Boxed Integer, Long and Float map to int, long
     * and float so methods declared with primitive parameters are found; float[][] and any other
     * argument use their own class.
     */
    private Object call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            Class<?> type = a instanceof Integer ? int.class : a instanceof Long ? long.class
                    : a instanceof Float ? float.class : a instanceof float[][] ? float[][].class : a.getClass();
            params[i] = ClassParameter.from(type, a);
        }
        return ReflectionHelpers.callInstanceMethod(page, method, params);
    }

    /**
     * Passes 0L and 0 for the arguments these tests leave alone, plus the page's own Fe and Al
     * tables read from its fields.
     */
    private float lookup(int type, long frequency, long feOffset) {
        return (Float) call("lookupValue", type, frequency, feOffset, 0L,
                ReflectionHelpers.getField(page, "feTable"), ReflectionHelpers.getField(page, "alTable"), 0);
    }

    @Test
    public void decodesTheGaugeFrameAndRefusesOthers() {
        // The expected fields fix the frame layout: unit digit 1, sensor id 0x1234 as four hex
        // digits, and serial 0x01020A as the last six. The 2.5 V battery maps to level 6 and 90 %.
        FrameDecoder.Reading r = new FrameDecoder().parse("PTG119123401020A");
        assertEquals(0x1234, r.sensorId);
        assertEquals(1, r.unit);
        assertEquals(0x01020A, r.rawValue);
        assertEquals(2.5f, r.value, 0.001f);
        assertEquals(6, r.level);
        assertEquals(90, r.percent);
        // 2.6 V is the top band
        FrameDecoder.Reading full = new FrameDecoder().parse("PTG11A123401020A");
        assertEquals(7, full.level);
        assertEquals(100, full.percent);
        // Each of these must give null: a frame one character short, a wrong prefix, unit digit 4,
        // and a non-hex digit in the serial.
        assertNull(new FrameDecoder().parse("PTG119123401020"));
        assertNull(new FrameDecoder().parse("PTX119123401020A"));
        assertNull(new FrameDecoder().parse("PTG419123401020A"));
        assertNull(new FrameDecoder().parse("PTG11912340102ZA"));
    }

    @Test
    public void switchesTheRangeBeforeClassifying() {
        call("loadCharacteristics", 0L); // thresholds Fe 12500, Al 15000
        // A Fe-range frame while the page is in another range only switches deviceMode to 1, and
        // the frame is dropped (-1). The same frame again then classifies as 0.
        assertEquals(-1, call("classifyFrame", reading(1, 10300)));
        assertEquals(1, (int) ReflectionHelpers.getField(page, "deviceMode"));
        assertEquals(0, call("classifyFrame", reading(1, 10300)));
        // 12501 is just above the Fe threshold, so the page switches to range 2 and drops the
        // frame.
        assertEquals(-1, call("classifyFrame", reading(1, 12501)));
        assertEquals(2, (int) ReflectionHelpers.getField(page, "deviceMode"));
        assertEquals(1, call("classifyFrame", reading(2, 15000)));
        // 14999 is just below the Al threshold, so the page switches back to range 1 and drops the
        // frame.
        assertEquals(-1, call("classifyFrame", reading(3, 14999)));
        assertEquals(1, (int) ReflectionHelpers.getField(page, "deviceMode"));
    }

    @Test
    public void looksValuesUpInTheCharacteristic() {
        call("loadCharacteristics", 0L);
        // On the Fe line, 9999 is below the start (0), 10300 is 100 µm and 11901 is past the end
        // (-1). With feOffset 50, 10250 reads like 10300. The Al line runs the other way: 20001
        // gives 0 and 18099 gives -1.
        assertEquals(0f, lookup(0, 9999, 0), 0f);
        assertEquals(100f, lookup(0, 10300, 0), 0.01f);
        assertEquals(-1f, lookup(0, 11901, 0), 0f);
        assertEquals(100f, lookup(0, 10250, 50), 0.01f);
        assertEquals(0f, lookup(1, 20001, 0), 0f);
        assertEquals(100f, lookup(1, 19700, 0), 0.01f);
        assertEquals(-1f, lookup(1, 18099, 0), 0f);
    }

    private void assertBands(float[] values) {
        // Each value's index is the band it must land in, so each array lists one value per band,
        // from 0 up to 5.
        for (int band = 0; band < values.length; band++) {
            assertEquals("value " + values[band], band, call("classifyValue", values[band]));
        }
    }

    @Test
    public void classifiesIntoBandsPerPlaceAndSaplMode() {
        Settings2 settings = ReflectionHelpers.getField(page, "settings");
        settings.saplMode = 0;
        settings.measurementPlace = 0; // outside
        assertBands(new float[]{69.9f, 150, 300, 500, 700, 700.1f});
        // 70 itself is already band 1, so band 0 outside ends just below 70.
        assertEquals(1, call("classifyValue", 70f));
        settings.measurementPlace = 1; // inside
        assertBands(new float[]{49.9f, 90, 150, 200, 700, 700.1f});
        // SAPL mode 1 follows the reference point, in both places
        settings.saplMode = 1;
        // With saplMode 1 the bands follow referenceValue, here 200, and measurementPlace stops
        // mattering.
        ReflectionHelpers.setField(page, "referenceValue", 200f);
        assertBands(new float[]{159.9f, 220, 280, 390, 800, 800.1f});
        settings.measurementPlace = 0;
        assertBands(new float[]{159.9f, 220, 280, 390, 800, 800.1f});
        settings.saplMode = 2;
        // saplMode 2 has no bands, so any value classifies as -1.
        assertEquals(-1, call("classifyValue", 100f));
    }

    @Test
    public void basicModeRoundsToTens() {
        call("handleFrame", reading(1, 10300)); // loads the characteristic, switches to the Fe range
        ReflectionHelpers.setField(page, "roundToTen", true);
        // 10200 is 66.67 µm on the Fe line; with roundToTen it is shown as 70.
        call("handleFrame", reading(1, 10200)); // 66.67 µm
        assertEquals("70\u03bcm", ((TextView) page.getView().findViewById(R.id.textViewValue)).getText().toString());
    }
}
