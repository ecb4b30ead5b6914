/*
 * Three chord display styles, cycled by ChordSchemaView.OnNextStyle.
 */
package com.jalnovio.musicpa.controls;

public enum ChordViewStyle {
    Text,
    MiniSheet,
    Sheet;
}
