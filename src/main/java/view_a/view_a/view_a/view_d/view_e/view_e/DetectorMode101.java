/*
 * Detect box of the secondary certificate (detect type 101): an ID-1 card, sized as DetectorMode0.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

public class DetectorMode101 extends DetectorMode0 {

    public DetectorMode101(SDKConfig config) {
        super(config);
    }
}
