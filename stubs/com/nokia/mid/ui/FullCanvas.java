package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own full-screen canvas, which no registry serves. The game extends it
 * and calls only what Canvas already has, so this is a plain Canvas subclass.
 */
public abstract class FullCanvas extends Canvas {
}
