/*
 * Pairs two control points around a stroke point: first on the previous point's side, second on
 * the next's.
 */
package com.bradedex.zzplay.module.handwriting;

public class ControlPoints {
	public StrokePoint first;
	public StrokePoint second;
	
	public ControlPoints(final StrokePoint first, final StrokePoint second) {
		this.first = first;
		this.second = second;
	}
}
