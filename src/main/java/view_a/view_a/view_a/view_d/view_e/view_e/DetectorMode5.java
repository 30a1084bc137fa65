/*
 * Detect box of detect type 5, a card held upright (its preview screen is the portrait one): 54
 * by 85.6, sized as DetectorMode0 with the sides swapped.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import android.util.Size;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class DetectorMode5 extends DetectorMode0 {

    public DetectorMode5(SDKConfig config) {
        super(config);
    }

    @Override
    public Size calculateSize(int orientation, int screenWidth, int previewHeight) {
        return boxSize(orientation, screenWidth, previewHeight, 54, 85.6);
    }
}
