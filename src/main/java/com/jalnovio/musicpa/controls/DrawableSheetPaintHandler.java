/*
 * Declares a class with no fields or methods.
 */
package com.jalnovio.musicpa.controls;

public class DrawableSheetPaintHandler {
}
