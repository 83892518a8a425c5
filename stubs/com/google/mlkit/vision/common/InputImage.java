/*
 * Stand-in for ML Kit's input image (ML Kit's detector is native Android code that can't run on the
 * JVM): keeps the camera frame. Codes are found in any rotation, so the rotation is not kept.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
