// Stand-in for GraphView 3.x (com.jjoe64.graphview), which no registry serves: only what the app calls.
package com.jjoe64.graphview;

/**
 * Gives the text of an axis label; null means no label.
 */
public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
