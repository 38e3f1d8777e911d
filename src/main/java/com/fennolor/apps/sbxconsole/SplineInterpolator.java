package com.fennolor.apps.sbxconsole;

import android.graphics.PointF;

/**
 * Computes cubic Bezier control points so that consecutive segments through the knots join with
 * matching first and second derivatives.
 */
public class SplineInterpolator
{
	/**
	 * Output arrays must already hold knots.length-1 PointF objects; these are filled in place.
	 */
	public static void computeControlPoints(PointF [] knots, PointF [] firstControlPoints, PointF [] secondControlPoints)
	{
		if (knots == null) throw new RuntimeException("knots");
		int n = knots.length - 1;
		if (n < 1)
			throw new RuntimeException("At least two knot points required for knots");
		// With two knots, the control points sit at one third and two thirds of the segment. The
		// second is (P0 + 2·P1)/3.
		if (n == 1)
		{   // special case: Bezier curve should be a straight line
			firstControlPoints[0].x = (2 * knots[0].x + knots[1].x) / 3.0f;
			firstControlPoints[0].y = (2 * knots[0].y + knots[1].y) / 3.0f;

			// 3P1 = 2P0 + P3
			secondControlPoints[0].x = 2 * firstControlPoints[0].x - knots[0].x;
			secondControlPoints[0].y = 2 * firstControlPoints[0].y - knots[0].y;
			return;
		}

		// Calculate first Bezier control points
		// Right hand side vector
		float [] rhs = new float[n];

		// Set right hand side X values
		for (int i = 1; i < n - 1; ++i)
			rhs[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
		rhs[0] = knots[0].x + 2 * knots[1].x;
		// This end row pairs with the 3.5 diagonal used for the last row in solveTridiagonal. The
		// two must change together.
		rhs[n - 1] = (8 * knots[n - 1].x + knots[n].x) / 2.0f;
		// Get first control points X-values
		float[]  x = solveTridiagonal(rhs);

		// Set right hand side Y values
		for (int i = 1; i < n - 1; ++i)
			rhs[i] = 4 * knots[i].y + 2 * knots[i + 1].y;
		rhs[0] = knots[0].y + 2 * knots[1].y;
		rhs[n - 1] = (8 * knots[n - 1].y + knots[n].y) / 2.0f;
		// Get first control points Y-values
		float[]  y = solveTridiagonal(rhs);

		// Fill output arrays.
		int i;
		for (i = 0; i < n; ++i)
		{
			// First control point
			firstControlPoints[i].x = x[i];
			firstControlPoints[i].y = y[i];
			// Second control point
			if (i < n - 1)
			{
				secondControlPoints[i].x = 2 * knots[i + 1].x - x[i + 1];
				secondControlPoints[i].y = 2 * knots[i + 1].y - y[i + 1];
			}
			else
			{
				// The last second control point is the midpoint between the end knot and the last
				// first control point.
				secondControlPoints[i].x = (knots[n].x + x[n - 1]) / 2.0f;
				secondControlPoints[i].y = (knots[n].y + y[n - 1]) / 2.0f;
			}
		}
	}

	/**
	 Solves a tridiagonal system for one of coordinates (x or y) 
	 of first Bezier control points.
	Parameters:
	rhs - Right hand side vector.
	 * @return Solution vector.
	 */
	private static float[] solveTridiagonal(float[] rhs)
	{
		int n = rhs.length;
		float[] x = new float[n];    // Solution vector.
		float[] tmp = new float[n];  // Temp workspace.

		float b = 2.0f;
		x[0] = rhs[0] / b;
		for (int i = 1; i < n; i++) // Decomposition and forward substitution.
		{
			tmp[i] = 1 / b;
			// The diagonal is 2 on the first row, 4 inside and 3.5 on the last, matching how rhs
			// is built.
			b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
			x[i] = (rhs[i] - x[i - 1]) / b;
		}
		for (int i = 1; i < n; i++)
			x[n - i - 1] -= tmp[n - i] * x[n - i]; // Backsubstitution.

		return x;
	}
}
