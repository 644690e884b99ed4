/*
 * Holds a cubic Bezier segment as four stroke points and estimates its length by evaluating it at
 * t = 0, 0.1, ..., 1 and summing the ten straight chords between those eleven samples; coordinate
 * gives one axis of the curve at t.
 */
package com.bradedex.zzplay.module.handwriting;

public class BezierCurve {
	public StrokePoint start;
	public StrokePoint control1;
	public StrokePoint control2;
	public StrokePoint end;

	public BezierCurve(final StrokePoint start, final StrokePoint control1,
			final StrokePoint control2, final StrokePoint end) {
		this.start = start;
		this.control1 = control1;
		this.control2 = control2;
		this.end = end;
	}
	
	public float approximateLength() {
		double pX = 0, pY = 0;
		int approximationDetail = 10;
		// A float, so each chord adds its fractional part too; ten 0.9 px chords total 9.
		float len = 0;
		
		for(int i = 0; i <= approximationDetail; i++) {
			float t = (float) i / approximationDetail;
			double x = coordinate(t, start.x, control1.x, control2.x, end.x);
			double y = coordinate(t, start.y, control1.y, control2.y, end.y);
			if(i > 0) {
				double xDiff = x - pX;
				double yDiff = y - pY;
				len += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
			}
			pX = x; pY = y;
		}
		
		return len;
	}
	
	/**
	 * Cubic Bernstein form for one axis: t = 0 gives start, t = 1 gives end, and at t = 0.5 the
	 * four weights are 0.125, 0.375, 0.375 and 0.125.
	 */
	public double coordinate(float t, float start, float c1, float c2, float end) {
		final double u = 1.0 - t;
		return start * u * u * u 
				+ 3.0 * c1 * u * u * t 
				+ 3.0 * c2 * u * t * t 
				+ end * t * t * t;
	}
}
