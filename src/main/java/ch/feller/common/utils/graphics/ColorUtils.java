package ch.feller.common.utils.graphics;

/**
 * Conversions between colour temperature (kelvin) and RGB colours.
 */
public class ColorUtils {

	/**
	 * Black-body colours from 1000 K to 8000 K in 100 K steps, as pairs of kelvin and 0xRRGGBB
	 * (no alpha). The colours follow the usual curve fit of the Planckian locus.
	 */
	public static final int[] kelvinToHexTableShort = {
			1000, 0xFF4400, 1100, 0xFF4D00, 1200, 0xFF5600, 1300, 0xFF5E00,
			1400, 0xFF6500, 1500, 0xFF6C00, 1600, 0xFF7300, 1700, 0xFF7900,
			1800, 0xFF7E00, 1900, 0xFF8400, 2000, 0xFF890E, 2100, 0xFF8E1B,
			2200, 0xFF9227, 2300, 0xFF9732, 2400, 0xFF9B3D, 2500, 0xFF9F46,
			2600, 0xFFA34F, 2700, 0xFFA757, 2800, 0xFFAA5F, 2900, 0xFFAE67,
			3000, 0xFFB16E, 3100, 0xFFB475, 3200, 0xFFB87B, 3300, 0xFFBB81,
			3400, 0xFFBE87, 3500, 0xFFC18D, 3600, 0xFFC392, 3700, 0xFFC697,
			3800, 0xFFC99D, 3900, 0xFFCBA1, 4000, 0xFFCEA6, 4100, 0xFFD0AB,
			4200, 0xFFD3AF, 4300, 0xFFD5B3, 4400, 0xFFD7B7, 4500, 0xFFDABB,
			4600, 0xFFDCBF, 4700, 0xFFDEC3, 4800, 0xFFE0C7, 4900, 0xFFE2CA,
			5000, 0xFFE4CE, 5100, 0xFFE6D1, 5200, 0xFFE8D5, 5300, 0xFFEAD8,
			5400, 0xFFECDB, 5500, 0xFFEDDE, 5600, 0xFFEFE1, 5700, 0xFFF1E4,
			5800, 0xFFF3E7, 5900, 0xFFF4EA, 6000, 0xFFF6ED, 6100, 0xFFF8F0,
			6200, 0xFFF9F2, 6300, 0xFFFBF5, 6400, 0xFFFDF8, 6500, 0xFFFEFA,
			6600, 0xFFFFFF, 6700, 0xFEF9FF, 6800, 0xFAF6FF, 6900, 0xF6F4FF,
			7000, 0xF3F2FF, 7100, 0xF0F0FF, 7200, 0xEDEFFF, 7300, 0xEAEDFF,
			7400, 0xE8ECFF, 7500, 0xE6EBFF, 7600, 0xE4EAFF, 7700, 0xE2E9FF,
			7800, 0xE0E8FF, 7900, 0xDFE7FF, 8000, 0xDDE6FF
	};

	/**
	 * Returns the opaque colour of the given temperature. The temperature is clamped to the table
	 * range and each channel is interpolated between the two nearest entries.
	 */
	public static int CCTtoRGB(float kelvin) {
		int entries = kelvinToHexTableShort.length / 2;
		int minKelvin = kelvinToHexTableShort[0];
		int maxKelvin = kelvinToHexTableShort[(entries - 1) * 2];
		float k = Math.max(minKelvin, Math.min(maxKelvin, kelvin));

		float step = (maxKelvin - minKelvin) / (float) (entries - 1);
		float index = (k - minKelvin) / step;
		int lower = Math.min((int) index, entries - 2);
		float fraction = index - lower;

		int from = kelvinToHexTableShort[lower * 2 + 1];
		int to = kelvinToHexTableShort[lower * 2 + 3];
		int red = Math.round(((from >> 16) & 0xFF) * (1 - fraction) + ((to >> 16) & 0xFF) * fraction);
		int green = Math.round(((from >> 8) & 0xFF) * (1 - fraction) + ((to >> 8) & 0xFF) * fraction);
		int blue = Math.round((from & 0xFF) * (1 - fraction) + (to & 0xFF) * fraction);

		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Returns the temperature of the table colour closest to the given colour (alpha is ignored).
	 * Colours far from the black-body curve still get the nearest entry.
	 */
	public static float RGBtoCCT(int argb) {
		int red = (argb >> 16) & 0xFF;
		int green = (argb >> 8) & 0xFF;
		int blue = argb & 0xFF;

		int bestKelvin = kelvinToHexTableShort[0];
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i + 1 < kelvinToHexTableShort.length; i += 2) {
			int color = kelvinToHexTableShort[i + 1];
			int dr = ((color >> 16) & 0xFF) - red;
			int dg = ((color >> 8) & 0xFF) - green;
			int db = (color & 0xFF) - blue;
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				bestKelvin = kelvinToHexTableShort[i];
			}
		}

		return bestKelvin;
	}
}
