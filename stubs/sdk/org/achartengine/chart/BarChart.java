/*
 * Draws in three passes that share one heaps map, cleared between them: paint the margins, then
 * find the x window and the highest heaped total, then draw each in-window point as a bar resting
 * on the sum of the earlier series at that x, with the axes last.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the achartengine BarChart: draws the dataset's bars with the renderer's settings.
 * Only the bars whose x lies in the renderer's x axis window are drawn, centred in the area inside
 * the margins, one bar width plus spacing apart. HEAPED puts each series on top of the ones before
 * it at the same x.
 */
public class BarChart {

    /**
     * achartengine's Type also has DEFAULT and STACKED; this stub offers only HEAPED.
     */
    public enum Type {
        HEAPED
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    /**
     * The type is not stored, so drawing always heaps each series on the earlier ones.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void draw(Canvas canvas, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2];
        float labelsSize = renderer.getLabelsTextSize();
        // a row under the bars for the x text labels
        float plotBottom = bottom - labelsSize * 1.5f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        // the x window: the renderer's, else the data's range
        double minX = renderer.getXAxisMin();
        double maxX = renderer.getXAxisMax();
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
            }
        }
        if (Double.isNaN(minX)) {
            minX = dataMinX;
        }
        if (Double.isNaN(maxX)) {
            maxX = dataMaxX;
        }
        double minY = Double.isNaN(renderer.getYAxisMin()) ? 0 : renderer.getYAxisMin();

        // the highest heaped value in the window sets the y scale
        Map<Double, Double> heaps = new HashMap<>();
        double maxY = minY + 1;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x >= minX && x <= maxX) {
                    double heap = heapAt(heaps, x) + series.getY(i);
                    heaps.put(x, heap);
                    maxY = Math.max(maxY, heap);
                }
            }
        }
        heaps.clear();

        float plotWidth = right - left;
        double spacing = renderer.getBarSpacing();
        float barWidth = renderer.getBarWidth();
        float pitch;
        if (barWidth > 0) {
            pitch = (float) (barWidth * (1 + spacing));
        } else {
            pitch = (float) (plotWidth / (maxX - minX + 1));
            barWidth = (float) (pitch / (1 + spacing));
        }
        float centerX = left + plotWidth / 2;
        double middleX = (minX + maxX) / 2;
        float yScale = (float) ((plotBottom - top) / (maxY - minY));

        paint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                double y = series.getY(i);
                if (x < minX || x > maxX) {
                    continue;
                }
                double base = heapAt(heaps, x);
                heaps.put(x, base + y);
                float cx = (float) (centerX + (x - middleX) * pitch);
                float barBottom = (float) (plotBottom - (base - minY) * yScale);
                float barTop = (float) (plotBottom - (base + y - minY) * yScale);

                paint.setColor(seriesRenderer.getColor());
                canvas.drawRect(cx - barWidth / 2, barTop, cx + barWidth / 2, barBottom, paint);

                if (seriesRenderer.isDisplayChartValues() || renderer.isDisplayValues()) {
                    paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                    canvas.drawText(format(y), cx, barTop - 4, paint);
                }

                String label = renderer.getXTextLabel(x);
                if (s == 0 && label != null) {
                    paint.setColor(Color.GRAY);
                    paint.setTextSize(labelsSize);
                    canvas.drawText(label, cx, plotBottom + labelsSize * 1.2f, paint);
                }
            }
        }

        if (renderer.isShowAxes()) {
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, plotBottom, right, plotBottom, paint);
            canvas.drawLine(left, top, left, plotBottom, paint);
        }
    }

    private static double heapAt(Map<Double, Double> heaps, double x) {
        Double heap = heaps.get(x);
        return heap == null ? 0 : heap;
    }

    /** Whole values without a decimal point. */
    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
