/*
 * Tests each feature through a fresh UvcDevice over a new StandInCamera, so no state carries
 * between tests. The three-flag constructor leaves out one extension unit to reach the unsupported
 * paths. Anonymous Connection wrappers around a StandInCamera alter transfers, either forcing the
 * HDR status byte or failing every request. gimbalControl() reaches the raw gimbal controls for
 * features that have no getter.
 */
package telvezo.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import telvezo.usb.CameraControl.GimbalMode;
import telvezo.usb.UvcDevice.Control;
import telvezo.usb.UvcDevice.ControlSelector;
import telvezo.usb.UvcDevice.ConversionGain;
import telvezo.usb.UvcDevice.ExtensionUnit;
import telvezo.usb.UvcDevice.UnitType;

/**
 * Each job through a UvcDevice opened over the stand-in camera.
 */
public class UvcDeviceTest {
    /**
     * Only units whose GUID matches are searched, so the processing unit with its null GUID is
     * skipped and the ControlSelector cast holds. It returns null when the selector is absent.
     */
    private static Control gimbalControl(UvcDevice device, int selectorId) {
        for (ExtensionUnit unit : device.getUnits()) {
            if (Arrays.equals(unit.getGuid(), CameraControl.gimbalGuid)) {
                for (Control control : unit.getControls()) {
                    if (((ControlSelector) control.getSelector()).getId() == selectorId) {
                        return control;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void openAndClose() throws UvcException {
        UvcDevice device = new UvcDevice(new StandInCamera());
        List<ExtensionUnit> units = device.getUnits();
        assertEquals(4, units.size());
        assertEquals(UnitType.ProcessingUnit, units.get(0).getType());
        assertArrayEquals(CameraControl.gimbalGuid, units.get(1).getGuid());
        assertArrayEquals(ConversionGainControl.conversionGainGuid, units.get(2).getGuid());
        assertArrayEquals(HdrControl.extensionGuid, units.get(3).getGuid());

        CameraControl camera = device.getCameraControl();
        ConversionGainControl conversionGain = device.getConversionGainControl();
        HdrControl hdr = device.getHdrControl();
        assertTrue(camera.setZoom(2));
        assertTrue(camera.setGimbalMode(GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE));
        assertTrue(conversionGain.setConversionGain(ConversionGain.CONVERSIONGAIN_HIGH));
        hdr.setHdr(true);

        device.close();
        // After close() every feature is expected to report its default value rather than throw.
        assertFalse(device.isConnected());
        assertEquals(0, camera.getZoom());
        assertEquals(GimbalMode.GIMBAL_OFF, camera.getGimbalMode());
        assertEquals(ConversionGain.CONVERSIONGAIN_NONE, conversionGain.getConversionGain());
        assertFalse(hdr.getHdr());
    }

    @Test
    public void gimbalMode() {
        CameraControl camera = new UvcDevice(new StandInCamera()).getCameraControl();
        for (GimbalMode mode : GimbalMode.values()) {
            assertTrue(camera.setGimbalMode(mode));
            assertEquals(mode, camera.getGimbalMode());
            // isKeepHorizontalAngle() is expected to be true for that one mode only.
            assertEquals(mode == GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE, camera.isKeepHorizontalAngle());
        }

        // Flags (false, true, true) leave out the gimbal unit.
        CameraControl noGimbal = new UvcDevice(new StandInCamera(false, true, true)).getCameraControl();
        assertFalse(noGimbal.setGimbalMode(GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE));
        assertEquals(GimbalMode.GIMBAL_OFF, noGimbal.getGimbalMode());
    }

    @Test
    public void standby() throws UvcException {
        UvcDevice device = new UvcDevice(new StandInCamera());
        CameraControl camera = device.getCameraControl();
        assertTrue(camera.setStandby(true));
        // Standby is selector 3 of the gimbal unit, one byte long by GET_LEN, so the written flag
        // reads back as 1 or 0.
        assertEquals(1, gimbalControl(device, 3).readValue());
        assertTrue(camera.setStandby(false));
        assertEquals(0, gimbalControl(device, 3).readValue());

        assertFalse(new UvcDevice(new StandInCamera(false, true, true)).getCameraControl().setStandby(true));
    }

    @Test
    public void zoom() {
        CameraControl camera = new UvcDevice(new StandInCamera()).getCameraControl();
        assertTrue(camera.setZoom(3));
        assertEquals(3, camera.getZoom());
        // Both out-of-range values are expected to be refused and to leave the zoom at 3.
        assertFalse(camera.setZoom(0));
        assertFalse(camera.setZoom(5));
        assertEquals(3, camera.getZoom());
    }

    @Test
    public void conversionGain() {
        ConversionGainControl conversionGain = new UvcDevice(new StandInCamera()).getConversionGainControl();
        assertTrue(conversionGain.setConversionGain(ConversionGain.CONVERSIONGAIN_HIGH));
        assertEquals(ConversionGain.CONVERSIONGAIN_HIGH, conversionGain.getConversionGain());
        assertTrue(conversionGain.setConversionGain(ConversionGain.CONVERSIONGAIN_LOW));
        assertEquals(ConversionGain.CONVERSIONGAIN_LOW, conversionGain.getConversionGain());
        // NONE is accepted, but since it is never written, the previous LOW stays.
        assertTrue(conversionGain.setConversionGain(ConversionGain.CONVERSIONGAIN_NONE));
        assertEquals(ConversionGain.CONVERSIONGAIN_LOW, conversionGain.getConversionGain());

        // Flags (true, false, true) leave out the conversion gain unit.
        ConversionGainControl noUnit = new UvcDevice(new StandInCamera(true, false, true)).getConversionGainControl();
        assertFalse(noUnit.setConversionGain(ConversionGain.CONVERSIONGAIN_HIGH));
        assertEquals(ConversionGain.CONVERSIONGAIN_NONE, noUnit.getConversionGain());
    }

    @Test
    public void hdr() throws UvcException {
        HdrControl hdr = new UvcDevice(new StandInCamera()).getHdrControl();
        hdr.setHdr(true);
        assertTrue(hdr.getHdr());
        hdr.setHdr(false);
        assertFalse(hdr.getHdr());

        // The status control (selector 4) never reads done, so the answer to setHDR is not read.
        final StandInCamera camera = new StandInCamera();
        HdrControl busy = new UvcDevice(new UvcDevice.Connection() {
            public byte[] getRawDescriptors() {
                return camera.getRawDescriptors();
            }

            public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
                int retval = camera.controlTransfer(requestType, request, value, index, buffer, length, timeout);
                if (request == 0x81 && value >> 8 == 4) {
                    buffer[0] = 0;
                }
                return retval;
            }
        }).getHdrControl();
        busy.setHdr(true);
        // getHdr() is expected to report false while the status never reads done.
        assertFalse(busy.getHdr());
    }

    @Test
    public void failingTransfer() {
        final StandInCamera camera = new StandInCamera();
        // The descriptors still parse, so the units and controls exist, but every transfer returns
        // -1.
        UvcDevice device = new UvcDevice(new UvcDevice.Connection() {
            public byte[] getRawDescriptors() {
                return camera.getRawDescriptors();
            }

            public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
                return -1;
            }
        });
        try {
            // readValue() fails at the GET_LEN it sends first, since gimbal controls have no fixed
            // size.
            gimbalControl(device, 1).readValue();
            fail("readValue() gave a value from a failed transfer");
        } catch (UvcException e) {
            // expected
        }
        // The feature is expected to swallow the failures and fall back to GIMBAL_OFF.
        assertEquals(GimbalMode.GIMBAL_OFF, device.getCameraControl().getGimbalMode());
    }
}
