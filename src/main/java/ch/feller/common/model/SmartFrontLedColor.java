/*
 * Maps a color index (0 to 8, the COLOR constants) and an intensity row (0 to 4) to a packed ARGB
 * int, and supplies localized labels for those intensity rows. allColors stacks the five intensity
 * arrays in INTENSITY order, so allColors[i][c] is color c at intensity i. displayColors is not
 * part of that table; getDisplayColors and ledColorCount use it directly.
 */
package ch.feller.common.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;

public class SmartFrontLedColor {

  public static final int COLOR_WHITE = 0;
  public static final int COLOR_RED = 1;
  public static final int COLOR_GREEN = 2;
  public static final int COLOR_BLUE = 3;
  public static final int COLOR_YELLOW = 4;
  public static final int COLOR_VIOLET = 5;
  public static final int COLOR_ORANGE = 6;
  public static final int COLOR_PINK = 7;
  public static final int COLOR_TURQUOIS = 8;

  public static final int INTENSITY_OFF = 0;
  public static final int INTENSITY_DARK = 1;
  public static final int INTENSITY_MEDIUM = 2;
  public static final int INTENSITY_BRIGHT = 3;
  public static final int INTENSITY_VERY_BRIGHT = 4;
  public static final int INTENSITY_DISPLAY = 5;

  /**
   * Every color array holds nine entries in COLOR constant order, so a given color index picks the
   * same hue in each row.
   */
  public static final Integer[] offColors = new Integer[] {
    0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
      0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000
  };

  public static final Integer[] darkColors = new Integer[] {
    0xFF040404,0xFF040000,0xFF000400,0xFF000006,0xFF040400, 0xFF040004,
      0xFF040200,0xFF060003,0xFF000404
  };

  public static final Integer[] mediumColors = new Integer[] {
    0xFF0F0F0F,0xFF200000,0xFF001501,0xFF000020,0xFF151300, 0xFF200020,
      0xFF201000,0xFF15000B,0xFF001515
  };

  public static final Integer[] brightColors = new Integer[] {
    0xFF171717,0xFF300000,0xFF002503,0xFF000030,0xFF2A2600, 0xFF300030,
      0xFF301800,0xFF2A0012,0xFF002A2A
  };

  public static final Integer[] veryBrightColors = new Integer[] {
    0xFF1F1F1F,0xFF400000,0xFF003504,0xFF000040,0xFF403800, 0xFF400040,
      0xFF402000,0xFF40001A,0xFF004040
  };

  public static final Integer[] displayColors = new Integer[] {
    0xFFFFFFFF,0xFFFF0000,0xFF00FF15,0xFF0000FF,0xFFFFDC00, 0xFFFF00FF,
      0xFFFF8000,0xFFFF006B,0xFF00FFFF
  };

  /**
   * The row order here must match both the INTENSITY constants and the labels built by
   * getIntensityStrings.
   */
  public static final Integer[][] allColors = new Integer[][] {
          offColors, darkColors, mediumColors, brightColors, veryBrightColors
  };

  private static String[] intensityStrings = null;

  public static Integer[] getDisplayColors() {
    return displayColors;
  }

  public static int ledColorCount() {
    return displayColors.length;
  }

  public static int ledIntensityCount() {
    return allColors.length;
  }

  /**
   * An intensity index at or past allColors.length, or a color index past its row, returns 0
   * instead of throwing; for example, (COLOR_RED, INTENSITY_MEDIUM) returns mediumColors[1].
   */
  public static int getLedColorIntensity(int color, int intensityIndex) {
    int result = 0x000000;
    if (intensityIndex < allColors.length && color < allColors[intensityIndex].length) {
      result = allColors[intensityIndex][color];
    }
    return result;
  }

  public static String[] getIntensityStrings(Context context) {
    // The labels are built once from the first context passed and cached statically; later calls
    // ignore their context argument.
    if (intensityStrings == null) {
      intensityStrings = new String[] {
              context.getString(R.string.str_off),
              context.getString(R.string.str_dark),
              context.getString(R.string.str_medium),
              context.getString(R.string.str_bright),
              context.getString(R.string.str_very_bright)
      };
    }
    return intensityStrings;
  }

  /**
   * Iterate through colors and intensities and print out the values
   */
  public static void printComponents()
  {
    Log.i(CommonApplication.LOG_TAG, "SmartFrontLed Color Table");
    for (int c=0; c<=8; c++) {
      // Starts at intensity 1, so the off row is not logged, and logs each of the nine colors at
      // the four remaining intensities.
      for (int i=1; i<ledIntensityCount(); i++) {
        int color = getLedColorIntensity(c, i);
        Log.i(CommonApplication.LOG_TAG, "Color(R G B) " + c + " ( " + Color.red(color) + " " + Color.green(color) + " " + Color.blue(color) + " )");
      }
    }
  }

}
