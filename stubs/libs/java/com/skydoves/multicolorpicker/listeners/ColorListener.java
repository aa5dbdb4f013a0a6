// Stand-in for the skydoves MultiColorPickerView library (not served by a registry).
package com.skydoves.multicolorpicker.listeners;

import com.skydoves.multicolorpicker.ColorEnvelope;

public interface ColorListener {
    void onColorSelected(ColorEnvelope colorEnvelope);
}
