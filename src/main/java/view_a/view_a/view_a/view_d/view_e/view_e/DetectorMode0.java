/*
 * Detect box of a card in the ID-1 format (85.6 by 54 mm): the default detect type and the base of
 * the other card types. In landscape (orientation 1) the box takes 75% of the preview height; in
 * portrait it takes 95% of the screen width, keeping the card's width-to-height ratio.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import android.util.Size;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class DetectorMode0 extends DetectBoxRenderer {

    public DetectorMode0(SDKConfig config) {
        super(config);
    }

    @Override
    public Size calculateSize(int orientation, int screenWidth, int previewHeight) {
        return boxSize(orientation, screenWidth, previewHeight, 85.6, 54);
    }

    public final Size boxSize(int orientation, int screenWidth, int previewHeight, double widthUnits, double heightUnits) {
        int width, height;
        if (orientation == 1) {
            height = previewHeight * 75 / 100;
            width = (int) (height * widthUnits / heightUnits);
        } else {
            width = screenWidth * 95 / 100;
            height = (int) (width * heightUnits / widthUnits);
        }
        return new Size(width, height);
    }
}
