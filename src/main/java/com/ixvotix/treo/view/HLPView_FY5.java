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

import com.ixvotix.treo.FY5_EQActivity;
import com.ixvotix.troe.R;

import app.eq.model.HlpData;
import app.audio.DspDataManager;
import app.log.Logger;
import curve.ResponseCurve;

/**
 * Same graph as HLPView, but always draws four stored entries with colours chosen through the
 * speak type index map.
 */
public class HLPView_FY5 extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Only values whose leading part reduces to 2, 5 or 10 are labelled: 20, 50, 100 and so on up
	 * to 20K.
	 */
	private int[] freqSteps = {20,30,40,50,60,70,80,90,100,200,300,400,500,600,700,800,900,
			1000,2000,3000,4000,5000,6000,7000,8000,9000,10000,20000};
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
	/**
	 * Indexed by the values in FY5_EQActivity.speakTypeIndexMap, which must therefore lie in 0..3.
	 */
	private Paint[] bandPaints;
	private Paint activePaint;
	private Context context;
	private Path curvePath;
	private int carIndex;


	public HLPView_FY5(Context context) {
		this(context, null);
	}

	public HLPView_FY5(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HLPView_FY5(Context context, AttributeSet attrs, int defStyleAttr) {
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

		// Configure 4 band color curve paints
		bandPaints = new Paint[4];
		for(int i=0; i<4; i++){
			bandPaints[i] = new Paint();
			bandPaints[i].setStrokeWidth(4);
			bandPaints[i].setStyle(Paint.Style.STROKE);
			bandPaints[i].setTextSize(35);
		}
		bandPaints[3].setColor(context.getResources().getColor(R.color.color_1));
		bandPaints[0].setColor(context.getResources().getColor(R.color.color_2));
		bandPaints[1].setColor(context.getResources().getColor(R.color.color_3));
		bandPaints[2].setColor(context.getResources().getColor(R.color.color_4));

		// Kept when no stored entry matches the current speak type.
		activePaint = bandPaints[0];

		curvePath = new Path();

		// Setup translucent surface
		surfaceHolder = getHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		surfaceHolder.addCallback(this);
	}

	// dB labels for the horizontal grid lines
	private static final String[] dbLabels = {"20","","10","","0","","-10","","-20","","-30"};

	private float dbToY(double db) {
		// 20 dB maps to the top line and -30 dB to the bottom line, ten rows of 5 dB.
		return (float) ((20 - db) * dbScale + topMargin);
	}

	/** Convert frequency in Hz to X coordinate */
	private float freqToX(int freq) {
		// 20 Hz gives leftMargin and 20000 Hz gives leftMargin + 3*decadeWidth. freq / 10
		// truncates, and inputs below 10 give log10(0).
		return (float) (decadeWidth * (Math.log10(freq / 10) - log2Decade) + leftMargin);
	}

	/** Draw static background grid (frequency lines and dB labels) */
	private void drawBackground() {
		Logger.log("start drawBackGround width:" + viewWidth);
		// Layout fields stay zero until surfaceChanged.
		if(viewWidth == 0){
			return;
		}
		Logger.log("drawBackGround start:");
		gridBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		gridBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		Canvas canvasTemp = new Canvas(gridBitmap);
		canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw axis title
		canvasTemp.drawText("Gain", 5, 35, labelPaint);

		// Draw horizontal dB lines and labels
		for (int i = 0; i < 11; i++) {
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
			// Example: 2000 reduces to 200, 20, then 2; 30 becomes 3 and gets no label.
			int q = freqSteps[i] / 10;
			while (q > 10) {
				q /= 10;
			}
			if (q == 2 || q == 5 || q == 10) {
				String label = freqSteps[i] >= 1000
						? (freqSteps[i] / 1000) + "K"
						: freqSteps[i] + "";
				if (hzLabels && freqSteps[i] == 500) {
					label += " [Hz]";
				}
				canvasTemp.drawText(label, x - 20, viewHeight-5, labelPaint);
			}
		}

		// Render the HLP curve
		updateView();
	}

	/**
	 * curve, overlayCurve and curvePath are shared, so every call overwrites them.
	 */
	private void drawCurve(HlpData settingData, Canvas canvasTemp, Paint paint){
		// Initialize curve and overlay with stored settings
		curve.setParameters(settingData.getHpFreq(), settingData.getSlopeValues()[settingData.getHpSlope()]);
		overlayCurve.setParameters(settingData.getLpFreq(), settingData.getSlopeValues()[settingData.getLpSlope()]);

		// Combine curves
		curve.add(overlayCurve);

		curvePath.reset();
		curvePath.moveTo(ResponseCurve.xAt(0), dbToY(curve.gainAt(0)));
		// Samples at or below -30 only move the pen until one above -30 has been drawn.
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

	private Paint paintFor(int i){
		// Maps a stored entry index to a colour slot for the current car; carIndex must be a valid
		// row of the map.
		i = FY5_EQActivity.speakTypeIndexMap[carIndex][i];
		return bandPaints[i];
	}

	/** Draw HLP curve based on current settings */
	private void updateView() {
		Logger.log("updateView width:" + viewWidth);
		if(viewWidth == 0){
			return;
		}
		// A null canvas means the surface is not ready; unlockCanvasAndPost may only follow a
		// successful lock.
		Canvas canvasTemp = surfaceHolder.lockCanvas();
		if (canvasTemp == null) {
			return;
		}
		canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (gridBitmap != null) {
			canvasTemp.drawBitmap(gridBitmap , 0, 0, null);
		}

		// Corner frequency and speak type are evaluated but not used here
		freqToX(settings.getLpFreq());
		settings.getSpeakType();
		curvePath.reset();
		// Must be read before the loop, because paintFor indexes the map with it.
		carIndex = DspDataManager.getInstance().getHandler().getCarSettings().getCarIndex();
		// Draw the other curves and remember the paint of the active one
		for(int i=0; i<4; i++){
			HlpData tmpData = DspDataManager.getInstance().getHandler().getModule(i);
			// The matching entry only picks the paint and is drawn last, on top. If none matches,
			// activePaint keeps its previous value.
			if(tmpData.getSpeakType() != settings.getSpeakType()) {
				drawCurve(tmpData, canvasTemp, paintFor(i));
			}else {
				activePaint = paintFor(i);
			}
		}

		//Draw active curve
		drawCurve(settings, canvasTemp, activePaint);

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
		rowSpacing = (height - bottomMargin - topMargin) / 10f;
		// Three decades across the plot. Integer division can leave the 20 kHz line up to 2 px
		// short of plotRight.
		decadeWidth = (width - leftMargin - rightMargin) / 3;
		waveAmplitude = rowSpacing / 2;
		hzLabels = width > (height + height);

		// dbToY maps this y to -5 dB.
		zeroY = topMargin + 5 * rowSpacing; // Y coordinate of 0 dB

		// Precompute values used in drawing the curve
		plotLeft = leftMargin;
		plotRight = width - rightMargin;
		bottomY = height - bottomMargin;
		gridHeight = height - bottomMargin - topMargin;
		dbScale = rowSpacing / 5f; // pixels per dB

		// Initialize ResponseCurve helper
		ResponseCurve.setScale(decadeWidth, leftMargin);

		// setScale above is static and shared; it must be set before drawBackground reaches
		// drawCurve.
		Logger.log("surfaceChanged:" + width + "h:" + height + " height_space:" + rowSpacing);

		// Redraw static background grid
		drawBackground();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	public void reload(){
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		updateView();
	}

	public void setHlpHz(int hz){
		// Edits the held settings in place; nothing is drawn before the surface has a size.
		settings.setHz(hz);
		updateView();
	}

	public void setHlptype(int type){
		settings.setHlpType(type);
		updateView();
	}

	public void setSpeakType(int speakType){
		// Selecting first makes getCurrentHlp return the new speak type's entry.
		DspDataManager.getInstance().getHandler().setChannelIndex(speakType);
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		Logger.log("setSpeakType:" + settings);
		updateView();
	}

	public void onSpeakTypeChange(){
		settings = DspDataManager.getInstance().getHandler().getHlpData();
		Logger.log("speakTypeChange:" + settings);
		updateView();
	}
}
