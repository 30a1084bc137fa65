/*
 * Detect box of the resident certificate (detect type 9): an ID-1 card, sized as DetectorMode0.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class DetectorMode9 extends DetectorMode0 {

    public DetectorMode9(SDKConfig config) {
        super(config);
    }
}
