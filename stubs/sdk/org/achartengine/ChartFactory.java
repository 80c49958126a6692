/*
 * Builds the bar chart view without any checks, unlike achartengine, which first throws
 * IllegalArgumentException when the dataset or renderer is null or their series counts differ.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for the achartengine ChartFactory: makes the chart views.
 */
public class ChartFactory {

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, new BarChart(dataset, renderer, type));
    }
}
