/*
 * Detail screen for a color light switch. A color wheel picks hue and saturation, or a color
 * temperature in Kelvin mode; a seek bar sets brightness; an optional panel offers red, green and
 * blue sliders. Every control writes into the shared fields currentHue, currentSaturation,
 * currentBrightness and currentColor, then repaints the other views from them. updateModel packs
 * hue, saturation and brightness into one three-byte value and pushes it as an Action through the
 * synchronization manager. setUiInitialStates rebuilds all views from the switch's stored target
 * values, and setEventListeners wires the callbacks.
 */
package ch.feller.common.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.components.ColorSlider;
import ch.feller.common.components.RgbColorSample;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.components.buttons.ToggleRgbPanelButton;
import ch.feller.common.components.buttons.callbacks.ToggleRgbPanelButtonClickCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.listeners.switchRelated.SeekBarListener;
import ch.feller.common.utils.graphics.ColorUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.KnxViewUtils;

public class RgbDetailFragment extends SwitchDetailsFragment {

  /**
   * Built in setEventListeners. setRgbPanelValues detaches them around its programmatic
   * setProgress calls and then reattaches them.
   */
  private ColorSeekBarListener blueColorChangeListener;
  private ColorSeekBarListener greenColorChangeListener;
  private ColorSeekBarListener redColorChangeListener;

  private ImageView rgbCursor;
  private ColorSlider colorSlider;
  private ToggleFunctionButton modeButton;

  private RelativeLayout rgbSliders;
  private SeekBar redValueSlider;
  private SeekBar greenValueSlider;
  private SeekBar blueValueSlider;

  private TextView redValueLabel;
  private TextView greenValueLabel;
  private TextView blueValueLabel;
  private ToggleRgbPanelButton rgbButton;
  private ToggleRgbPanelButton rgbPanelRgbButton;
  /**
   * Hue in degrees, 0 to 360; saturation and brightness below are 0 to 1, matching the array
   * layout of Color.HSVToColor.
   */
  float currentHue;
  private float currentSaturation;
  private float currentBrightness;
  /**
   * True when the wheel picks a color temperature instead of hue and saturation. It is toggled by
   * modeButton.
   */
  private boolean kelvinMode;
  private boolean rgbSlidersShown;
  private float currentKelvin;
  private RgbColorSample colorFieldView;

  /**
   * ARGB color built from the three HSV fields. The cursor, the sample field and the RGB sliders
   * display it, and updateModel compares it with lastSentColor.
   */
  int currentColor;
  private TextView kelvinLabel;
  private ItemChangedCallback colorPickerOnChangeListener;
  private ItemChangedCallback colorPickerOnChangedListener;

  private float minimumBrightness = 0f;
  /**
   * updateModel sends nothing while currentColor still equals this value, so repeated callbacks
   * with an unchanged color produce no command.
   */
  private int lastSentColor;
  private SwitchBrightnessSeekBarListener switchSeekBarListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_rgb_detail, container, false);
    initData();
    // Float.MAX_VALUE in target value 2 marks that no color temperature is stored, so any other
    // value opens the screen in Kelvin mode.
    kelvinMode = mySwitch.getTargetValue2() != Float.MAX_VALUE;
    initUi();
    return rootView;
  }

  @Override
  protected void initUi() {
    colorSlider = rootView.findViewById(R.id.colorPicker);
    modeButton = rootView.findViewById(R.id.modeButton);
    kelvinLabel = rootView.findViewById(R.id.kelvinLabel);
    colorFieldView = rootView.findViewById(R.id.rgbColorSample);
    rgbButton = rootView.findViewById(R.id.rgb_button);
    rgbPanelRgbButton = rootView.findViewById(R.id.rgb_panel_rgb_button);
    rgbSliders = rootView.findViewById(R.id.rgb_panel);
    rgbCursor = rootView.findViewById(R.id.rgb_cursor);
    redValueSlider = rootView.findViewById(R.id.seek_bar_red);
    greenValueSlider = rootView.findViewById(R.id.seek_bar_green);
    blueValueSlider = rootView.findViewById(R.id.seek_bar_blue);
    redValueLabel = rootView.findViewById(R.id.value_red);
    greenValueLabel = rootView.findViewById(R.id.value_green);
    blueValueLabel = rootView.findViewById(R.id.value_blue);

    Typeface lightFont = GraphicsUtils.getLightFont(getMainActivity());
    GraphicsUtils.assignFont(kelvinLabel, lightFont);

    // Called after every view field above is bound, so they are set by the time the base
    // initialisation runs.
    super.initUi();
  }

  @Override
  protected void setUiInitialStates() {
    // The target value packs hue in bits 16 to 23, saturation in bits 8 to 15 and brightness in
    // bits 0 to 7, each scaled to 0 to 255. Example: 0x80FF40 gives hue 128/255*360 ≈ 180.7°,
    // saturation 1.0 and brightness 64/255 ≈ 0.25.
    int targetValue = (int) getTargetValue();
    currentHue = ((targetValue >> 16) & 0xFF) / 255f * 360;
    currentSaturation = ((targetValue >> 8) & 0xFF) / 255f;
    currentBrightness = (targetValue & 0xFF) / 255f;
    currentColor = Color.HSVToColor(new float[]{currentHue, currentSaturation, currentBrightness});
    // In Kelvin mode, hue and saturation are replaced by those of the temperature's color, but
    // brightness keeps the value from the packed byte.
    if (kelvinMode) {
      currentKelvin = getTargetValue2();
      // When no temperature is stored, it is estimated from the decoded hue and saturation at full
      // brightness.
      if (currentKelvin == Float.MAX_VALUE) {
        currentKelvin =
            ColorUtils.RGBtoCCT(Color.HSVToColor(new float[]{currentHue, currentSaturation, 1f}));
      }
      // Both bounds are exclusive, so a value exactly at the minimum or maximum is also replaced
      // by the default.
      if (currentKelvin <= ColorSlider.MIN_KELVIN_VALUE || currentKelvin >= ColorSlider.MAX_KELVIN_VALUE) {
        currentKelvin = ColorSlider.DEFAULT_KELVIN_VALUE;
      }
      // Written back so the switch always holds a temperature inside the slider range while in
      // Kelvin mode.
      mySwitch.setTargetValue2(currentKelvin);
      currentColor = ColorUtils.CCTtoRGB(currentKelvin);
      float[] hsv = {0, 0, 1}; // pure white color
      Color.colorToHSV(currentColor, hsv);
      currentHue = hsv[0];
      currentSaturation = hsv[1];
      // Rebuilt with the decoded brightness, so the temperature color does not override the
      // brightness byte.
      currentColor = Color.HSVToColor(new float[]{currentHue, currentSaturation, currentBrightness});
    }
    setFavoritesIcon();
    setTargetValueInitialPercentage();
    setSeekBarInitialState();
    setButtonsSet();
    setModeButtonIcon();
    setColorPickerInitialState();
    // setRgbPanelValues only changes the sliders when the panel is visible.
    setRgbColorStateInitialStet();
    setRgbPanelValues();
    setRgbButtonInitialState();
    setRgbCursorInitialState();
    kelvinLabel.setVisibility(isRGB && kelvinMode ? View.VISIBLE : View.GONE);
  }

  private void setRgbColorStateInitialStet() {
    colorFieldView.setColor(currentColor);
  }

  private void setRgbButtonInitialState() {
    rgbButton.setVisibility(kelvinMode ? View.GONE : View.VISIBLE);
  }

  private void setRgbCursorInitialState() {
    // centerX is half the wheel size in pixels. It serves both as the wheel radius and as the
    // offset to the wheel center.
    int centerX = (int) getResources().getDimension(R.dimen.color_picker_dimen) / 2;
    int marginLeft = (int) getResources().getDimension(R.dimen.color_picker_left);
    int marginTop = (int) getResources().getDimension(R.dimen.color_picker_top);
    int cursorSize = (int) getResources().getDimension(R.dimen.rgb_cursor_dimen);
    int cctCursorSize = GraphicsUtils.getPixelsFromDp(getMainActivity(), 50);
    float angle = currentHue;
    float radius = currentSaturation;
    if (kelvinMode) {
      // In Kelvin mode the cursor sits at a fixed 0.75 radius. The temperature maps linearly onto
      // the arc between the two gap constants, which are fractions of a turn and become degrees
      // when multiplied by 360. A temperature halfway between the limits lands at (GAP_START +
      // GAP_END) / 2 * 360.
      radius = 0.75f;
      float range = ColorSlider.PLANE_SLIDER_GAP_END - ColorSlider.PLANE_SLIDER_GAP_START;
      angle = (ColorSlider.PLANE_SLIDER_GAP_START + range * (currentKelvin - ColorSlider.MIN_KELVIN_VALUE)
          / (ColorSlider.MAX_KELVIN_VALUE - ColorSlider.MIN_KELVIN_VALUE)) * 360;
      rgbCursor.setRotation(angle);
      // Rounded to the nearest 10 K. For example, 4237 gives Math.round(423.7) = 424, shown as
      // "4240K".
      kelvinLabel.setText(String.format("%dK", Math.round(currentKelvin / 10) * 10));
    } else {
      rgbCursor.setMinimumHeight(0);
      rgbCursor.setRotation(0);
      // Outside Kelvin mode, this repaint marks the stored temperature as absent. As a result, a
      // later toggle to Kelvin mode or a reopened screen starts from the RGB-derived estimate.
      mySwitch.setTargetValue2(Float.MAX_VALUE);
    }
    // place the cursor on the color wheel: angle from hue, distance from center from saturation
    double radians = (float) Math.toRadians(angle + 90);
    double x = radius * -Math.cos(radians);
    double y = radius * -Math.sin(radians);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rgbCursor
        .getLayoutParams();
    // x and y in -1 to 1 are scaled by the wheel radius, moved to the wheel center plus margin,
    // and shifted by half the cursor so its middle marks the point.
    layoutParams.leftMargin = (int) (x * (double) centerX) + centerX + marginLeft - cursorSize / 2;
    layoutParams.height = kelvinMode ? cctCursorSize : cursorSize;
    // Uses the height chosen just above, because the cursor is taller in Kelvin mode.
    layoutParams.topMargin = (int) (y * (double) centerX) + centerX + marginTop
        - layoutParams.height / 2;
    rgbCursor.setLayoutParams(layoutParams);
    rgbCursor.setBackgroundColor(currentColor);
  }

  private void setColorPickerInitialState() {
    colorSlider.setKelvinMode(kelvinMode);
    colorSlider.setHue(currentHue);
    colorSlider.setSaturation(currentSaturation);
    colorSlider.setKelvin(currentKelvin);
  }

  @Override
  public void setButtonsSet() {
    // Any nonzero brightness counts as on. The second argument is 1.0 for the button matching that
    // state and 0.0 for the other.
    boolean onOffState = currentBrightness > 0;
    offButton.setIcon("1493_Aus", onOffState ? 0.0 : 1.0);
    onButton.setIcon("1492_Ein", onOffState ? 1.0 : 0.0);
  }

  private void setRgbPanelValues() {
    if (isRGB) {
      if (rgbSliders.getVisibility() == View.VISIBLE) {
        int red = Color.red(currentColor);
        int green = Color.green(currentColor);
        int blue = Color.blue(currentColor);
        // Listeners are detached so that setProgress does not trigger ColorSeekBarListener, which
        // would recompute HSV from these values and push a command.
        redValueSlider.setOnSeekBarChangeListener(null);
        greenValueSlider.setOnSeekBarChangeListener(null);
        blueValueSlider.setOnSeekBarChangeListener(null);
        redValueSlider.setProgress(red);
        greenValueSlider.setProgress(green);
        blueValueSlider.setProgress(blue);
        redValueLabel.setText("" + red);
        greenValueLabel.setText("" + green);
        blueValueLabel.setText("" + blue);
        redValueSlider.setOnSeekBarChangeListener(redColorChangeListener);
        greenValueSlider.setOnSeekBarChangeListener(greenColorChangeListener);
        blueValueSlider.setOnSeekBarChangeListener(blueColorChangeListener);
      }
    }

  }

  @Override
  protected void setSeekBarInitialState() {
    // Brightness 0 to 1 becomes seek bar progress 0 to 100; for example, 0.254 becomes 25.
    setHorizontalSeekBar(Math.round(currentBrightness *100));
  }

  @Override
  protected void setHorizontalSeekBar(int progress) {
    // The listener is removed while the value is set, so this repaint is not treated as a user
    // change.
    seekBar.setOnSeekBarChangeListener(null);
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
  }

  @Override
  protected void setTargetValueInitialPercentage() {
    targetValuePercentage2.setText(Math.round(currentBrightness * 100) +
        ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch)
            .getUnit());
  }

  private void setModeButtonIcon() {
    if (isRGB) {
      modeButton.setVisibility(View.VISIBLE);
      if (kelvinMode) {
        modeButton.setText("K", 1);
      } else {
        modeButton.setText("RGB", 1);
      }
    } else {
      modeButton.setVisibility(View.GONE);
    }
  }



  private void showRgbPanel() {
    rgbButton.setVisibility(View.GONE);
    rgbSliders.setVisibility(View.VISIBLE);
    // Filled only after the panel becomes visible, because setRgbPanelValues skips a hidden panel.
    setRgbPanelValues();
  }

  private void closeRgbPanel() {
    rgbSliders.setVisibility(View.GONE);
    rgbButton.setRgbPanelMode(false);
    rgbButton.setVisibility(View.VISIBLE);
  }



  @Override
  protected void setEventListeners() {
    addToFavorites.setOnTouchListener(new FavoritesClickListener(mySwitch));
    onButton.setTag(3);
    onButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(mySwitch.getId()));
    offButton.setTag(4);
    offButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(mySwitch.getId()));
    modeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The panel is hidden and the whole initial-state pass runs again, so every view is
        // rebuilt from the stored target values for the new mode.
        kelvinMode = !kelvinMode;
        rgbSliders.setVisibility(View.GONE);
        setUiInitialStates();
      }
    });
    // The argument selects the channel the listener reads: 0 red, 1 green, 2 blue.
    redColorChangeListener = new ColorSeekBarListener(0);
    greenColorChangeListener = new ColorSeekBarListener(1);
    blueColorChangeListener = new ColorSeekBarListener(2);

    // Created only once, so repeated calls reuse the same callback objects.
    if (colorPickerOnChangeListener == null) {
      colorPickerOnChangeListener = new ColorValueChangeCallback();
    }
    if (colorPickerOnChangedListener == null) {
      colorPickerOnChangedListener = new ColorValueChangedCallback(this);
    }
    colorSlider.setOnColorChangeListener(colorPickerOnChangeListener);
    colorSlider.setOnColorChangedListener(colorPickerOnChangedListener);

    rgbButton.setCallback(new ToggleRgbPanelButtonClickCallback() {
      @Override
      public void toggleRgbPanel(boolean rgbPanelOn) {
        // Opens the panel only when the button reports it closed; any tap on the panel's own
        // button closes it.
        if(!rgbPanelOn) {
          showRgbPanel();
        }
      }
    });

    rgbPanelRgbButton.setCallback(new ToggleRgbPanelButtonClickCallback() {
      @Override
      public void toggleRgbPanel(boolean rgbPanelOn) {
        closeRgbPanel();
      }
    });

    // Attached once here. Afterwards setHorizontalSeekBar and the RGB listener reattach the same
    // instance after each programmatic update.
    if (switchSeekBarListener == null) {
      switchSeekBarListener = new SwitchBrightnessSeekBarListener();
      seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
    }
  }

  /**
   * A command is sent only when the synchronization manager reports the switch ready or the caller
   * forces it, and only if the color differs from the last one sent. Live drag updates pass false,
   * while the forcing callbacks pass true.
   */
  private void updateModel(boolean forceUpdate) {
    if(CommonApplication.getInstance().getSynchronizationManager()
          .isSwitchReady(mySwitch.getId()) || forceUpdate) {
      if(lastSentColor != currentColor) {
        Action action = new Action(mySwitch, 1000);
        // The reverse of the decoding in setUiInitialStates, truncating each part. Example: hue
        // 180, saturation 1 and brightness 0.25 give 127 << 16 | 255 << 8 | 63 = 0x7FFF3F.
        int colorWithoutBrightness = (int) (currentHue * 255 / 360) << 16 |
            (int) (currentSaturation * 255) << 8;
        action.setTargetValue(colorWithoutBrightness | (int) (currentBrightness * 255));
        CommonApplication.getInstance().getSynchronizationManager().pushCommand(action);
        lastSentColor = currentColor;
      }
    }
  }

  /**
   * The first callback only forces a push of the current color. The second recomputes the color
   * from this listener's slider and refreshes the other views.
   */
  private class ColorSeekBarListener extends SeekBarListener {

    public ColorSeekBarListener(final int colorPosition) {
      super(new ItemChangedCallback() {
        @Override
        public void onItemChanged() {
          Switch mySwitch = RgbDetailFragment.this.mySwitch;
          updateModel(true);
        }
      }, new ItemChangedCallback() {
        @Override
        public void onItemChanged() {
          // Starts from the current color and replaces only the channel owned by this listener.
          int red = Color.red(currentColor);
          int green = Color.green(currentColor);
          int blue = Color.blue(currentColor);
          if (colorPosition == 0) {
            red = redValueSlider.getProgress();
            redValueLabel.setText("" + red);
          }
          if (colorPosition == 1) {
            green = greenValueSlider.getProgress();
            greenValueLabel.setText("" + green);
          }
          if (colorPosition == 2) {
            blue = blueValueSlider.getProgress();
            blueValueLabel.setText("" + blue);
          }
          // Converting back to HSV makes brightness follow the largest channel. Example: red
          // dragged from 255 to 128 with green and blue at 0 gives V ≈ 0.502, so the label shows
          // 50%.
          currentColor = Color.rgb(red, green, blue);
          float[] hsv = {0, 0, 1}; // pure white color
          Color.colorToHSV(currentColor, hsv);
          currentHue = hsv[0];
          currentSaturation = hsv[1];
          currentBrightness = hsv[2];
          targetValuePercentage2.setText(Math.round(currentBrightness * 100) +
              ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch)
                  .getUnit());
          // The brightness bar is moved with its listener removed, so it does not recompute the
          // color again.
          seekBar.setOnSeekBarChangeListener(null);
          seekBar.setProgress(RgbDetailFragment.this.getProgress());
          seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
          colorFieldView.setColor(currentColor);
          setRgbCursorInitialState();
          updateModel(false);
        }
      });
    }
  }

  protected class SwitchBrightnessSeekBarListener extends SeekBarListener {

    private SwitchBrightnessSeekBarListener() {
      super(new ItemChangedCallback() {
        @Override
        public void onItemChanged() {
          Switch mySwitch = RgbDetailFragment.this.mySwitch;
          // The on and off icons are refreshed before the forced push.
          KnxViewUtils.setOnOffIcon(onButton, offButton, auto, mySwitch);
          updateModel(true);
        }
      }, new ItemChangedCallback() {
        @Override
        public void onItemChanged() {
          // Progress 0 to 100 becomes brightness 0 to 1; for example, 40 gives 0.4. Hue and
          // saturation stay unchanged.
          currentBrightness = (float) (seekBar.getProgress() / 100d);
          currentColor = Color.HSVToColor(new float[]{currentHue, currentSaturation, currentBrightness});
          targetValuePercentage2.setText(Math.round(currentBrightness * 100) +
              ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch)
                  .getUnit());
          colorFieldView.setColor(currentColor);
          setRgbCursorInitialState();
          // Keeps the RGB sliders in step with the new brightness when the panel is open.
          setRgbPanelValues();
          updateModel(false);
        }
      });
    }
  }

  /**
   * Fires when a drag on the wheel ends. It lets the scroll view handle touches again and forces a
   * push.
   */
  private class ColorValueChangedCallback implements ItemChangedCallback {

    private CommonFragment fragment;

    private ColorValueChangedCallback(CommonFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onItemChanged() {
      Switch mySwitch = RgbDetailFragment.this.mySwitch;
      scrollView.requestDisallowInterceptTouchEvent(false);
      updateModel(true);
    }
  }

  private class ColorValueChangeCallback implements ItemChangedCallback {
    @Override
    public void onItemChanged() {
      // Stops the enclosing scroll view from taking over the touch while the wheel is dragged.
      scrollView.requestDisallowInterceptTouchEvent(true);
      // Picking a color while the light is off raises brightness to full. Otherwise HSV with
      // brightness 0 would stay black.
      if(currentBrightness == 0) {
        currentBrightness = 1;
      }
      currentHue = colorSlider.getHue();
      currentSaturation = colorSlider.getSaturation();
      float[] hsv = {currentHue, currentSaturation, currentBrightness};
      currentColor = Color.HSVToColor(hsv);
      // Read in both modes, but only used to set the color in Kelvin mode.
      currentKelvin = colorSlider.getKelvin();
      if(kelvinMode) {
        // derive hue and saturation from the kelvin value
        mySwitch.setTargetValue2(currentKelvin);
        currentColor = ColorUtils.CCTtoRGB(currentKelvin);
        float[] correctedHsv = {0, 0, 1}; // pure white color
        Color.colorToHSV(currentColor, correctedHsv);
        currentHue = correctedHsv[0];
        currentSaturation = correctedHsv[1];
        hsv = new float[]{currentHue, currentSaturation, currentBrightness};
        currentColor = Color.HSVToColor(hsv);
      }
      colorFieldView.setColor(currentColor);
      setRgbCursorInitialState();
      setRgbPanelValues();
      // Shows a brightness that may have just been raised from 0 to 100%.
      setSeekBarInitialState();
      setTargetValueInitialPercentage();
      updateModel(false);
    }
  }
}
