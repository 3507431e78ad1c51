/*
 * Drives each feature of a UvcDevice once. Every set goes through a feature object, and every
 * value printed is read back through that object, except standby, which is read straight from the
 * gimbal unit's raw Control. A UvcException thrown by readValue() ends main before close() runs.
 */
package telvezo.usb;

import java.util.Arrays;

import telvezo.usb.CameraControl.GimbalMode;
import telvezo.usb.UvcDevice.Control;
import telvezo.usb.UvcDevice.ControlSelector;
import telvezo.usb.UvcDevice.ConversionGain;
import telvezo.usb.UvcDevice.ExtensionUnit;

/**
 * Opens a UvcDevice over the stand-in camera, sets each feature once, prints what it reads back,
 * and closes.
 */
public class CameraExample {
    public static void main(String[] args) throws UvcException {
        UvcDevice device = new UvcDevice(new StandInCamera());

        CameraControl camera = device.getCameraControl();
        camera.setZoom(3);
        System.out.println("zoom: " + camera.getZoom());
        camera.setGimbalMode(GimbalMode.GIMBAL_LENS_OPTICAL_AXIS);
        System.out.println("gimbal mode: " + camera.getGimbalMode());

        // Standby has no getter: read it back from the gimbal unit's standby control (selector 3).
        camera.setStandby(true);
        for (ExtensionUnit unit : device.getUnits()) {
            if (Arrays.equals(unit.getGuid(), CameraControl.gimbalGuid)) {
                for (Control control : unit.getControls()) {
                    // The GUID match skips the processing unit, whose GUID is null, so every
                    // control reached here holds a ControlSelector and the cast holds.
                    if (((ControlSelector) control.getSelector()).getId() == 3) {
                        System.out.println("standby: " + control.readValue());
                    }
                }
            }
        }

        ConversionGainControl conversionGain = device.getConversionGainControl();
        conversionGain.setConversionGain(ConversionGain.CONVERSIONGAIN_HIGH);
        System.out.println("conversion gain: " + conversionGain.getConversionGain());

        HdrControl hdr = device.getHdrControl();
        hdr.setHdr(true);
        System.out.println("hdr: " + hdr.getHdr());

        // Releases the features taken above and drops the connection.
        device.close();
    }
}
