/*
 * Pairs two endpoint vectors, keeping the references passed in.
 */
package com.fendefen.captureit.classes.SurfaceView.WarpGrid;

public class GridLine {
	public Vector3 p1;
	public Vector3 p2;
	public GridLine(Vector3 _p1, Vector3 _p2) {
		p1 = _p1;
		p2 = _p2;
	}

}
