/*
 * Lets the user trace a kana by finger, drawing ink into an offscreen bitmap while feeding points
 * to a native handwriting recognizer. onTouchEvent passes each point to addPoint, which fits a
 * Bezier curve through a sliding window of points and stamps a pen image along it, thinner as
 * smoothed speed rises. ACTION_MOVE also records integer points per stroke and sends them to the
 * recognizer. Once finished strokes equal the count set by setKana, getRecognizeResult classifies
 * them, matches the candidates against the kana and posts the outcome on the EventBus.
 */
package com.bradedex.zzplay.module.handwriting;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.voltmemomobile.PackCore.MethodCore;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.RecognizerHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.StatTracker;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HandWritingView extends View {

	private Resources resources;
	private Paint paint = new Paint();
	private int kanaImageId;
	public int getKanaImageId() {
		return kanaImageId;
	}

	private KanaDictionary.KanaEntry kana;
	
	/**
	 * Offscreen layer that holds all ink and that onDraw copies to the screen; ensureBitmap
	 * creates it, with strokeCanvas, on the first drawn curve.
	 */
	private Bitmap strokeBitmap = null;
	private Canvas strokeCanvas = null;
	private Rect invalidRect = new Rect();
	/**
	 * Width at the end of the last drawn curve, reused as the start width of the next so joined
	 * curves have no step.
	 */
	private float lastStrokeWidth;
	
	private boolean recognizeOpen = true; // 是否开启实时手写识别
	/**
	 * Set from recognizerOpen; feeding and classifying run only while it equals 1, and
	 * initRecognizer opens a model only while it is 0.
	 */
	private int recognizerHandle = 0; // 手写识别模型句柄
	/**
	 * Also the strokePoints index that ACTION_MOVE writes to: the first stroke uses list 0, and
	 * each ACTION_UP with recognition active moves to the next.
	 */
	private int handWriteCount = 0; // 当前书写的汉字笔划数
	private int candidateCount = 10; // 识别结果中候选汉字的个数
	private int characterStrokes = 0; // 当前正在识别的手写字笔划数
	
	/**
	 * One list of {x, y} integer pairs per stroke, appended empty on every ACTION_DOWN; emptied by
	 * clear and after a matching recognition.
	 */
	private ArrayList<ArrayList<int[]>> strokePoints = new ArrayList<ArrayList<int[]>>();
	
	private float scale = 1.0f;
	
	private float smoothedSpeed;
	private float smoothing;
	private int maxWidth;
	private int minWidth;
	private float downX;
	private float downY;
	private RectF dirtyRect;
	
	private List<StrokePoint> points;
	private Bitmap penBitmap;

	public HandWritingView(final Context context, final AttributeSet attr) {
		super(context, attr);
		
		final TypedArray styledAttrs = context.getTheme()
				.obtainStyledAttributes(attr, R.styleable.HandWritingView, 0, 0);
		
		try {
			// The defaults apply when an attribute is absent.
			minWidth = styledAttrs.getDimensionPixelSize(R.styleable.HandWritingView_hw_minWidth, dpToPx(3));
			maxWidth = styledAttrs.getDimensionPixelSize(R.styleable.HandWritingView_hw_maxWidth, dpToPx(45));
			smoothing = styledAttrs.getFloat(R.styleable.HandWritingView_hw_smoothing, 0.9f);
			paint.setColor(styledAttrs.getColor(R.styleable.HandWritingView_hw_penColor, Color.BLACK));
		} finally {
			styledAttrs.recycle();
		}
		
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		dirtyRect = new RectF();
		
		// Runs after the widths are read, since resetStroke derives the starting width from them;
		// strokeBitmap is still null, so no bitmap is made yet.
		loadPenBitmap();
	
		resetStroke();
	}

	private int dpToPx(final float dp) {
		// Scales by physical horizontal dpi over 160 rather than by display density; at 320 xdpi,
		// dpToPx(3) returns 6.
		final float scale = this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;		
		return Math.round(dp * scale);
	}

	public void resetStroke() {
		this.points = new ArrayList<StrokePoint>();
		
		smoothedSpeed = 0;
		// Integer average of the limits: with 3 and 45 px, 48 / 2 gives 24.
		lastStrokeWidth = ((minWidth + maxWidth) / 2);
		
		// An existing bitmap is swapped for a blank one at the current view size; otherwise it
		// stays null until the first curve is drawn.
		if (strokeBitmap != null) {
			strokeBitmap = null;
			this.ensureBitmap();
		}
		this.invalidate();
	}
	
	/**
	 * Resets recognition state as well as ink: stroke count, recorded points and the native
	 * character buffer; the bitmap is kept and wiped to transparent.
	 */
	public void clear() {
		this.handWriteCount = 0;
		this.strokePoints.clear();
		if (this.recognizerHandle == 1) {
			MethodCore.characterClear(RecognizerHolder.getCharacterHandle());
		}
		
		this.points.clear();
		this.points = null;
		this.points = new ArrayList<StrokePoint>();
		
		smoothedSpeed = 0;
		lastStrokeWidth = ((minWidth + maxWidth) / 2);
		
		if (strokeCanvas != null) {
			strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		resources = null;
		System.gc();
		this.invalidate();
	}
	
	/**
	 * Clears while strokeCanvas and points still exist, then recycles both bitmaps.
	 */
	public void release() {
		clear();
		
		this.paint = null;
		this.strokeCanvas = null;
		
		if (strokeBitmap != null) {
			strokeBitmap.recycle();
			strokeBitmap = null;
		}
		
		if (penBitmap != null) {
			penBitmap.recycle();
			penBitmap = null;
		}
	}
	
	public void loadPenBitmap() {
        final Context context = this.getContext();
		resources = context.getResources();
		
		Options options = new Options();
		// Only alpha is decoded; Android draws an ALPHA_8 bitmap in the paint's color, so stamps
		// take the pen color.
		options.inPreferredConfig = Bitmap.Config.ALPHA_8;

		penBitmap = BitmapFactory.decodeResource(resources, R.drawable.pen_bg, options);
	}

	// 设置要书写的假名
	public boolean setKana(final KanaDictionary.KanaEntry kana) {
		// 多个字符的假名笔迹缩小
		if (kana.kana.length() > 1) {
			// scale is set before the image lookup, so it changes even when false is returned and
			// the previous kana stays.
			scale = 0.8f;
		} else {
			scale = 1.0f;
		}
		final int imageResId = kanaImageResource(kana.kana, kana.romaji);
		if (imageResId != 0) {
			this.kana = kana;
			kanaImageId = imageResId;
			this.setCharacterStrokes(kana.stroke);
		} else {
			return false;
		}
		return true;
	}
	/**
	 * The first character picks the prefix and the romaji completes the name, e.g. hiragana with
	 * romaji ka gives hiragana_ka; null or empty text gives 0.
	 */
	private int kanaImageResource(String hira, String roma) {
		if (TextUtils.isEmpty(hira)) {
			return 0;
		}
		String name;
		char c = hira.charAt(0);
		if (AppUtil.isHiragana(c)) {
			name = "hiragana_" + roma;
		} else {
			name = "katakana_" + roma;
		}
		return AppUtil.getDrawableResId(name);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (strokeBitmap != null)
			canvas.drawBitmap(strokeBitmap, 0, 0, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	    // Each layout pass hands the new size to RecognizerHolder; the model opens only while
	    // recognizerHandle is 0.
	    if (recognizeOpen) initRecognizer();
	}
	
	public void setRecognizeOpen(boolean open) {
		// Tests the old value, so initRecognizer runs whenever recognition was off, even when open
		// is false.
		if (!this.recognizeOpen) initRecognizer(); //重新打开识别的时候，启动识别器
		this.recognizeOpen = open;
	}
	
	public void initRecognizer() {
		RecognizerHolder.setSize(getMeasuredWidth(), getMeasuredHeight());
		if (this.recognizerHandle == 0)
			openRecognizer(AppUtil.getDataDir() + "zz_model_v7.dat");		
	}
	
	private void openRecognizer(String modelPath) {
		// Any open model is closed first; the returned value becomes the handle, and the rest of
		// the view treats 1 as open.
		if (this.recognizerHandle != 0) {
			MethodCore.recognizerClose(RecognizerHolder.getRecognizerHandle());
			this.recognizerHandle = 0;
		}
		this.recognizerHandle = MethodCore.recognizerOpen(RecognizerHolder.getRecognizerHandle(), modelPath);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
		
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	this.getParent().requestDisallowInterceptTouchEvent(true);
			
			// Each stroke starts with zero speed, middle width and an empty window, so its first
			// curve does not join the previous stroke.
			smoothedSpeed = 0;
			lastStrokeWidth = ((minWidth + maxWidth) / 2);
			
			points.clear();
			this.downX = x;
			this.downY = y;
			addPoint(new StrokePoint(x, y));
			// Only MOVE points enter this list and the recognizer; DOWN and UP coordinates do not.
			strokePoints.add(new ArrayList<int[]>());
            break;
        case MotionEvent.ACTION_UP:
        	// Counted before the check below: for a three-stroke kana, the third ACTION_UP brings
        	// the count to 3 and triggers classification.
        	if (recognizeOpen && this.recognizerHandle == 1) this.handWriteCount++;
        	
			updateDirtyRect(x, y);
			addPoint(new StrokePoint(x, y));
			
			getParent().requestDisallowInterceptTouchEvent(true);
			points.clear();

			if(recognizeOpen && this.recognizerHandle == 1 && this.handWriteCount == this.characterStrokes) {
				getRecognizeResult();
			}
        	break;
        case MotionEvent.ACTION_MOVE:
        {
        	updateDirtyRect(x, y);
			addPoint(new StrokePoint(x, y));
			if(recognizeOpen && this.recognizerHandle == 1) {
				// Compares truncated pixels, so moves at 10.2 and 10.8 on the same y both become
				// 10 and the second is skipped.
				if (!isDuplicatePoint(this.handWriteCount, (int)x, (int)y)) {
					addStrokePoint(this.handWriteCount, (int)x, (int)y);
					MethodCore.characterAdd(RecognizerHolder.getCharacterHandle(), this.handWriteCount, (int)x, (int)y);
				}
			}
        }
            break;
        default:
            return false;
        }
        
		// Padded by maxWidth per side, since a stamp reaches its width beyond its centre and that
		// width is at most maxWidth times scale.
		invalidate((int)(dirtyRect.left - maxWidth), (int)(dirtyRect.top - maxWidth),
				(int)(dirtyRect.right + maxWidth), (int)(dirtyRect.bottom + maxWidth));
        
        return true;
	}
	
	// 判断该点是否与当前笔画最后记录的点重复。如果重复则不记录也不传给模型进行识别。
	public boolean isDuplicatePoint(int strokeIndex, int x, int y) {
		// Out-of-range indexes and empty strokes count as new; only the last point is compared, so
		// returning to an earlier spot is recorded.
		if (strokeIndex >= this.strokePoints.size()) {
			return false;
		}
		
		ArrayList<int[]> currStroke = this.strokePoints.get(strokeIndex);
		if(currStroke.size() == 0) {
			return false;
		} else {
			int[] point = currStroke.get(currStroke.size() - 1);
			if(point.length != 2) {
				return false;
			} else {
				return (point[0] == x && point[1] == y);
			}
		}
	}
	
	public int getHandWriteCount() {
		return this.handWriteCount;
	}
	
	// 获取当前笔迹的识别结果
	public void getRecognizeResult() {
		long resultHandle = 0;
		// Classification runs only if the native buffer holds strokes, and the buffer is emptied
		// right after.
		int strokeSize = (int)MethodCore.characterStrokesSize(RecognizerHolder.getCharacterHandle());
		if(strokeSize > 0) {
			resultHandle = MethodCore.recognizerClassify(RecognizerHolder.getRecognizerHandle(), RecognizerHolder.getCharacterHandle(), candidateCount);
			// 以上调用函数完成手写识别后，如果需要进行后续的手写识别，需要将已经提交给识别模型的笔画笔迹在识别结果候选结果获得后擦除。
			MethodCore.characterClear(RecognizerHolder.getCharacterHandle());
		}

		// Builds candidates and scores as "c1,c2;s1,s2" in matching order, which
		// handleRecognizeResult splits back apart.
		StringBuffer chars = new StringBuffer();
		StringBuffer scores = new StringBuffer();
		if(resultHandle != 0) {
			if (kana != null) {
				for(int i = 0; i < MethodCore.resultSize(resultHandle); i++) {
					chars.append(MethodCore.resultValue(resultHandle, i) + ",");
					scores.append(MethodCore.resultScore(resultHandle, i) + ",");
				}
				chars.deleteCharAt(chars.length() - 1);
				scores.deleteCharAt(scores.length() - 1);
				boolean rightResult = handleRecognizeResult(chars.toString() + ";" + scores.toString());
				if(rightResult) {
					// Points are reported and cleared only on a match; on a mismatch they remain,
					// and handWriteCount is not reset here.
					StatTracker.trackStrokes(kana.kana, this.strokePoints, rightResult);
					this.strokePoints.clear();
				}
			}
			MethodCore.resultDestroy(resultHandle);
		} else {
			EventBus.getDefault().post(new EventModels.StrokeResult(false, this.kana.kana, null));
		}
	}
	
	private boolean handleRecognizeResult(String result) {
		if (TextUtils.isEmpty(result)) {
			return false;
		}
		String[] r = result.split(";");
		if (r.length != 2) {
			return false;
		}
		String[] chars = r[0].split(",");
		String[] scores = r[1].split(",");
		
		boolean rst = KanaMatcher.match(chars, scores, kana.kana, 1);
		EventBus.getDefault().post(new EventModels.StrokeResult(rst, this.kana.kana, this.strokePoints));
		return rst;
	}
	
	public void addStrokePoint(int strokeIndex, int x, int y) {
		if (strokeIndex >= this.strokePoints.size()) {
			return;
		}
		
		ArrayList<int[]> currStroke = this.strokePoints.get(strokeIndex);
		currStroke.add(new int[]{x, y});

	}
	
	public void setCharacterStrokes(int strokes) {
		this.characterStrokes = strokes;
	}

	private void ensureBitmap() {
		if (strokeBitmap == null) {
			strokeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			strokeCanvas = null;
			strokeCanvas = new Canvas(strokeBitmap);
		}
	}

	private void updateDirtyRect(final float eventX, final float eventY) {
		dirtyRect.left = Math.min(downX, eventX);
		dirtyRect.right = Math.max(downX, eventX);
		dirtyRect.top = Math.min(downY, eventY);
		dirtyRect.bottom = Math.max(downY, eventY);
	}

	private void addPoint(final StrokePoint newPoint) {
		points.add(newPoint);
		// At three points the first is duplicated, giving [p0, p0, p1, p2], so the first curve
		// runs p0 to p1; each later point draws the curve between items 1 and 2, one point behind
		// the newest touch.
		if (points.size() > 2) {
			if(points.size() == 3) points.add(0, points.get(0));

			final ControlPoints controls = computeControlPoints(
					points.get(0), points.get(1), points.get(2));
			final StrokePoint c2 = controls.second;

			final ControlPoints controls2 = computeControlPoints(
					points.get(1), points.get(2), points.get(3));
			// Adjacent curves take their controls at a shared point from the same triple, so their
			// tangents line up there.
			final StrokePoint c3 = controls2.first;

			final BezierCurve curve = new BezierCurve(points.get(1), c2, c3,
					points.get(2));

			final StrokePoint startPoint = curve.start;
			final StrokePoint endPoint = curve.end;

			float velocity = endPoint.speedFrom(startPoint);
			if (Float.isNaN(velocity)) {
				velocity = 0;
			}

			// With smoothing 0.9, a velocity of 2 after a smoothed speed of 1 gives 1.9.
			final float speed = (velocity * smoothing)
					+ (smoothedSpeed * (1 - smoothing));
			final float newWidth = strokeWidth(speed);
			drawCurve(curve, lastStrokeWidth, newWidth);

			smoothedSpeed = speed;
			lastStrokeWidth = newWidth;
			
			points.remove(0);
		}
	}
	
	/**
	 * Shifts the midpoints of s1s2 and s2s3 so the line joining them passes through s2, at the
	 * point splitting it by the segment lengths. For (0,0), (10,0), (10,10): midpoints (5,0) and
	 * (10,5), k = 0.5, cm = (7.5,2.5), controls (7.5,-2.5) and (12.5,2.5). Three coincident points
	 * give k = 0 / 0, so NaN.
	 */
	private ControlPoints computeControlPoints(StrokePoint s1, StrokePoint s2, StrokePoint s3) {
		final float dx1 = s1.x - s2.x;
		final float dy1 = s1.y - s2.y;

		final float dx2 = s2.x - s3.x;
		final float dy2 = s2.y - s3.y;

		final StrokePoint m1 = new StrokePoint((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f);
		final StrokePoint m2 = new StrokePoint((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f);

		final float len1 = (float) Math.sqrt((dx1 * dx1) + (dy1 * dy1));
		final float len2 = (float) Math.sqrt((dx2 * dx2) + (dy2 * dy2));

		final float dxm = (m1.x - m2.x);
		final float dym = (m1.y - m2.y);

		final float k = len2 / (len1 + len2);
		final StrokePoint cm = new StrokePoint(m2.x + (dxm * k), m2.y + (dym * k));

		final float tx = s2.x - cm.x;
		final float ty = s2.y - cm.y;

		return new ControlPoints(new StrokePoint((m1.x + tx), m1.y + ty), new StrokePoint((m2.x + tx), m2.y + ty));
	}
	
	private void drawCurve(final BezierCurve curve, final float width1,
            final float width2) {	
		ensureBitmap();
	
		final float originalWidth = paint.getStrokeWidth();
		final float widthDelta = width2 - width1;
		// About one stamp per pixel of length; curves under 1 px draw nothing, and since i stays
		// below drawSteps the end point itself is not stamped.
		final float drawSteps = (float) Math.floor(curve.approximateLength());

		for (int i = 0; i < drawSteps; i++) {
			// Calculate the Bezier (x, y) coordinate for this step.
			final float t = ((float) i) / drawSteps;

			final float tt = t * t;
			final float ttt = tt * t;
			final float u = 1 - t;
			final float uu = u * u;
			final float uuu = uu * u;

			float x = (uuu * curve.start.x);
			x += (3 * uu * t * curve.control1.x);
			x += (3 * u * tt * curve.control2.x);
			x += (ttt * curve.end.x);

			float y = (uuu * curve.start.y);
			y += (3 * uu * t * curve.control1.y);
			y += (3 * u * tt * curve.control2.y);
			y += (ttt * curve.end.y);

			// Width follows t cubed, so halfway along it has moved only an eighth of the change.
			paint.setStrokeWidth((width1 + (ttt * widthDelta)) * scale);
			// Compared with the width paint held on entry: from 20 px, a step of 24 px or more is
			// not stamped.
			if (paint.getStrokeWidth() - originalWidth < 4) {
				drawStamp(x, y);
				expandDirtyRect(x, y);
			}
		}
	}
	
	private void drawStamp(float x, float y) {
		invalidRect.left = (int) (x - paint.getStrokeWidth());
		invalidRect.top = (int) (y - paint.getStrokeWidth());
		invalidRect.right = (int) (x + paint.getStrokeWidth());
		invalidRect.bottom = (int) (y + paint.getStrokeWidth());
		strokeCanvas.drawBitmap(penBitmap, null, invalidRect, paint);
	}

	private void expandDirtyRect(final float historicalX,
			final float historicalY) {
		if (historicalX < dirtyRect.left) {
			dirtyRect.left = historicalX;
		} else if (historicalX > dirtyRect.right) {
			dirtyRect.right = historicalX;
		}

		if (historicalY < dirtyRect.top) {
			dirtyRect.top = historicalY;
		} else if (historicalY > dirtyRect.bottom) {
			dirtyRect.bottom = historicalY;
		}
		
	}

	private float strokeWidth(final float velocity) {
		// With maxWidth 45 and minWidth 3: speed 0 gives 45, speed 2 gives 15, speed 20 gives
		// about 2.1, raised to 3.
		return Math.max(maxWidth / (velocity + 1), minWidth);
	}
	
	public Bitmap exportBitmap(final int width, final int height, int background) {
		// Null before the first curve or after release; otherwise the whole ink layer is scaled to
		// width by height over a filled background.
		if (strokeBitmap == null || strokeBitmap.isRecycled() ) return null;
		
		final Bitmap hwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas cacheCanvas = new Canvas(hwBitmap);
        
        cacheCanvas.drawColor(background);
        //draw strokeBitmap
        Rect hwsrc = new Rect(0, 0, strokeBitmap.getWidth(), strokeBitmap.getHeight());
        Rect hwdst = new Rect(0, 0, width, height);
        cacheCanvas.drawBitmap(strokeBitmap, hwsrc, hwdst, null);
        
        return hwBitmap;
	}
	
	public Bitmap exportBitmapWithShadow(final int width, final int height, int background, float shadowRadius, float shadowOffestX, float shadowOffestY) {
		if (strokeBitmap == null || strokeBitmap.isRecycled() ) return null;
		
		// Written as !(r > 0) so zero, negative and NaN radii all fall back to the plain export.
		if (!(shadowRadius > 0)) return exportBitmap(width, height, background);
		
		// A margin of twice the radius on each side: radius 5 around 100 by 100 gives 120 by 120,
		// with the card at (10,10).
		final Bitmap hwBitmap = Bitmap.createBitmap(width + (int)(shadowRadius*2*2), height + (int)(shadowRadius*2*2), Bitmap.Config.ARGB_8888);
        final Canvas cacheCanvas = new Canvas(hwBitmap);
		
        final Paint shadow = new Paint();
        shadow.setColor(background);
        shadow.setShadowLayer(shadowRadius, shadowOffestX, shadowOffestY, Color.GRAY);
        
        // The margin gets a color resource; the card drawn next uses the background color and
        // casts a gray shadow.
        cacheCanvas.drawColor(getResources().getColor(R.color.wechat_circle_bg_color));
        // 留白一定范围不画blur
        cacheCanvas.drawRect(shadowRadius*2, shadowRadius*2, shadowRadius*2+width, shadowRadius*2+height, shadow);
        //draw strokeBitmap
        Rect hwsrc = new Rect(0, 0, strokeBitmap.getWidth(), strokeBitmap.getHeight());
        Rect hwdst = new Rect((int)(shadowRadius*2), (int)(shadowRadius*2), (int)(shadowRadius*2+width), (int)(shadowRadius*2+height));
        cacheCanvas.drawBitmap(strokeBitmap, hwsrc, hwdst, null);
        
        return hwBitmap;
	}
}
