package com.jalnovio.base;

/**
 * A point with double coordinates. Two points are equal when both coordinates are equal.
 */
public class PointD {
	public double x, y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PointD))
			return false;
		PointD p = (PointD) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}
}
