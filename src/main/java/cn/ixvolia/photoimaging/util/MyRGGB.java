/*
 * Maps a slider or temperature value to a camera2 RggbChannelVector of white-balance gains, in
 * four separate ways: two linear formulas, a fitted curve from kelvin to an RGB colour, and a
 * lookup table. getColor instead maps a 0 to 100 value onto an entry of colorspacetransform. Both
 * green channels always get the same gain, which is 1 in the linear mappings.
 */
package cn.ixvolia.photoimaging.util;

import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyRGGB {

    public static RggbChannelVector getRggbCannelVector(int temperature) {
        // Red rises and blue falls by the same step: a temperature of 50 gives param 0.95, so red
        // 1.95 and blue 1.95.
        float param = 0.019f * temperature;
        return new RggbChannelVector(1 + param, 1, 1, (float) (2.9 - param));
    }

    //m_red = 0.635 + 0.0208333 * m_Color;
    //m_blue = 3.7420394 - 0.0287829 * m_Color;
    public static RggbChannelVector getRGGB(int progress) {
        // progress 0 gives red 0.635 and blue 3.742; progress 100 gives red 2.718 and blue 0.864.
        return new RggbChannelVector(0.0208333f * progress + 0.635f, 1, 1, progress * -0.0287829f + 3.7420394f);
    }

    public static int[] colorspacetransform = {1, 2, 3, 4, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19,
            20, 21, 22, 23, 24};

    public static int getColor(int AWBex) {
        // Scales 0 to 100 onto the 19 entries: AWBex 50 gives 50*19/101 = 9, which is the value
        // 14, and 100 gives index 18, the last.
        return colorspacetransform[AWBex * colorspacetransform.length / 101];
    }

    /**
     * One row of the lookup table in colorTemperature1, with each channel already in the 0 to 1
     * range.
     */
    private static class RGB {
        public float red;
        public float green;
        public float blue;

        public RGB(float r, float g, float b) {
            this.red = r;
            this.green = g;
            this.blue = b;
        }
    }

    public static RggbChannelVector colorTemperature(int temperature) {
        float red;
        float green;
        float blue;
        // Integer division works in hundreds of kelvin, so 6550 becomes 65; the thresholds 66 and
        // 19 below are in those units.
        temperature /= 100;
        // Calculate red
        if (temperature <= 66)
            red = 255;
        else {
            double tmp_calc = temperature - 60;
            tmp_calc = 329.698727446 * Math.pow(tmp_calc, -0.1332047592);
            red = (float) tmp_calc;
            if (red < 0) red = 0;
            if (red > 255) red = 255;
        }

        // Calculate green
        if (temperature <= 66) {
            double tmp_calc = temperature;
            tmp_calc = 99.4708025861 * Math.log(tmp_calc) - 161.1195681661;
            green = (float) tmp_calc;
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        } else {
            double tmp_calc = temperature - 60;
            tmp_calc = 288.1221695283 * Math.pow(tmp_calc, -0.0755148492);
            green = (float) tmp_calc;
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        }
        // calculate blue
        if (temperature >= 66)
            blue = 255;
        else if (temperature <= 19)
            blue = 0;
        else {
            double tmp_calc = temperature - 10;
            tmp_calc = 138.5177312231 * Math.log(tmp_calc) - 305.0447927307;
            blue = (float) tmp_calc;
            if (blue < 0) blue = 0;
            if (blue > 255) blue = 255;
        }
        Log.e("RGB", "red=" + red + ", green=" + green + ", blue=" + blue);
        // After scaling to 0..1, red and blue are doubled relative to green: 6500 gives red 255,
        // green about 254.1 and blue about 250.0, so the gains are about 2.0, 1.0, 1.0 and 1.96.
        return new RggbChannelVector(red / 255f * 2, green / 255f, green / 255f, blue / 255f * 2);
    }

    public static RggbChannelVector colorTemperature1(int temperature) {
        // The table is rebuilt on every call as an anonymous ArrayList subclass filled in its
        // initializer.
        List<RGB> rgbList = new ArrayList<RGB>() {{
            add(new RGB(1, 0.1515f, 0));
            add(new RGB(1, 0.2647f, 0.0033f));
            add(new RGB(1, 0.3577f, 0.0640f));
            add(new RGB(1, 0.4870f, 0.1411f));
            add(new RGB(1, 0.5809f, 0.2433f));
            add(new RGB(1, 0.6354f, 0.3684f));
            add(new RGB(1, 0.7111f, 0.4919f));
            add(new RGB(1, 0.7992f, 0.6045f));
            add(new RGB(1, 0.8541f, 0.7277f));
            add(new RGB(1, 0.8541f, 0.7277f));
            add(new RGB(1, 0.9445f, 0.9853f));
            add(new RGB(0.9102f, 0.9f, 1));
            add(new RGB(0.8289f, 0.8527f, 1));
        }};
        //redGain, greenEvenGain, greenOddGain, blueGain
        RGB rgb = rgbList.get((temperature * rgbList.size()) / 101);
        return new RggbChannelVector(rgb.red, rgb.green, rgb.green, rgb.blue);
    }
}
