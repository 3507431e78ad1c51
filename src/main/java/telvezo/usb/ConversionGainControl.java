/*
 * Reads and writes the conversion gain setting of a UVC camera through one control, selector id
 * 0x0B, in the extension unit whose GUID equals conversionGainGuid. Both public methods check
 * isConversionGainSupported and find the control afresh with findConversionGainControl. They then
 * translate between ConversionGain constants and raw control values, reporting failure as false or
 * CONVERSIONGAIN_NONE instead of throwing.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

import telvezo.usb.UvcDevice.Control;
import telvezo.usb.UvcDevice.ControlSelector;
import telvezo.usb.UvcDevice.ConversionGain;
import telvezo.usb.UvcDevice.ExtensionUnit;
import telvezo.usb.UvcDevice.UnitType;

public class ConversionGainControl extends Feature {
    /**
     * Selector id (11 decimal) identifying the gain control among the extension unit's controls.
     */
    private static final int CONVERSION_GAIN_CONTROL_ID = 0x0B;

    /**
     * Compared byte for byte with each extension unit's GUID to select the gain unit.
     */
    static byte[] conversionGainGuid = new byte[] {0x0A, 0x3E, 0x18, 0x74, (byte)0x82, 0x54, 0x1A, 0x48, (byte)0xB4, 0x02, 0x48, (byte)0xB8, (byte)0xB8, (byte)0xC4, (byte)0x9C, (byte)0xC8};

    private UvcDevice camera;

    //	コンストラクタ
    ConversionGainControl(UvcDevice uvc) {
        this.camera = uvc;
    }

    @Override
    protected void release() {
        this.camera = null;
    }

    //	コンバージョンゲインを設定する
    public boolean setConversionGain(ConversionGain value) {
        boolean retval = false;

        if (camera != null) {
            // CONVERSIONGAIN_NONE counts as success without touching the device, even when gain is
            // unsupported; only a released camera makes this request return false.
            if (value == ConversionGain.CONVERSIONGAIN_NONE) {
                return true;
            }
            if (!camera.isConversionGainSupported()) {
                return retval;
            }

            Control control = findConversionGainControl();
            if (control == null) {
                return retval;
            }

            try {
                control.setValue(value.getValue());
                retval = true;
            } catch (UvcException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    //	コンバージョンゲインを取得する
    public ConversionGain getConversionGain() {
        // NONE serves both as the failure result and as the mapping for any raw value other than
        // the LOW or HIGH values, so callers cannot tell an unsupported camera from an unexpected
        // reading.
        ConversionGain value = ConversionGain.CONVERSIONGAIN_NONE;

        if (camera != null) {
            if (!camera.isConversionGainSupported()) {
                return value;
            }

            Control control = findConversionGainControl();
            if (control == null) {
                return value;
            }

            try {
                int work = (int) control.readValue();
                if (work == ConversionGain.CONVERSIONGAIN_LOW.getValue()) {
                    value = ConversionGain.CONVERSIONGAIN_LOW;
                } else if (work == ConversionGain.CONVERSIONGAIN_HIGH.getValue()) {
                    value = ConversionGain.CONVERSIONGAIN_HIGH;
                }
            } catch (UvcException e) {
                // Read failures are swallowed here without a stack trace, unlike in
                // setConversionGain, and are reported as NONE.
                value = ConversionGain.CONVERSIONGAIN_NONE;
            }
        }
        return value;
    }

    /**
     * Works in two passes: first it picks the first extension-type unit whose GUID matches, then
     * the first of that unit's controls with selector id 0x0B. The control returned is fetched
     * from the unit by that selector, and null means the device is released or the unit or id is
     * absent.
     */
    private Control findConversionGainControl() {
        if (camera != null) {
            List<ExtensionUnit> units = camera.getUnits();

            ExtensionUnit extensionUnit = null;
            for (ExtensionUnit unit : units) {
                if (unit.getType() == UnitType.ExtensionUnit) {
                    byte[] guid = unit.getGuid();
                    if (Arrays.equals(guid, conversionGainGuid)) {
                        extensionUnit = unit;
                        break;
                    }
                }
            }

            if (extensionUnit == null) {
                return null;
            }

            List<Control> controls = extensionUnit.getControls();
            Control retval = null;
            for (int i = 0; i < controls.size(); ++i) {
                ControlSelector selector = (ControlSelector) (controls.get(i).getSelector());
                if (selector.getId() == CONVERSION_GAIN_CONTROL_ID) {
                    retval = extensionUnit.getControl(controls.get(i).getSelector());
                    break;
                }
            }

            return retval;
        }

        return null;
    }
}
