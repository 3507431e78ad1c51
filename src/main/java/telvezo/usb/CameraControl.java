/*
 * Exposes gimbal mode, standby and digital zoom settings of a UVC camera held as a UvcDevice.
 * Gimbal and standby calls first check isGimbalSupported. They then locate the extension unit
 * whose GUID equals gimbalGuid and, inside it, the control whose selector id matches the requested
 * id, before reading or writing that control. Zoom calls use the processing unit's
 * DIGITAL_MULTIPLIER control instead. The public methods report failure as a fallback value
 * (GIMBAL_OFF, false or 0) rather than rethrowing UvcException.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

import telvezo.usb.UvcDevice.CameraProperty;
import telvezo.usb.UvcDevice.Control;
import telvezo.usb.UvcDevice.ControlSelector;
import telvezo.usb.UvcDevice.ExtensionUnit;
import telvezo.usb.UvcDevice.UnitType;

public class CameraControl extends Feature {
    /**
     * Selector ids inside the gimbal extension unit, matched against ControlSelector.getId() by
     * findGimbalControl; the mode is read and written through id 1 and standby through id 3.
     */
    private static final int GIMBAL_MODE_CONTROL_ID = 1;
    private static final int STANDBY_CONTROL_ID = 3;

    /**
     * Raw values setStandby writes to the standby control: 1 for true, 0 for false.
     */
    private static final int STANDBY_OFF_VALUE = 0;
    private static final int STANDBY_ON_VALUE  = 1;

    /**
     * Inclusive bounds checked by setZoom, so a request of 0 or 5 is refused before any device
     * access.
     */
    private static final int MAX_ZOOM = 4;
    private static final int MIN_ZOOM = 1;

    /**
     * Sixteen-byte identifier compared with Arrays.equals against each extension unit's GUID; a
     * unit must match it byte for byte to be used as the gimbal unit.
     */
    static byte[] gimbalGuid = new byte[] {0x60, (byte)0xd5, 0x3c, 0x62, 0x20, 0x57, (byte)0xc0, 0x4f, (byte)0xbd, (byte)0xa0, (byte)0xfb, (byte)0xc0, (byte)0xfb, 0x6b, 0x67, (byte)0xa8};

    /**
     * Device used by every lookup; release() sets it to null, after which each public method skips
     * device access and returns its fallback value.
     */
    private UvcDevice camera = null;

    //	コンストラクタ
    CameraControl(UvcDevice uvc) {
        this.camera = uvc;
    }

    @Override
    protected void release() {
        this.camera = null;
    }

    /**
     * Gimbal settings paired with the raw integers written to and read from the gimbal mode
     * control.
     */
    public enum GimbalMode {
        GIMBAL_KEEP_HORIZONTAL_ANGLE(0),
        GIMBAL_LENS_OPTICAL_AXIS(1),
        GIMBAL_OFF(2);

        GimbalMode(int val) {
            value = val;
        }

        int getValue() {
            return value;
        }

        private int value;
    }

    /**
     * Reads the gimbal mode control and maps the raw value to a mode. An unsupported gimbal, a
     * missing control, a released device or a failed read all yield GIMBAL_OFF.
     */
    public GimbalMode getGimbalMode() {
        GimbalMode retval = GimbalMode.GIMBAL_OFF;

        if (camera != null) {
            if (!camera.isGimbalSupported()) {
                return retval;
            }

            Control control = findGimbalControl(GIMBAL_MODE_CONTROL_ID);
            if (control == null) {
                return retval;
            }

            // Default for any raw value other than 0 or 2: a reading of 1, or an unexpected 7, is
            // reported as lens optical axis rather than off.
            retval = GimbalMode.GIMBAL_LENS_OPTICAL_AXIS;

            try {
                int work = (int)control.readValue();
                if (work == GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE.getValue()) {
                    retval = GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE ;
                } else if (work == GimbalMode.GIMBAL_OFF.getValue()) {
                    retval = GimbalMode.GIMBAL_OFF;
                }
            } catch (UvcException e) {
                retval = GimbalMode.GIMBAL_OFF;
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Writes the enum's raw value to the gimbal mode control and returns true only when the write
     * did not throw UvcException.
     */
    public boolean setGimbalMode(GimbalMode gimbal) {
        boolean retval = false;

        if (camera != null) {
            if (!camera.isGimbalSupported()) {
                return retval;
            }

            Control control = findGimbalControl(GIMBAL_MODE_CONTROL_ID);
            if (control == null) {
                return retval;
            }

            try {
                control.setValue(gimbal.getValue());
                retval = true;
            } catch (UvcException e) {
                retval = false;
                e.printStackTrace();
            }
        }
        return retval;
    }

    //	地面と水平なアングルにしているかどうか判定
    public boolean isKeepHorizontalAngle() {
        boolean retval = false;

        if (camera != null) {
            if (!camera.isGimbalSupported()) {
                return retval;
            }

            Control control = findGimbalControl(GIMBAL_MODE_CONTROL_ID);
            if (control == null) {
                //	取得が失敗した場合はとりあえずオフとする
                return retval;
            }

            try {
                int work = (int)control.readValue();
                if (work == GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE.getValue()) {
                    retval = true;
                }
            } catch (UvcException e) {
                //	取得が失敗した場合はとりあえずオフとする
                retval = false;
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Writes 1 or 0 to the standby control (selector id 3) of the gimbal unit; it is gated on
     * isGimbalSupported like the mode calls, so a camera without gimbal support always gets false.
     */
    public boolean setStandby(boolean standbyMode) {
        boolean retval = false;

        if (camera != null) {
            if (!camera.isGimbalSupported()) {
                return retval;
            }

            Control control = findGimbalControl(STANDBY_CONTROL_ID);
            if (control == null) {
                return retval;
            }

            long work = STANDBY_OFF_VALUE;
            if (standbyMode) {
                work = STANDBY_ON_VALUE;
            }

            try {
                control.setValue(work);
                retval = true;
            } catch (UvcException e) {
                retval = false;
                e.printStackTrace();
            }
        }
        return retval;
    }

    //	デジタルズーム設定状況取得
    //	[戻り値] 0以下の場合は失敗
    public int getZoom() {
        int retval = 0;

        if (camera != null) {
            ExtensionUnit processingUnit = camera.getProcessingUnit();
            // Uses the processing unit rather than the gimbal unit, so zoom is not gated on
            // isGimbalSupported; when canGet is false the result stays 0, the documented failure
            // value.
            Control control = processingUnit.getControl(CameraProperty.DIGITAL_MULTIPLIER);
            if (control == null) {
                return retval;
            }

            if (control.canGet()) {
                retval = (int)control.getValue();
            }
        }

        return retval;
    }

//	デジタルズーム設定
//	[引数]
//		zoomValue	ズーム値(1～4)
//  [戻り値] true:成功, false:失敗

    public boolean setZoom(int zoomValue) {
        boolean retval = false;

        if (camera != null) {
            //	ズーム値範囲外のときは機能停止させる
            if (zoomValue > MAX_ZOOM || zoomValue < MIN_ZOOM) {
                return retval;
            }

            ExtensionUnit processingUnit = camera.getProcessingUnit();
            Control control = processingUnit.getControl(CameraProperty.DIGITAL_MULTIPLIER);
            if (control == null) {
                return retval;
            }

            // A control reporting canSet false is left untouched and the call returns false; for
            // example, setZoom(3) writes 3 only when both the range check and canSet pass.
            if (control.canSet()) {
                try {
                    control.setValue(zoomValue);
                    retval = true;
                } catch (UvcException e) {
                    retval = false;
                    e.printStackTrace();
                }
            }
        }

        return retval;
    }

    /**
     * Walks the device's units in order and returns the first unit of type ExtensionUnit whose
     * GUID equals gimbalGuid. It returns null when none matches or the device is released; nothing
     * is cached, so every gimbal call rescans.
     */
    private ExtensionUnit findGimbalUnit() {
        if (camera != null) {
            List<ExtensionUnit> units = camera.getUnits();

            for (ExtensionUnit unit : units) {
                if (unit.getType() == UnitType.ExtensionUnit) {
                    byte[] guid = unit.getGuid();
                    if (Arrays.equals(guid, gimbalGuid)) {
                        //	ジンバル拡張ユニット発見
                        return unit;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first control in the gimbal unit whose selector id equals extensionControlId,
     * fetched again from the unit by that selector, or null when the unit or the id is absent.
     * Each selector is cast to ControlSelector, so the unit's controls must carry that selector
     * type.
     */
    private Control findGimbalControl(int extensionControlId) {
        ExtensionUnit extensionUnit = findGimbalUnit();
        if (extensionUnit != null) {
            List<Control> controls = extensionUnit.getControls();
            Control retval = null;
            for (int i = 0; i < controls.size(); ++i) {
                ControlSelector selector = (ControlSelector) (controls.get(i).getSelector());
                if (selector.getId() == extensionControlId) {
                    retval = extensionUnit.getControl(controls.get(i).getSelector());
                    break;
                }
            }

            return retval;
        }

        return null;
    }
}
