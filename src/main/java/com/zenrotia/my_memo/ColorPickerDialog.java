package com.zenrotia.my_memo;

import app.tasks.StringMenuUtils;

import app.ui.ActivityResultRouter;
import app.ui.AppState;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dialog with a color wheel. Touching the ring chooses a color; pressing and releasing on the
 * center dot confirms it.
 */
final public class ColorPickerDialog extends Dialog {
	final public static String TAG = StringMenuUtils.newBuilderWith("MMM_").append(ColorPickerDialog.class.getSimpleName()).toString();
	final public OnColorPickedListener listener;
	final public int color;

// Listener called when the color is picked
public interface OnColorPickedListener {
		void onColorPicked(int color);
		}

/**
 * costruttore
 * @param context contesto del dialogo
 * @param listener riceve il colore scelto
 * @param color colore iniziale
 */

	public ColorPickerDialog(Context context, ColorActivity.ColorChangeListener listener, int color) {
		super(context);
		this.listener = listener;
		this.color = color;
		}

@Override
	public final void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		AppState.addLog(TAG + " onCreate "); //messaggio debug

		// Create the ColorWheelView and set a listener
		ActivityResultRouter router = new ActivityResultRouter(0, this);
		ColorWheelView view = new ColorWheelView(getContext(), router, color);
		setContentView(view);
		setTitle("Pick Color, Click the Dot");
		}

/**
 * Ruota dei colori con il cerchio centrale di conferma.
 */
	public static final class ColorWheelView extends View {
		/**
		 * The view is a 264dp square: a 64dp-wide ring around a 40dp-radius center dot.
		 */
		final public int centerX = dpToPx(132);
		final public int centerY = dpToPx(132);
		final public int radius = dpToPx(40);

		final public Paint sweepPaint;
		final public int colors[];

		final public Paint colorPaint;

		public boolean dragging;
		public boolean inside;

		final public OnColorPickedListener listener;

		public ColorWheelView(Context context, ActivityResultRouter listener, int color) {
			super(context);

			this.listener = listener;

			colors = new int[] {
				Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED
				};
			// Centered at the origin because onDraw moves the canvas to the view center. RED at
			// both ends keeps the join at angle 0 seamless.
			final SweepGradient sweepGradient = new SweepGradient(0, 0, colors, null);

			sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sweepPaint.setShader(sweepGradient);
			sweepPaint.setStyle(Paint.Style.STROKE);
			sweepPaint.setStrokeWidth(dpToPx(64));

			colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			colorPaint.setColor(color);
			colorPaint.setStrokeWidth(5);
			}

/**
 * Dp to px.
 *
 * @param dp the dp
 * @return the int
 */
public final int dpToPx(int dp) {
		// Uses the physical horizontal dpi over 160 rather than the display's density bucket. For
		// example, xdpi 320 gives 2.0, so 132dp becomes 264px.
		float density = getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(dp * density);
	}

/**
 * "Ondisegna".
 *
 * @param canvas the canvas
 * @see android.view.View#onDraw(Canvas)
 */
@Override
public final void onDraw(Canvas canvas) {
	// The stroke is centered on the path, so taking half its width keeps the outer edge inside the
	// view. With centerX 264px and stroke 128px, r is 200px.
	float r = centerX - sweepPaint.getStrokeWidth() * 0.5f;    // raggio dell'anello
	// centerX is used for both axes; this only works while centerX equals centerY.
	canvas.translate(centerX, centerX);
	canvas.drawOval(new RectF(-r, -r, r, r), sweepPaint);

	canvas.drawCircle(0, 0, radius, colorPaint); // cerchio centrale
	if (dragging)
		{
// alone del centro: pieno se il dito è dentro, semitrasparente se è fuori
		int originalColor = colorPaint.getColor();
		colorPaint.setStyle(Paint.Style.STROKE);
		if (inside) {
			colorPaint.setAlpha(255);
			} else {
			colorPaint.setAlpha(128);
			}

		canvas.drawCircle(0, 0, radius + colorPaint.getStrokeWidth(), colorPaint);
		colorPaint.setStyle(Paint.Style.FILL);
		colorPaint.setColor(originalColor);
		}
}		// onDraw

@Override
public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Fixed size; the parent's measure specs are ignored.
	setMeasuredDimension(centerX * 2, centerY * 2);
}

/**
 * Tocco sul centro: conferma il colore; tocco sull'anello: sceglie il colore
 * in base all'angolo.
 */

@Override
public final boolean onTouchEvent(MotionEvent event) {
	float x = event.getX() - centerX;
	float y = event.getY() - centerY;
	double distance = Math.hypot(x, y);
	boolean inCenter = distance <= radius;

	switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the dot falls through to ACTION_MOVE so the color changes at once.
			// Any point outside the dot counts, not just the ring.
			dragging = inCenter;
			if (inCenter) {
				inside = true;
				invalidate();
				break;
				}
			// fuori dal centro il tocco sceglie subito il colore
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				if (inside != inCenter) {
					inside = inCenter;
					invalidate();
					}
			} else {
				float angle = (float) Math.atan2(y, x);
				// need to turn angle [-PI ... PI] into unit [0....1]
				float unit = angle / 6.283185f;
				if (unit < 0) unit += 1;
 				colorPaint.setColor(interpColor(colors, unit));
				invalidate();
				}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (inCenter) {
		 			// Only a press that started on the dot and is released on it confirms the
		 			// color.
		 			listener.onColorPicked(colorPaint.getColor());
					}
				dragging = false;
				invalidate();
				}
			break;
		}
	return true;
	}

private int interpColor(int colors[], float unit)
	{
	if (unit <= 0)
	{
		return colors[0];
	}
	if (unit >= 1)
	{
		return colors[colors.length - 1];
	}

	// Seven colors make six segments. unit 0.25 gives p 1.5, so i is 1, halfway from MAGENTA to
	// BLUE. Since unit is below 1, i+1 is at most 6.
	float p = unit * (colors.length - 1);
	int i = (int) p;
	p -= i;

// now p is just the fractional part [0...1) and i is the index
	int c0 = colors[i];
	int c1 = colors[i + 1];
	int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	int r = ave(Color.red(c0), Color.red(c1), p);
	int g = ave(Color.green(c0), Color.green(c1), p);
	int b = ave(Color.blue(c0), Color.blue(c1), p);

	return Color.argb(a, r, g, b);
	}

private int ave(int s, int d, float p)
	{
	// Rounded linear blend; s 255, d 0, p 0.5 gives 255 + round(-127.5) = 128.
	return s + Math.round(p * (d - s));
	}
	}		// ColorWheelView

	}
