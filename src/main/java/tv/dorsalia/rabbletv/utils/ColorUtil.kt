/*
 * Derives lighter, darker or scaled variants of ARGB colour ints. darken and lighten go from
 * Android's HSV through HSL, shift lightness, then convert back. manipulateColor scales the RGB
 * channels directly.
 */
package tv.dorsalia.rabbletv.utils

import android.graphics.Color

object ColorUtil {

    /**
     * Helper method to convert h, s, v values to h, s, l values
     */
    private fun hsvToHsl(hsvValues: FloatArray): FloatArray {
        val inputH = hsvValues[0]
        val inputS = hsvValues[1]
        val inputV = hsvValues[2]
        // lightness here is twice the HSL lightness and is halved on return. Pure red, HSV (0, 1,
        // 1), gives 1, saturation 1 and L 0.5.
        val lightness = inputV * (2 - inputS)
        val saturation = inputV * inputS / (if (lightness < 1) lightness else 2 - lightness)
        return floatArrayOf(
            inputH,
            if (saturation > 1) 1f else saturation,
            lightness / 2
        )
    }

    private fun hslToHsv(hslValues: FloatArray): FloatArray {
        val inputH = hslValues[0]
        val inputS = hslValues[1]
        val inputL = hslValues[2]
        // chroma is S times the smaller of L and 1 - L. For L 0.3 and S 1, chroma is 0.3, V 0.6
        // and S 1.
        val chroma = inputS * (if (inputL < 0.5f) inputL else 1 - inputL)
        val v = inputL + chroma
        return floatArrayOf(inputH, 2 * chroma / v, v)
    }

    /**
     * amount is in percentage points of HSL lightness. Darkening red by 20 moves L from 0.5 to
     * 0.3, giving HSV (0, 1, 0.6). Color.HSVToColor returns an opaque colour, so any alpha in base
     * is dropped.
     */
    fun darken(base: Int, amount: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(base, hsv)
        //convert to HSL
        val hsl = hsvToHsl(hsv)
        //lower lightness by amount percent
        hsl[2] = hsl[2] - amount / 100f
        if (hsl[2] < 0) hsl[2] = 0f
        //convert back to HSV
        val hsv2 = hslToHsv(hsl)
        return Color.HSVToColor(hsv2)
    }

    fun lighten(base: Int, amount: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(base, hsv)
        //convert to HSL
        val hsl = hsvToHsl(hsv)
        //raise lightness by amount percent
        hsl[2] = hsl[2] + amount / 100f
        if (hsl[2] > 1) hsl[2] = 1f
        //convert back to HSV
        val hsv2 = hslToHsv(hsl)
        return Color.HSVToColor(hsv2)
    }

    /**
     * Keeps alpha and multiplies each channel, capping it at 255. Factor 0.8 turns 200 into 160,
     * and factor 1.5 turns 200 into 300, capped to 255.
     */
    fun manipulateColor(color: Int, factor: Float): Int {
        val a = Color.alpha(color)
        val r = Math.round(Color.red(color) * factor)
        val g = Math.round(Color.green(color) * factor)
        val b = Math.round(Color.blue(color) * factor)
        return Color.argb(
            a,
            Math.min(r, 255),
            Math.min(g, 255),
            Math.min(b, 255)
        )
    }
}
