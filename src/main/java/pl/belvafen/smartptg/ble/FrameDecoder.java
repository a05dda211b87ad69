/*
 * Turns a text frame into a sensor Reading. The native decode call yields an int array, and parse
 * builds an id, a unit digit, a 24-bit raw value and a tenths value from it. parse then maps the
 * tenths value to a 0–7 level and a percent step. Every parse writes into one static Reading
 * shared by all instances and returns that same object, so a later parse overwrites what an
 * earlier caller still holds.
 */
package pl.belvafen.smartptg.ble;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameDecoder {
    static {
        // Loads the native library behind decode; if it cannot be found, initialising the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("auth");
    }

    private static Reading reading = new Reading();

    public static class Reading implements Parcelable {
        /**
         * Reads the fields in exactly the order writeToParcel writes them (long, int, long, int,
         * int, float); changing one side alone misaligns every later field.
         */
        protected Reading(Parcel in) {
            sensorId = in.readLong();
            unit = in.readInt();
            rawValue = in.readLong();
            level = in.readInt();
            percent = in.readInt();
            value = in.readFloat();
        }

        public static final Creator<Reading> CREATOR = new Creator<Reading>() {
            @Override
            public Reading createFromParcel(Parcel in) {
                return new Reading(in);
            }

            @Override
            public Reading[] newArray(int size) {
                return new Reading[size];
            }
        };

        public long sensorId;
        public int unit;
        public long rawValue;
        public int level;
        public int percent;
        public float value;

        public Reading() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(sensorId);
            dest.writeInt(unit);
            dest.writeLong(rawValue);
            dest.writeInt(level);
            dest.writeInt(percent);
            dest.writeFloat(value);
        }
    }

    /**
     * A null result makes parse return null; a non-null result must hold at least six entries,
     * because parse reads indexes 0 to 5.
     */
    public native int[] decode(String data);

    /**
     * Bands of one tenth from 2.6 down, except that 2.0 to 2.2 all give level 2 and anything below
     * 1.9 gives 0; for example 2.1 gives 2.
     */
    private int toLevel(float voltage) {
        voltage = 10 * voltage / 10;
        if (voltage >= 2.6F) return 7;
        if (voltage >= 2.5F && voltage < 2.6F) return 6;
        if (voltage >= 2.4F && voltage < 2.5F) return 5;
        if (voltage >= 2.3F && voltage < 2.4F) return 4;
        if (voltage >= 2.2F && voltage < 2.3F) return 3;
        if (voltage >= 2.0F && voltage < 2.2F) return 2;
        if (voltage >= 1.9F && voltage < 2.0F) return 1;
        return 0;
    }

    /**
     * Uses the same bands as toLevel, mapped to 100, 90, 80, 60, 50, 30, 20 and 0; for example 2.1
     * gives 30.
     */
    private int toPercent(float voltage) {
        voltage = 10 * voltage / 10;
        if (voltage >= 2.6F) return 100;
        if (voltage >= 2.5F && voltage < 2.6F) return 90;
        if (voltage >= 2.4F && voltage < 2.5F) return 80;
        if (voltage >= 2.3F && voltage < 2.4F) return 60;
        if (voltage >= 2.2F && voltage < 2.3F) return 50;
        if (voltage >= 2.0F && voltage < 2.2F) return 30;
        if (voltage >= 1.9F && voltage < 2.0F) return 20;
        return 0;
    }

    public Reading parse(String data) {
        int[] decoded = decode(data);
        if (decoded == null) return null;

        // Big-endian pair, for example decoded[1]=0x12 and decoded[2]=0x34 give 0x1234 = 4660.
        reading.sensorId = (decoded[1] << 8) + decoded[2];
        // Takes the fourth character of the input text as a digit (48 is the code of '0'), so a
        // '3' there gives 3; text shorter than four characters throws.
        reading.unit = data.charAt(3) - 48;
        // Big-endian over decoded[3..5], computed in int and then widened; 0x01, 0x02, 0x03 give
        // 0x010203 = 66051.
        reading.rawValue = (decoded[3] << 16) + (decoded[4] << 8) + decoded[5];
        // Tenths, for example decoded[0]=25 gives 2.5, which is level 6 and 90 percent.
        reading.value = (decoded[0]) / 10.0f;
        reading.level = toLevel(reading.value);
        reading.percent = toPercent(reading.value);
        return reading;
    }
}
