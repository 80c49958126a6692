/*
 * Shows a user's chat history as practice statistics: on each start it fetches the history, fills
 * a small table with total minutes and a daily streak, and draws a bar chart of minutes per day,
 * week or month. The fetched list is kept in chats and shared by the table and the chart. The
 * radio toggle redraws the chart for the chosen bucket, and after each successful fetch the weekly
 * button is clicked to draw the default view. Chats are summed into a sorted map keyed by bucket
 * start time, gaps are filled with zero, and the keys become consecutive bar indices with text
 * labels from the Bucket enum.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.QuavavexChat;
import com.quavavex.quavavex.model.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StatsFragment extends BaseFragment {
    private View rootView;
    /**
     * Chat history from the last fetch, or null after a failed one; renderCharts draws nothing
     * while it is null or empty. Start and end times are in seconds, since the code multiplies
     * them by 1000 wherever it needs millisecond calendars.
     */
    List<QuavavexChat> chats;
    /**
     * Small text size in pixels, read once here and used for every chart label and value.
     */
    float textSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        textSize = getResources().getDimension(R.dimen.text_small);

        RadioGroup toggle = (RadioGroup) rootView.findViewById(R.id.bucket_toggle);
        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each checked button redraws the whole chart; clearCheck in onStart also calls
                // this listener with -1, which matches no case and draws nothing.
                switch (checkedId) {
                    case R.id.daily:
                        renderCharts(Bucket.DAILY);
                        break;
                    case R.id.weekly:
                        renderCharts(Bucket.WEEKLY);
                        break;
                    case R.id.monthly:
                        renderCharts(Bucket.MONTHLY);
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ViewGroup) rootView.findViewById(R.id.stats_table)).removeAllViews();
        // The table is emptied on every start because generateStatsTable appends rows; without
        // this the rows would pile up each time the fragment starts again.
        rootView.findViewById(R.id.stats_table).setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        User user = LocalStorage.loadObject(getActivity(), LocalStorage.USER_SP_KEY, User.class);
        QuavavexClient.getClient().getHistory(user.getUserId(), user.getSessionToken(), getContext().getString(R.string.language_code), new Callback<QuavavexClient.GetHistoryResponse>() {
            @Override
            public void success(QuavavexClient.GetHistoryResponse getHistoryResponse, Response response) {
                Log.i("Quavavex", "Retrieved chat history.");
                chats = getHistoryResponse.getChats();
                // The callback can arrive after the fragment has been detached, and the activity
                // check keeps it from touching views or resources then.
                if (getActivity() != null) {
                    // Checking the weekly button renders the chart through the toggle listener,
                    // which makes weekly the default view. The check is cleared first, because
                    // clicking a button that is still checked from before fires no change.
                    ((RadioGroup) rootView.findViewById(R.id.bucket_toggle)).clearCheck();
                    rootView.findViewById(R.id.weekly).performClick();
                    generateStatsTable();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Quavavex", "Failed to get user chat history.");
                // Clearing chats makes later toggle clicks draw nothing instead of redrawing data
                // from an earlier fetch.
                chats = null;
                if (getActivity() != null) {
                    Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hides the loading indicator, then appends two rows: total minutes over all chats and the
     * current daily streak. It needs chats to be non-null, and the streak is only right when chats
     * are ordered newest first.
     */
    public void generateStatsTable() {
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        rootView.findViewById(R.id.stats_table).setVisibility(View.VISIBLE);
        View row = addStatsRow();
        int totalMinutes = 0;

        for (QuavavexChat chat : chats) {
            // Each chat's length is cut to whole minutes before summing, so a 119-second chat adds
            // 1 and two 90-second chats add 2, not 3.
            totalMinutes += (int) ((chat.getEndTime() - chat.getStartTime()) / 60);
        }

        ((TextView) row.findViewById(R.id.header)).setText(R.string.total);
        ((TextView) row.findViewById(R.id.data))
                .setText(String.format(getString(R.string.n_minutes), totalMinutes));

        // The streak walks chats in list order with latest as the day that must come next,
        // starting at today's midnight. If the first chat is older than today, latest moves to
        // yesterday once, so the streak still counts before today's practice. A chat on latest
        // counts that day and moves latest back one day, and the first chat older than latest ends
        // the walk. Example: chats today, yesterday and three days ago give a streak of 2.
        int streakCount = 0;
        long latest = Bucket.DAILY.getBucketMillis(Calendar.getInstance().getTimeInMillis());
        boolean firstInStreak = true;
        for (QuavavexChat chat : chats) {
            long bucket = Bucket.DAILY.getBucketMillis(chat.getStartTime() * 1000L);
            if (firstInStreak && bucket < latest) {
                firstInStreak = false;
                latest = minusOneDay(latest);
            }
            if (bucket < latest) {
                break;
            }
            long length = chat.getEndTime() - chat.getStartTime();
            // A chat of 60 seconds or less neither counts nor clears firstInStreak, so a short
            // chat today still allows the one move to yesterday. Further chats on a day already
            // counted are newer than latest and are skipped.
            if (length > 60 && bucket == latest) {
                firstInStreak = false;
                streakCount++;
                latest = minusOneDay(latest);
            }
        }

        row = addStatsRow();
        ((TextView) row.findViewById(R.id.header)).setText(R.string.streak);
        ((TextView) row.findViewById(R.id.data))
                .setText(String.format(getString(R.string.n_days), streakCount));
    }

    /**
     * Calendar.add keeps the result at local midnight across daylight saving changes, where
     * subtracting 24 hours would not, so the equality test in the streak loop keeps matching keys
     * from getBucketMillis.
     */
    private long minusOneDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis();
    }

    /**
     * LayoutInflater.inflate with a root attaches the new row and returns the root rather than the
     * row, so the row is fetched back as the table's last child.
     */
    private View addStatsRow() {
        ViewGroup statsTable = (ViewGroup) rootView.findViewById(R.id.stats_table);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_stats_row, statsTable);
        return statsTable.getChildAt(statsTable.getChildCount() - 1);
    }

    /**
     * Builds a fresh renderer and dataset on each call and replaces whatever chart the holder
     * already shows. The holder is made square by setting its height to its current width.
     */
    public void renderCharts(Bucket bucket) {
        if (chats == null || chats.size() == 0) {
            return;
        }
        ViewGroup chartHolder = (ViewGroup) rootView.findViewById(R.id.minutes_chart);
        chartHolder.setLayoutParams(new LinearLayout.LayoutParams(chartHolder.getWidth(), chartHolder.getWidth()));
        XYMultipleSeriesRenderer renderer = getMultiSeriesRenderer();
        XYMultipleSeriesDataset dataSet = getDataSet(renderer, bucket, chats);
        // The width is split into barCount plus one slots, with the factor 1.2 making room for the
        // 0.2 bar spacing set below. Example: a 1080 px holder in weekly mode with 8 bars gives
        // 1080 / (9 * 1.2) = 100 px bars.
        int barWidthPx = (int) (chartHolder.getWidth() / ((bucket.getBarCount() + 1) * 1.2f));
        // Margins run top, left, bottom, right: text height on top and one bar width on each side.
        renderer.setMargins(new int[]{(int) getResources().getDimension(R.dimen.text_small), barWidthPx, 0, barWidthPx});
        renderer.setBarSpacing(0.2);
        renderer.setBarWidth(barWidthPx);

        // With a single series, the heaped type draws plain bars.
        GraphicalView chart = ChartFactory.getBarChartView(getActivity(), dataSet, renderer, BarChart.Type.HEAPED);
        chartHolder.removeAllViews();
        chartHolder.addView(chart);
        chartHolder.invalidate();
    }

    /**
     * Turns bucket totals into one series whose x values are consecutive indices rather than
     * timestamps, so each bucket gets one evenly spaced slot and a text label.
     */
    private XYMultipleSeriesDataset getDataSet(XYMultipleSeriesRenderer renderer, Bucket bucket, List<QuavavexChat> personalItems) {
        SortedMap<Long, Integer> bucketed = bucketChats(bucket, personalItems);

        XYSeries myItemsSeries = new XYSeries(null);

        long currentIndex = 0;
        // lastIndex holds the first key and never changes, so only the first entry keeps index 0
        // and each later key, all distinct in the map, takes the next index. The map is never
        // empty here because renderCharts returns early on an empty list.
        long lastIndex = bucketed.keySet().iterator().next();
        for (Map.Entry<Long, Integer> entry : bucketed.entrySet()) {
            if (lastIndex != entry.getKey()) {
                currentIndex++;
            }
            myItemsSeries.add(currentIndex, (double) entry.getValue());
            renderer.addXTextLabel(currentIndex, bucket.getDisplayName(entry.getKey()));
        }

        renderer.setYAxisMin(0);
        renderer.setXAxisMax(currentIndex);
        // Only the newest barCount buckets are in view at first. Example: 20 daily buckets end at
        // index 19, so the view runs from 6 to 19 and the user pans left for older days.
        renderer.setXAxisMin(currentIndex - bucket.getBarCount() + 1);
        // Limits are x min, x max, y min, y max, so the view can pan one slot past either end.
        renderer.setPanLimits(new double[]{-1, currentIndex + 1, 0, 5_000_000});

        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();

        dataSet.addSeries(myItemsSeries);
        return dataSet;
    }

    /**
     * Sums whole minutes per bucket in a TreeMap so the keys come out oldest first, then adds zero
     * entries so every bucket from the oldest chat's day up to now gets a bar.
     */
    private SortedMap<Long, Integer> bucketChats(Bucket b, List<QuavavexChat> chats) {
        TreeMap<Long, Integer> bucketedData = new TreeMap<>();
        for (QuavavexChat chat : chats) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(chat.getStartTime() * 1000L);
            int value = (int) (chat.getEndTime() - chat.getStartTime()) / 60;
            long bucket = b.getBucketMillis(date.getTimeInMillis());
            if (!bucketedData.containsKey(bucket)) {
                bucketedData.put(bucket, value);
            } else {
                bucketedData.put(bucket, bucketedData.get(bucket) + value);
            }
        }

        // Add any missing entries
        Calendar now = Calendar.getInstance();
        // The current time is read before the calendar is reused as the stepping cursor.
        long nowMs = now.getTimeInMillis();
        // Stepping starts at the oldest chat's midnight, so it also reaches today.
        now.setTimeInMillis(Bucket.DAILY.getBucketMillis(chats.get(chats.size() - 1).getStartTime() * 1000L));
        // Stepping one day at a time also reaches every week and month bucket in the range, since
        // each day maps to its own bucket. A bucket already present keeps its total.
        while (now.getTimeInMillis() < nowMs) {
            long bucket = b.getBucketMillis(now.getTimeInMillis());
            if (!bucketedData.containsKey(bucket)) {
                bucketedData.put(bucket, 0);
            }
            now.add(Calendar.DAY_OF_MONTH, 1);
        }

        return bucketedData;
    }

    /**
     * Styles a chart with no axes, ticks, legend or numeric axis labels: setXLabels(0) leaves only
     * the text labels added in getDataSet, and each bar shows its value. The margin color has zero
     * alpha, so the layout behind shows through. Panning is horizontal only and zoom is off.
     */
    private XYMultipleSeriesRenderer getMultiSeriesRenderer() {
        XYMultipleSeriesRenderer multiSeriesRenderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(getResources().getColor(R.color.primaryButton));
        renderer.setDisplayChartValues(true);
        renderer.setChartValuesTextSize(textSize);
        multiSeriesRenderer.addSeriesRenderer(renderer);

        multiSeriesRenderer.setMarginsColor(Color.argb(0, 255, 0, 0));
        multiSeriesRenderer.setShowAxes(false);
        multiSeriesRenderer.setShowTickMarks(false);
        multiSeriesRenderer.setDisplayValues(true);
        multiSeriesRenderer.setXLabels(0);
        multiSeriesRenderer.setChartTitleTextSize(textSize);
        multiSeriesRenderer.setLabelsTextSize(textSize);
        multiSeriesRenderer.setLegendTextSize(textSize);
        multiSeriesRenderer.setAxisTitleTextSize(textSize);
        multiSeriesRenderer.setYLabels(0);

        multiSeriesRenderer.setShowLegend(false);
        multiSeriesRenderer.setPanEnabled(true, false);
        multiSeriesRenderer.setZoomEnabled(false, false);
        multiSeriesRenderer.setInScroll(true);

        return multiSeriesRenderer;
    }

    /**
     * Time grouping for the chart; barCount is how many bars are in view at once before panning.
     */
    private enum Bucket {
        DAILY(14),
        WEEKLY(8),
        MONTHLY(4);

        final int barCount;

        Bucket(int barCount) {
            this.barCount = barCount;
        }

        /**
         * Truncates a time to local midnight, then to the first day of its week under the default
         * locale, or to the 1st of its month. Example: a Wednesday at 15:30, with Sunday as the
         * first day, maps to that week's Sunday at 00:00. These values are the map keys, so any
         * two times in one bucket must give equal millis.
         */
        long getBucketMillis(long timestampMillis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestampMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            if (this == WEEKLY) {
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            } else if (this == MONTHLY) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            }
            return c.getTimeInMillis();
        }

        /**
         * Labels are sparse: a year for the first bucket of a year, a short month name for the
         * first bucket of a month, and otherwise blank for weeks. Daily bars show odd day numbers
         * only, and the month's last day is blank even when odd, so day 31 is followed directly by
         * the next month's name.
         */
        String getDisplayName(long key) {
            Calendar month = Calendar.getInstance();
            month.setTimeInMillis(key);
            if ((this == MONTHLY && month.get(Calendar.MONTH) == 0)
                    || (this == WEEKLY && month.get(Calendar.DAY_OF_YEAR) <= 7)
                    || (this == DAILY && month.get(Calendar.DAY_OF_YEAR) == 1)) {
                return month.get(Calendar.YEAR) + "";
            } else if ((this == MONTHLY)
                    || (this == WEEKLY && month.get(Calendar.DAY_OF_MONTH) <= 7)
                    || (this == DAILY && month.get(Calendar.DAY_OF_MONTH) == 1)) {
                return MONTH_FORMATTER.format(month.getTime());
            } else if (this == WEEKLY) {
                return "";
            } else {
                int day = month.get(Calendar.DAY_OF_MONTH);
                if (day % 2 == 0 || day == month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    return "";
                } else {
                    return month.get(Calendar.DAY_OF_MONTH) + "";
                }
            }
        }

        public int getBarCount() {
            return barCount;
        }

        /**
         * Short month name in the default locale, shared by all three constants.
         */
        static final DateFormat MONTH_FORMATTER = new SimpleDateFormat("MMM");
    }
}
