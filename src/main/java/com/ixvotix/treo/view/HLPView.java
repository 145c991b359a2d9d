package com.ixvotix.treo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvotix.troe.R;

import app.eq.model.HlpData;
import app.audio.DspDataManager;
import app.log.Logger;
import curve.ResponseCurve;

/**
 * Draws the HLP response graph on a translucent surface: a grid bitmap built once per size, plus
 * one or more curves redrawn on every settings change.
 */
public class HLPView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Every entry gets a grid line. Only values whose leading part reduces to 2, 5 or 10 get a
	 * text label: 20, 50, 100, 200, 500, 1K, 2K, 5K, 10K, 20K.
	 */
	private int[] freqSteps = {20,30,40,50,60,70,80,90,100,200,300,400,500,600,700,800,900,
			1000,2000,3000,4000,5000,6000,7000,8000,9000,10000,20000};
	/**
	 * Subtracted in freqToX so that 20 Hz lands exactly on the left margin.
	 */
	private double log2Decade = Math.log10(2.0);

	private ResponseCurve curve;
	private ResponseCurve overlayCurve;
	private HlpData settings;

	// Layout margins around the graph area (in pixels)
	private int topMargin;
	private int bottomMargin;
	private int leftMargin;
	private int rightMargin;

	private float rowSpacing;      // vertical distance per 5 dB
	private float decadeWidth;     // horizontal distance per decade
	private float waveAmplitude;
	private float plotLeft;
	private float plotRight;
	private float bottomY;
	private float zeroY;           // Y coordinate of 0 dB
	private float gridHeight;
	private float dbScale;         // pixels per dB

	private Bitmap gridBitmap;
	private int viewWidth;
	private int viewHeight;
	private boolean hzLabels;

	private SurfaceHolder surfaceHolder;
	private Paint labelPaint;
	private Paint yellowPaint;
	private Paint purplePaint;
	private Paint greenPaint;
	private Paint activePaint;
	private Context context;
	private Path curvePath;

	public HLPView(Context context) {
		this(context, null);
	}

	public HLPView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HLPView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		this.context = context;

		// Initialize default settings
		settings = DspDataManager.getInstance().getHandler().getHlpData();

		curve = new ResponseCurve(8, 20, 0, 0);
		overlayCurve = new ResponseCurve(7, 20, 0, 0);

		// Set layout margins
		topMargin = 65;
		bottomMargin = 50;
		leftMargin = 100;
		rightMargin = 45;

		// Configure label paint
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(35);

		// Configure yellow curve paint
		yellowPaint = new Paint();
		yellowPaint.setStrokeWidth(4);
		yellowPaint.setColor(context.getResources().getColor(R.color.coloryellow));
		yellowPaint.setStyle(Paint.Style.STROKE);
		yellowPaint.setTextSize(35);

		// Configure purple curve paint
		purplePaint = new Paint();
		purplePaint.setStrokeWidth(4);
		purplePaint.setColor(context.getResources().getColor(R.color.colorpurple));
		purplePaint.setStyle(Paint.Style.STROKE);
		purplePaint.setTextSize(35);

		// Configure green curve paint
		greenPaint = new Paint();
		greenPaint.setStrokeWidth(4);
		greenPaint.setColor(context.getResources().getColor(R.color.colorgreen));
		greenPaint.setStyle(Paint.Style.STROKE);
		greenPaint.setTextSize(35);

		// Default active paint is yellow
		activePaint = yellowPaint;

		curvePath = new Path();

		// Setup translucent surface
		surfaceHolder = getHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		surfaceHolder.addCallback(this);
	}

	// dB labels for the horizontal grid lines
	private static final String[] dbLabels = {"20","","10","","0","","-10","","-20","","-30"};

	/**
	 * 20 dB maps to the top grid line. Since dbScale is rowSpacing/5, -30 dB lands ten rows down,
	 * on the bottom line.
	 */
	private float dbToY(double db) {
		return (float) ((20 - db) * dbScale + topMargin);
	}

	/** Convert frequency in Hz to X coordinate */
	private float freqToX(int freq) {
		// Three decades span the plot: 20 Hz gives leftMargin and 20000 Hz gives leftMargin +
		// 3*decadeWidth.
		return (float) (decadeWidth * (Math.log10(freq / 10.0) - log2Decade) + leftMargin);
	}

	/** Draw static background grid (frequency lines and dB labels) */
	private void drawBackground() {
		Logger.log("start drawBackGround width:" + viewWidth);
		// Layout fields stay zero until the first surfaceChanged, so there is nothing yet to size
		// the bitmap with.
		if(viewWidth == 0){
			return;
		}
		Logger.log("drawBackGround start:");
		// The grid is drawn once into this bitmap; updateView copies it onto the surface on every
		// redraw.
		gridBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		gridBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		Canvas canvasTemp = new Canvas(gridBitmap);
		canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw axis title
		canvasTemp.drawText("Gain", 5, 35, labelPaint);

		// Draw horizontal dB lines and labels
		for (int i = 0; i < 11; i++) {
			// Row i is 20 - 5*i dB, matching dbLabels. The empty labels mark the odd 5 dB rows.
			int y = (int) (topMargin + i * rowSpacing);
			canvasTemp.drawLine(leftMargin, y, viewWidth - rightMargin, y, labelPaint);
			canvasTemp.drawText(dbLabels[i], 10, y + 15, labelPaint);
		}

		// Draw dB unit label
		canvasTemp.drawText("[dB]", 5, viewHeight-5, labelPaint);

		// Draw vertical frequency lines and labels
		canvasTemp.drawLine(leftMargin, topMargin, leftMargin, viewHeight - bottomMargin, labelPaint);
		for (int i = 0; i < freqSteps.length; i++) {
			float x = freqToX(freqSteps[i]);
			canvasTemp.drawLine(x, topMargin, x, viewHeight - bottomMargin, labelPaint);
			// Reduces to the leading part: 200 becomes 20, then 2; 1000 becomes 100, then 10. 30
			// becomes 3 and gets no label.
			int q = freqSteps[i] / 10;
			while (q > 10) {
				q /= 10;
			}
			if (q == 2 || q == 5 || q == 10) {
				String label = freqSteps[i] >= 1000
						? (freqSteps[i] / 1000) + "K"
						: freqSteps[i] + "";
				// The " [Hz]" suffix is added only when the view is more than twice as wide as it
				// is tall.
				if (hzLabels && freqSteps[i] == 500) {
					label += " [Hz]";
				}
				// Shifted left so the text sits roughly centred under its line.
				canvasTemp.drawText(label, x - 20, viewHeight-5, labelPaint);
			}
		}

		// Render the HLP curve
		updateView();
	}

	/**
	 * Draws the combined base-plus-overlay response of one HlpData. curve, overlayCurve and
	 * curvePath are shared fields, so every call overwrites them; the path is drawn before
	 * returning.
	 */
	private void drawCurve(HlpData settingData, Canvas canvasTemp, Paint paint){
		// Initialize curve and overlay with stored settings
		curve.setParameters(settingData.getHpFreq(), settingData.getSlopeValues()[settingData.getHpSlope()]);
		overlayCurve.setParameters(settingData.getLpFreq(), settingData.getSlopeValues()[settingData.getLpSlope()]);

		// Combine curves
		curve.add(overlayCurve);

		// curvePath is reused by every drawCurve call and by updateView.
		curvePath.reset();
		curvePath.moveTo(ResponseCurve.xAt(0), dbToY(curve.gainAt(0)));
		// Set once a sample above -30 dB has been drawn. Until then, samples at or below -30 only
		// move the pen. If no sample rises above -30, the path holds only moves and draws nothing.
		boolean curveStarted = false;
		// Build the path, skipping the part below -30 dB before the curve starts
		for (int n = 1; n < ResponseCurve.SAMPLES; n++) {
			float y = curve.gainAt(n);
			if (curveStarted) {
				if (y <= -30) {
					// Cut the curve where it crosses -30 dB
					float dy = (curve.gainAt(n - 1) - -30) / (curve.gainAt(n - 1) - y);
					float x = ResponseCurve.xAt(n - 1) + (ResponseCurve.xAt(n) - ResponseCurve.xAt(n - 1)) * dy;
					curvePath.lineTo(x, dbToY(-30));
					// Drawing ends at the first crossing, so later rises above -30 are not drawn.
					break;
				} else {
					curvePath.lineTo(ResponseCurve.xAt(n), dbToY(curve.gainAt(n)));
				}
			} else {
				if (y <= -30) {
					curvePath.moveTo(ResponseCurve.xAt(n), dbToY(curve.gainAt(n)));
				} else {
					curvePath.lineTo(ResponseCurve.xAt(n), dbToY(curve.gainAt(n)));
					curveStarted = true;
				}
			}
		}

		// Draw the curve
		canvasTemp.drawPath(curvePath, paint);
	}

	/** Draw HLP curve based on current settings */
	private void updateView() {
		Logger.log("updateView width:" + viewWidth);
		if(viewWidth == 0){
			return;
		}
		// lockCanvas returns null while the surface is not ready. Returning here skips
		// unlockCanvasAndPost, which may only follow a successful lock.
		Canvas canvasTemp = surfaceHolder.lockCanvas();
		if (canvasTemp == null) {
			return;
		}
		// Cleared to transparent first so no earlier curve shows through the translucent surface.
		canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (gridBitmap != null) {
			canvasTemp.drawBitmap(gridBitmap , 0, 0, null);
		}

		// Calculate X position of the corner frequency
		float freqX = freqToX(settings.getLpFreq());
		// Determine slope start based on speak type
		float x;
		// freqX and x are used only by the fallback branch below. Speak type 2 starts the slope a
		// sixth of a decade below the corner frequency; other types start a sixth above.
		if (settings.getSpeakType() == 2) {
			x = freqX - decadeWidth / 6;
		} else {
			x = freqX + decadeWidth / 6;
		}
		curvePath.reset();
		float y = zeroY;
		// Group B draws the three stored entries. When isChip40OrGroupB is true but isChipGroupB
		// is not, only the current settings are drawn. Every other chip uses the stepped slope
		// below.
		if(DspDataManager.isChip40OrGroupB()) {
			if(DspDataManager.isChipGroupB()) {
				//Draw yellow
				HlpData tmpData = DspDataManager.getInstance().getHandler().getModule(0);
				// Entries whose speak type differs from the current one are drawn in their own
				// colour. A matching entry only picks the paint, so the current curve is drawn
				// once, last, on top. If nothing matches, activePaint keeps its value from the
				// previous redraw.
				if(tmpData.getSpeakType() != settings.getSpeakType()) {
					drawCurve(tmpData, canvasTemp, yellowPaint);
				}else {
					activePaint = yellowPaint;
				}

				//Draw Purple
				tmpData = DspDataManager.getInstance().getHandler().getModule(1);
				if(tmpData.getSpeakType() != settings.getSpeakType()) {
					drawCurve(tmpData, canvasTemp, purplePaint);
				}else {
					activePaint = purplePaint;
				}

				//Draw Green
				tmpData = DspDataManager.getInstance().getHandler().getModule(2);
				if(tmpData.getSpeakType() != settings.getSpeakType()) {
					drawCurve(tmpData, canvasTemp, greenPaint);
				}else {
					activePaint = greenPaint;
				}

				//Draw active curve
				drawCurve(settings, canvasTemp, activePaint);
			}else {
				drawCurve(settings, canvasTemp, yellowPaint);
			}
		}else {
			// The fallback builds the curve from small straight steps instead of ResponseCurve.
			if (settings.getLpSlope() == 0) {
				// When slope is zero, draw simple horizontal line
				curvePath.moveTo(leftMargin, y);
				curvePath.lineTo(viewWidth - rightMargin, y);
			} else {
				if (settings.getSpeakType() == 2) {
					// Scale control: left endpoint of slope changes with Freq
					if (x > leftMargin) {
						// Flat run at zeroY from the left edge to the slope start. It is skipped
						// when the start already lies left of the plot.
						curvePath.moveTo(leftMargin, y);
						curvePath.lineTo(x, y);
					}
					// A higher slope gives a smaller x step, so the same drop spans fewer pixels.
					// With decadeWidth 285, slope 1 steps about 5.5 px and slope 2 about 2.7 px.
					float step = decadeWidth / (settings.getLpSlope() * 52);
					for (int n = 0; n < 157; n++) {
						// n/100 runs from 0 to 1.56, about pi/2, so the drop per step grows from 0
						// to nearly waveAmplitude, which is half a grid row.
						x += step;
						// Bend the slope downward: y = y + amplitude*(1-cos(t))
						y += waveAmplitude * (1 - Math.cos(n / 100.0));
						// Points left of the plot only move the pen, so nothing is drawn outside
						// the left margin.
						if (x < leftMargin) {
							curvePath.moveTo(x, y);
						} else {
							curvePath.lineTo(x, y);
						}
						// The loop stops when the line leaves the grid, or after 157 steps.
						if (y > bottomY || x > plotRight) {
							break;
						}
					}
				}else {
					// Scale control: right endpoint of slope changes with Freq
					if (x < plotRight) {
						// Mirror image of the branch above: a flat run from the right edge, then
						// the loop walks leftward.
						curvePath.moveTo(plotRight, y);
						curvePath.lineTo(x, y);
					}
					float step = decadeWidth / (settings.getLpSlope() * 52);
					for (int n = 0; n < 157; n++) {
						x -= step;
						// Bend the slope downward: y = y + amplitude*(1-cos(t))
						y += waveAmplitude * (1 - Math.cos(n / 100.0));
						if (x > plotRight) {
							curvePath.moveTo(x, y);
						} else {
							curvePath.lineTo(x, y);
						}
						if (y > bottomY || x < leftMargin) {
							break;
						}
					}
				}
			}
			canvasTemp.drawPath(curvePath, yellowPaint);
		}
		// Reached on every branch once the lock has succeeded.
		surfaceHolder.unlockCanvasAndPost(canvasTemp);
	}

	/** Handle surface creation (no action needed) */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/** Handle surface size changes and precompute layout values */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Ten 5 dB rows fit between the margins. Example, 1000x400: rowSpacing 28.5, dbScale 5.7,
		// decadeWidth 285.
		rowSpacing = (height - bottomMargin - topMargin) / 10f;
		// Three decades, 20 Hz to 20 kHz. Integer division drops the remainder, so the 20 kHz line
		// can fall up to 2 px short of plotRight.
		decadeWidth = (width - leftMargin - rightMargin) / 3;
		waveAmplitude = rowSpacing / 2;
		hzLabels = width > (height + height);

		// Four rows, 20 dB, below the top line; dbToY maps this y to 0 dB. The fallback slope
		// starts at this height.
		zeroY = topMargin + 4 * rowSpacing; // Y coordinate of 0 dB

		// Precompute values used in drawing the curve
		plotLeft = leftMargin;
		plotRight = width - rightMargin;
		bottomY = height - bottomMargin;
		gridHeight = height - bottomMargin - topMargin;
		dbScale = rowSpacing / 5f; // pixels per dB

		// Initialize ResponseCurve helper
		ResponseCurve.setScale(decadeWidth, leftMargin);

		// setScale above is a static call, so the scale is shared by every ResponseCurve user. It
		// must be set before drawBackground, because drawBackground reaches drawCurve and
		// ResponseCurve.xAt.
		Logger.log("surfaceChanged:" + width + "h:" + height + " height_space:" + rowSpacing);

		// Redraw static background grid
		drawBackground();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	public void reload(){
		// Re-reads the current entry so the view follows whatever the handler now returns.
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		updateView();
	}

	public void setHlpHz(int hz){
		// Edits the held settings object in place. Nothing appears on screen until the surface has
		// a size.
		settings.setHz(hz);
		updateView();
	}

	public void setHlptype(int type){
		settings.setHlpType(type);
		updateView();
	}

	public void setSpeakType(int speakType){
		// Selecting first makes getCurrentHlp return the entry for the new speak type.
		DspDataManager.getInstance().getHandler().setChannelIndex(speakType);
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		Logger.log("setSpeakType:" + settings);
		updateView();
	}

	public void onSpeakTypeChange(){
		// Re-reads only, without selecting, for changes made elsewhere.
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		Logger.log("speakTypeChange:" + settings);
		updateView();
	}
}
