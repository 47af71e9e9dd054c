/*
 * Turns successive GUI-space mouse positions into raw-pixel deltas for rotating the camera.
 */
package com.melvora.core.builder.client.editor;

final class BuilderCameraDrag {
    private double lastX;
    private double lastY;

    void start(double rawX, double rawY) { lastX = rawX; lastY = rawY; }

    /**
     * Scales GUI coordinates up to window pixels; GUI x 100 at 960 GUI and 1920 screen width gives
     * 200, and Math.max guards zero sizes.
     */
    Delta move(double guiX, double guiY, int screenWidth, int screenHeight, int guiWidth, int guiHeight) {
        double rawX = guiX * screenWidth / Math.max(1, guiWidth);
        double rawY = guiY * screenHeight / Math.max(1, guiHeight);
        Delta delta = new Delta(rawX - lastX, rawY - lastY);
        start(rawX, rawY);
        return delta;
    }

    record Delta(double x, double y) { }
}
