/*
 * Holds the four corners of a quadrilateral outline as separate mutable points and reports which
 * corner, if any, lies within a square tolerance of a given point. Callers fill the corners
 * through the four-point constructor or the setters, and the hit test needs all four to be set.
 */
package com.ixnotec.bc.opencv;

import org.opencv.core.Point;

public class ImageContourPoints {
    private Point mTopLeftPoint;
    private Point mTopRightPoint;
    private Point mBottomRightPoint;
    private Point mBottomLeftPoint;

    /**
     * Pairs a corner that was hit with its code. p is the same Point object stored in the outline,
     * so moving p moves that corner, while px and py are copies taken at construction.
     */
    public static class CPoint {
        public Point p;
        public int position;
        public double px;
        public double py;
        CPoint(Point point, int index){
            this.px = point.x;
            this.py = point.y;
            this.p = point;
            this.position = index;
        }
    }

    /**
     * Arguments come in top-left, top-right, bottom-left, bottom-right order, which differs from
     * the order of the fields.
     */
    public ImageContourPoints(Point mTopLeftPoint, Point mTopRightPoint, Point mBottomLeftPoint, Point mBottomRightPoint) {
        this.mTopLeftPoint = mTopLeftPoint;
        this.mTopRightPoint = mTopRightPoint;
        this.mBottomRightPoint = mBottomRightPoint;
        this.mBottomLeftPoint = mBottomLeftPoint;
    }

    public ImageContourPoints() {

    }

    public Point getmTopRightPoint() {
        return mTopRightPoint;
    }

    public void setmTopRightPoint(Point mTopRightPoint) {
        this.mTopRightPoint = mTopRightPoint;
    }

    public Point getmBottomLeftPoint() {
        return mBottomLeftPoint;
    }

    public void setmBottomLeftPoint(Point mBottomLeftPoint) {
        this.mBottomLeftPoint = mBottomLeftPoint;
    }

    public Point getmBottomRightPoint() {
        return mBottomRightPoint;
    }

    public void setmBottomRightPoint(Point mBottomRightPoint) {
        this.mBottomRightPoint = mBottomRightPoint;
    }

    public Point getmTopLeftPoint() {
        return mTopLeftPoint;
    }

    public void setmTopLeftPoint(Point mTopLeftPoint) {
        this.mTopLeftPoint = mTopLeftPoint;
    }

    /**
     * Inclusive square test: both axis differences must be within distance, so with distance 40 a
     * point 40 to the right and 40 down still counts.
     */
    private boolean isNear(Point source, Point point, int distance) {
        return Math.abs(point.x - source.x) <= distance && Math.abs(point.y - source.y) <= distance;
    }

    /**
     * Checks top-left, top-right, bottom-right and bottom-left in that order and returns the first
     * hit, coded 0, 1, 3 and 2; returns null when no corner is near.
     */
    public CPoint isNearContourPoint(Point p, int distance) {
        if (isNear(mTopLeftPoint, p, distance)) {
            return new CPoint(mTopLeftPoint, 0);
        } else if (isNear(mTopRightPoint, p, distance)) {
            return new CPoint(mTopRightPoint, 1);
        } else if (isNear(mBottomRightPoint, p, distance)) {
            return new CPoint(mBottomRightPoint, 3);
        } else if (isNear(mBottomLeftPoint, p, distance)) {
            return new CPoint(mBottomLeftPoint, 2);
        } else {
            return null;
        }
    }
}
