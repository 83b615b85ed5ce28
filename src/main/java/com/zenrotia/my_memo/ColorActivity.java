/*
 * Edits one app color, chosen by the OGGETTO extra, with four seek bars for alpha, red, green and
 * blue, plus preset buttons and a color-wheel dialog. onCreate loads the starting color from
 * AppState and mirrors it onto the bars and a preview label, then registers the activity as the
 * listener for all four bars. Later changes from a bar, the wheel or applyColor pass through
 * onProgressChanged, which rebuilds selectedColor and refreshes the label. Back returns result
 * code 1 with the caller's REQUEST value.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tasks.StringMenuUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActionClickListener;
import app.ui.AppState;
import app.ui.ColorClickListener;
import app.ui.ColorSaveListener;


import java.util.Locale;

public class ColorActivity extends AppCompatActivity
	implements SeekBar.OnSeekBarChangeListener {

	public SeekBar alphaSeek;
	public SeekBar redSeek;
	public SeekBar greenSeek;
	public SeekBar blueSeek;
	public TextView colorLabel;
	public Button blackButton;
	public Button saveButton;

	/**
	 * Holds the OGGETTO extra; values 1 to 6 in the switch below select which AppState color is
	 * edited.
	 */
	public int purpose;
	public static final int UNSET_PURPOSE = 0;

	public int initialColor;
	public int selectedColor;

	/**
	 * Receives the color picked in ColorPickerDialog. Setting the bars fires onProgressChanged for
	 * each bar whose value changes, which redraws the label. selectedColor is then assigned
	 * directly, so it matches the pick even when no bar moved.
	 */
	public final class ColorChangeListener
		implements ColorPickerDialog.OnColorPickedListener {

		@Override
		public final void onColorPicked(int color) {
			AppState.addLog("MMM_ColorActivity UpdateColor, colorChanged");

			alphaSeek.setProgress(Color.alpha(color));
			redSeek.setProgress(Color.red(color));
			greenSeek.setProgress(Color.green(color));
			blueSeek.setProgress(Color.blue(color));

			selectedColor = color;
		}
	}

    @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);

		AppState.addLog("MMM_ColorActivity onCreate ");

		alphaSeek = (SeekBar)findViewById(R.id.id_seekA);
		redSeek = (SeekBar)findViewById(R.id.id_seekR);
		greenSeek = (SeekBar)findViewById(R.id.id_seekG);
		blueSeek = (SeekBar)findViewById(R.id.id_seekB);
		blackButton = (Button)findViewById(R.id.id_button_1);
		saveButton = findViewById(R.id.id_button_2);
		Button whiteButton = findViewById(R.id.id_button_3);
		Button wheelButton = findViewById(R.id.id_button_4);
		Button initialColorButton = findViewById(R.id.id_button_5);
		colorLabel = (TextView)findViewById(R.id.id_text_color);

		purpose = getIntent().getExtras().getInt("OGGETTO");

		initialColor = 0;
		selectedColor = 0;

		String title = "";
		// Each known purpose picks a title string and the AppState color it starts from; 5 and 6
		// share a title but read different colors. Any other value is logged and leaves a blank
		// title with initialColor 0, fully transparent black.
		switch(purpose) {
			case 1:
				title = getString(R.string.mrf_colore_testo);
				initialColor = AppState.textColor;
				break;
			case 2:
				title = getString(R.string.mrf_colore_sfondo_testo);
				initialColor = AppState.textBackgroundColor;
				break;
			case 3: //colore di sfondo del memo
				title = getString(R.string.mrf_colore_sfondo);
				initialColor = AppState.backgroundColor;
				break;
			case 4:
				title = getString(R.string.dir_sfondo_galleria);
				initialColor = AppState.galleryBackgroundColor;
				break;
			case 5:
				title = getString(R.string.dir_colore_sfondo);
				initialColor = AppState.dirBackgroundColor;
				break;
			case 6:
				title = getString(R.string.dir_colore_sfondo);
				initialColor = AppState.importBackgroundColor;
				break;
			default:
				Log.e("MMM_ColorActivity",
					StringMenuUtils.newBuilderWith("onCreate, ERRORE scopo non previsto : ").append(purpose).toString());
				StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_ColorActivity")
					.append(" onCreate, ERRORE scopo non previsto : "), purpose);
				title = " ";
		}
		AppState.addLog("MMM_ColorActivity onCreate, scopo : " + title);
		setTitle(title);

		int alpha = Color.alpha(initialColor);
		int red = Color.red(initialColor);
		int green = Color.green(initialColor);
		int blue = Color.blue(initialColor);

		// The bar listener is attached only further down, so these calls trigger no callback and
		// the label has to be filled in by hand below.
		alphaSeek.setProgress(alpha);
		redSeek.setProgress(red);
		greenSeek.setProgress(green);
		blueSeek.setProgress(blue);

		colorLabel.setBackgroundColor(initialColor);

		// The label shows 0xAARRGGBB: opaque orange (255, 255, 165, 0) gives "0xFFFFA500". Its
		// text uses the inverted RGB at full alpha, here (0, 90, 255), so it contrasts with the
		// background.
		String colorValue = String.format(Locale.getDefault(), "0x%02X%02X%02X%02X", alpha, red, green, blue);
		colorLabel.setText(colorValue);
		int invertedColor = Color.argb(255, 255 - red, 255 - green, 255 - blue);
		colorLabel.setTextColor(invertedColor);

		alphaSeek.setOnSeekBarChangeListener(this);
		redSeek.setOnSeekBarChangeListener(this);
		greenSeek.setOnSeekBarChangeListener(this);
		blueSeek.setOnSeekBarChangeListener(this);

		// Assigned after the bars are set, so selectedColor equals the starting color before any
		// bar moves.
		selectedColor = initialColor;

		// Each button's listener gets this activity and a selector, and one listener class serves
		// two buttons through selectors 0 and 1.
		blackButton.setOnClickListener(new ColorClickListener(this, 0));
		saveButton.setOnClickListener(new ColorSaveListener(this, 0));
		whiteButton.setOnClickListener(new ActionClickListener(this, 1));
		wheelButton.setOnClickListener(new ColorClickListener(this, 1));
		initialColorButton.setOnClickListener(new ColorSaveListener(this, 1));
	}

	@Override
	public final void onBackPressed() {
		AppState.addLog("MMM_ColorActivity onBackPressed");

		Intent resultIntent = getIntent();
		int requestCode = getIntent().getExtras().getInt("REQUEST");
		resultIntent.putExtra("REQUEST", requestCode);
		setResult(1, resultIntent);
		super.onBackPressed();

	}
    @Override
    public final void onPause() {
        super.onPause();
		AppState.flushLogs(this, 503);
    }
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int alpha = alphaSeek.getProgress();
		int red = redSeek.getProgress();
		int green = greenSeek.getProgress();
		int blue = blueSeek.getProgress();

		// All four bars share this listener, so the bar's id decides which component takes the new
		// progress value and the rest come from the bars' current positions. Moving red to 200
		// with alpha 255 and green and blue at 0 gives argb(255, 200, 0, 0), the label
		// "0xFFC80000" and text color (55, 255, 255).
		int seekBarId = seekBar.getId();
		if (seekBarId == R.id.id_seekA) {
			alpha = progress;
		} else if (seekBarId == R.id.id_seekR) {
			red = progress;
		} else if (seekBarId == R.id.id_seekG) {
			green = progress;
		} else if (seekBarId == R.id.id_seekB) {
			blue = progress;
		}

		selectedColor = Color.argb(alpha, red, green, blue);

		colorLabel.setBackgroundColor(selectedColor);

		String hexColor = String.format(Locale.getDefault(), "0x%02X%02X%02X%02X", alpha, red, green, blue);
		colorLabel.setText(hexColor);
		int invertedColor = Color.argb(255, 255 - red, 255 - green, 255 - blue);
		colorLabel.setTextColor(invertedColor);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Opens the color wheel seeded with the current selection; the pick comes back through
	 * ColorChangeListener.
	 */
	public void selettoreDiscoClick(View view) {
		AppState.addLog("MMM_ColorActivity selettoreDiscoClick");
		ColorPickerDialog cpDialog = new ColorPickerDialog(this, new ColorChangeListener(), selectedColor);
		cpDialog.show();
	}
	/**
	 * Only the bars are moved. Each bar that changes fires onProgressChanged, which updates
	 * selectedColor and the label.
	 */
	public final void applyColor(int colorValue) {
		AppState.addLog("MMM_ColorActivity cambiaColore");
		alphaSeek.setProgress(Color.alpha(colorValue));
		redSeek.setProgress(Color.red(colorValue));
		greenSeek.setProgress(Color.green(colorValue));
		blueSeek.setProgress(Color.blue(colorValue));
	}
}
