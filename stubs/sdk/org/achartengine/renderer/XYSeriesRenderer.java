package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Stand-in for the achartengine XYSeriesRenderer: how one series is drawn.
 */
public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Whether each bar's value is written above it. */
    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }
}
