/*
 * Stand-in for the UVC camera, a device this machine lacks. It is not the camera: it answers
 * UvcDevice's control transfers from its own state, and runs the HDR unit's JSON-RPC.
 */
package telvezo.usb;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInCamera implements UvcDevice.Connection {
    private static final int INTERFACE_NUMBER = 0;
    private static final int PROCESSING_UNIT_ID = 2;
    private static final int GIMBAL_UNIT_ID = 3;
    private static final int CONVERSION_GAIN_UNIT_ID = 4;
    private static final int HDR_UNIT_ID = 5;

    private static final int HDR_REQUEST = 2;
    private static final int HDR_RESPONSE = 3;
    private static final int HDR_STATUS = 4;
    private static final int HDR_DATA_LENGTH = 128;
    private static final int STATUS_DONE = 4;

    private ByteArrayOutputStream descriptors = new ByteArrayOutputStream();
    // Each control's current bytes, by unit id << 8 | selector.
    private Map<Integer, byte[]> controls = new HashMap<>();
    private boolean hdr = false;

    public StandInCamera() {
        this(true, true, true);
    }

    /** Leaves out each extension unit whose flag is false. */
    public StandInCamera(boolean gimbal, boolean conversionGain, boolean hdrUnit) {
        // The VideoControl interface, then the processing unit with the digital multiplier (bit 14).
        byte[] videoControl = {9, 0x04, INTERFACE_NUMBER, 0, 0, 0x0E, 0x01, 0, 0};
        byte[] processingUnit = {11, 0x24, 0x05, PROCESSING_UNIT_ID, 1, 0, 0, 2, 0x00, 0x40, 0};
        descriptors.write(videoControl, 0, videoControl.length);
        descriptors.write(processingUnit, 0, processingUnit.length);
        controls.put(PROCESSING_UNIT_ID << 8 | 0x0E, new byte[2]);

        if (gimbal) {
            addExtensionUnit(GIMBAL_UNIT_ID, CameraControl.gimbalGuid, new int[] {1, 2, 3}, new int[] {1, 1, 1});
        }
        if (conversionGain) {
            addExtensionUnit(CONVERSION_GAIN_UNIT_ID, ConversionGainControl.conversionGainGuid, new int[] {0x0B}, new int[] {1});
        }
        if (hdrUnit) {
            addExtensionUnit(HDR_UNIT_ID, HdrControl.extensionGuid, new int[] {HDR_REQUEST, HDR_RESPONSE, HDR_STATUS},
                    new int[] {HDR_DATA_LENGTH, HDR_DATA_LENGTH, 1});
        }
    }

    private void addExtensionUnit(int unitId, byte[] guid, int[] selectors, int[] sizes) {
        // bLength, CS_INTERFACE, VC_EXTENSION_UNIT, bUnitID, guid, bNumControls, one source pin,
        // a 2-byte bmControls and iExtension.
        byte[] descriptor = new byte[27];
        descriptor[0] = (byte)descriptor.length;
        descriptor[1] = 0x24;
        descriptor[2] = 0x06;
        descriptor[3] = (byte)unitId;
        System.arraycopy(guid, 0, descriptor, 4, 16);
        descriptor[20] = (byte)selectors.length;
        descriptor[21] = 1;
        descriptor[22] = PROCESSING_UNIT_ID;
        descriptor[23] = 2;
        for (int i = 0; i < selectors.length; ++i) {
            descriptor[24 + (selectors[i] - 1) / 8] |= 1 << ((selectors[i] - 1) % 8);
            controls.put(unitId << 8 | selectors[i], new byte[sizes[i]]);
        }
        descriptors.write(descriptor, 0, descriptor.length);
    }

    @Override
    public byte[] getRawDescriptors() {
        return descriptors.toByteArray();
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout argument is ignored and every answer is immediate, whereas Android's
        // UsbDeviceConnection.controlTransfer gives up after that many milliseconds.
        byte[] control = controls.get((index & 0xFF00) | value >> 8);
        if (control == null || (index & 0xFF) != INTERFACE_NUMBER || requestType != (request == 0x01 ? 0x21 : 0xA1)) {
            return -1;
        }

        int retval = -1;
        switch (request) {
            case 0x86:  // GET_INFO: get and set supported
                // Every control answers that both get and set are supported, whereas a UVC device
                // reports each control's own capabilities.
                buffer[0] = 0x03;
                retval = 1;
                break;
            case 0x85:  // GET_LEN
                buffer[0] = (byte)control.length;
                buffer[1] = (byte)(control.length >> 8);
                retval = 2;
                break;
            case 0x81:  // GET_CUR
                retval = Math.min(length, control.length);
                System.arraycopy(control, 0, buffer, 0, retval);
                break;
            case 0x01:  // SET_CUR
                retval = Math.min(length, control.length);
                System.arraycopy(buffer, 0, control, 0, retval);
                if (control == controls.get(HDR_UNIT_ID << 8 | HDR_REQUEST)) {
                    answer(control);
                }
                break;
        }
        return retval;
    }

    /** Runs a JSON-RPC call (byte 1: length, the JSON from byte 2) and puts its answer in the response control. */
    private void answer(byte[] request) {
        JSONObject call = new JSONObject(new String(request, 2, request[1] & 0xFF));
        if (call.getString("method").equals("setHDR")) {
            hdr = call.getJSONArray("params").getJSONObject(0).getBoolean("param1");
        }
        JSONObject result = new JSONObject().put("hdr", String.valueOf(hdr));
        JSONObject reply = new JSONObject().put("id", call.get("id")).put("jsonrpc", "2.0")
                .put("result", new JSONArray().put(result));
        byte[] text = reply.toString().getBytes();

        byte[] response = controls.get(HDR_UNIT_ID << 8 | HDR_RESPONSE);
        response[1] = (byte)text.length;
        System.arraycopy(text, 0, response, 2, text.length);
        controls.get(HDR_UNIT_ID << 8 | HDR_STATUS)[0] = STATUS_DONE;
    }
}
