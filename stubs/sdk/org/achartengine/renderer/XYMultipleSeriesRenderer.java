package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the achartengine XYMultipleSeriesRenderer: the chart-wide drawing settings and one
 * XYSeriesRenderer per series. Settings for things this chart never draws (title, legend, axis
 * titles, numeric labels, tick marks) and for panning and zooming (the view neither pans nor zooms)
 * are accepted and have no effect.
 */
public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new HashMap<>();
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor = Color.TRANSPARENT;
    private boolean showAxes = true;
    private boolean displayValues;
    private float labelsTextSize = 10;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double barSpacing;
    private float barWidth;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setShowAxes(boolean show) {
        showAxes = show;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    /** Writes every series' values above its bars. */
    public void setDisplayValues(boolean display) {
        displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    /** Labels the bar at x with text. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** The text label of the bar at x, or null. */
    public String getXTextLabel(double x) {
        return xTextLabels.get(x);
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    /** NaN when not set. */
    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    /** NaN when not set. */
    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    /** NaN when not set. */
    public double getYAxisMin() {
        return yAxisMin;
    }

    /** The gap between bars as a fraction of the bar width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    /** The bar width in pixels; 0 fits the bars to the window. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setShowTickMarks(boolean show) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLegendTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setPanLimits(double[] limits) {
    }
}
