// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry serves: only what the app calls.
package com.jjoe64.graphview;

/**
 * One series of points, drawn in the colour of its style.
 */
public class GraphViewSeries {
    /** How the series is drawn. */
    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
    }

    final GraphView.GraphViewData[] values;
    private final GraphViewSeriesStyle style = new GraphViewSeriesStyle();

    public GraphViewSeries(GraphView.GraphViewData[] values) {
        this.values = values;
    }

    public GraphViewSeriesStyle getStyle() {
        return style;
    }
}
