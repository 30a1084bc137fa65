/*
 * Detect box of detect type 6: an ID-1 card, sized as DetectorMode0.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class DetectorMode6 extends DetectorMode0 {

    public DetectorMode6(SDKConfig config) {
        super(config);
    }
}
