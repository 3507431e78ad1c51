/*
 * Gets and sets an HDR switch on a UVC camera by exchanging JSON-RPC text through the request,
 * status and response controls of one extension unit. Each call rediscovers the three controls
 * with findControls, then writes a request buffer whose second byte holds the payload length and
 * whose payload starts at index 2. It polls the status control until its first byte equals
 * LENGTH_COMPLETE, then reads the response in the same length-prefixed layout. The three control
 * fields are shared state refilled by findControls, and UvcException from the transfers propagates
 * to the caller.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telvezo.usb.UvcDevice.Control;
import telvezo.usb.UvcDevice.ControlSelector;
import telvezo.usb.UvcDevice.ExtensionUnit;
import telvezo.usb.UvcDevice.UnitType;

public class HdrControl extends Feature {
    /**
     * Selector ids of the request, response and status controls, matched in findControls.
     */
    private static final int REQUEST_CONTROL_ID = 2;
    private static final int RESPONSE_CONTROL_ID = 3;
    private static final int STATUS_CONTROL_ID = 4;

    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    /**
     * Status byte value that ends the polling loop; any other first byte keeps the loop polling.
     */
    private static final int LENGTH_COMPLETE = 4;
    private static final int FLAG_EIGHT = 8;

    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;

    /**
     * Fixed request for the current HDR state; it is 54 ASCII bytes, so the request buffer's
     * length byte becomes 54.
     */
    private static byte[] getHdrRequest = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"getHDR\",\"params\":[]}".getBytes();
    /**
     * String.format inserts true or false unquoted, so setHdr(true) produces a 70-byte payload and
     * setHdr(false) a 71-byte one.
     */
    private static String setHdrFormat  = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"setHDR\",\"params\":[{\"param1\": %s}]}";

    /**
     * GUID compared byte for byte to pick the HDR extension unit.
     */
    static byte[] extensionGuid = new byte[] {(byte)0xce, 0x51, 0x7b, 0x1c, (byte)0xb9, (byte)0xd0, (byte)0x96, 0x4f, (byte)0x9e, (byte)0x89, (byte)0xaa, (byte)0xf3, 0x74, 0x29, 0x0e, 0x4c};

    private UvcDevice camera = null;
    /**
     * Controls found by the most recent successful findControls; they are valid only after it
     * returns true, and release() does not clear them.
     */
    private Control requestControl = null;
    private Control responseControl = null;
    private Control statusControl = null;

    //	コンストラクタ
    HdrControl(UvcDevice uvc) {
        this.camera = uvc;
    }

    @Override
    protected void release() {
        this.camera = null;
    }

    private void clearControls() {
        this.requestControl = null;
        this.responseControl = null;
        this.statusControl = null;
    }

    /**
     * Finds the first extension-type unit matching extensionGuid, clears the control fields and
     * fills each from the control with the matching selector id, stopping once all three are set.
     * Returns true only when all three were found; when the unit is absent it returns false
     * without clearing the fields. Needs a non-null camera, which both callers check first.
     */
    private boolean findControls() {
        List<ExtensionUnit> units = camera.getUnits();

        ExtensionUnit extensionUnit = null;
        for (ExtensionUnit unit : units) {
            if (unit.getType() == UnitType.ExtensionUnit) {
                byte[] guid = unit.getGuid();
                if (Arrays.equals(guid, extensionGuid)) {
                    extensionUnit = unit;
                    break;
                }
            }
        }

        if (extensionUnit != null) {
            clearControls();

            List<Control> controls = extensionUnit.getControls();
            for (int i = 0; i < controls.size(); ++i) {
                ControlSelector selector = (ControlSelector)(controls.get(i).getSelector());
                if (selector.getId() == REQUEST_CONTROL_ID) {
                    requestControl = extensionUnit.getControl(controls.get(i).getSelector());
                } else if (selector.getId() == RESPONSE_CONTROL_ID) {
                    responseControl = extensionUnit.getControl(controls.get(i).getSelector());
                } else if (selector.getId() == STATUS_CONTROL_ID) {
                    statusControl = extensionUnit.getControl(controls.get(i).getSelector());
                }

                if (requestControl != null && responseControl != null && statusControl != null) {
                    break;
                }
            }

            return (requestControl != null && responseControl != null && statusControl != null);
        }

        return false;
    }

    public boolean getHdr() throws UvcException {
        boolean retval = false;

        if (camera != null) {
            if (!camera.isConnected()) {
                return retval;
            }

            if (findControls()) {
                // The request buffer spans the control's full data length: byte 0 stays 0, byte 1
                // holds the payload length and the payload is copied from index 2, so the 54-byte
                // request fills bytes 2 to 55.
                int sz = requestControl.getDataLength();
                byte[] value = new byte[sz];

                //	先頭2byteはヘッダ(2byte目にデータ長)
                value[1] = (byte)getHdrRequest.length;
                System.arraycopy(getHdrRequest, 0, value, 2, getHdrRequest.length);

                requestControl.setData(value, sz);

                //	結果が確定されるのを待つ
                sz = statusControl.getDataLength();
                byte[] statusBuf = new byte[sz];

                // The counter rises after each incomplete status read, so the 101st incomplete
                // read makes the method give up and return false. The loop also ends if the camera
                // disconnects, which the check below handles.
                int count = 0;
                while (camera.isConnected()) {
                    statusControl.getData(statusBuf, statusBuf.length);
                    if (statusBuf[0] == LENGTH_COMPLETE) {
                        break;
                    }
                    //	100回試行してもLENGTH_COMPLETEしない場合は処理中断
                    ++count;
                    if (count > 100) {
                        return retval;
                    }
                }

                if (camera.isConnected()) {
                    //	実行完了なのでレスポンスを取得する
                    sz = responseControl.getDataLength();
                    byte[] responseBuf = new byte[sz];

                    responseControl.getData(responseBuf, responseBuf.length);

                    //	ヘッダ部は読み飛ばす(長さ部分のみ抽出)
                    sz = responseBuf[1];
                    byte[] work = new byte[sz];
                    System.arraycopy(responseBuf, 2, work, 0, sz);

                    try {
                        // Expects an object whose result array's first element has an hdr string;
                        // only the exact string true gives true, while an empty array or a JSON
                        // parse failure leaves false.
                        JSONObject obj = new JSONObject(new String(work));
                        JSONArray result = obj.getJSONArray("result");
                        if (result.length() > 0) {
                            JSONObject data = (JSONObject) result.get(0);
                            retval = data.getString("hdr").equals("true");
                        }
                    } catch (JSONException e) {
                        //	解析に失敗した場合はfalseを返す
                    }
                } else {
                    //	カメラの接続が切れた(たぶん電源が切れた)、あるいは切られたので何もせず終了する
                }
            }
        }

        return retval;
    }

    /**
     * Follows the same request, poll and response sequence as getHdr but sends a setHDR request,
     * then reads the response and discards it. Giving up after 101 incomplete status reads, or on
     * a disconnect, returns silently, so the caller sees failure only as a thrown UvcException.
     */
    public void setHdr(boolean value) throws UvcException {
        if (camera != null) {
            if (!camera.isConnected()) {
                return;
            }

            if (findControls()) {
                int sz = requestControl.getDataLength();

                String val = "false";
                if (value) {
                    val = "true";
                }

                String reqSource = String.format(setHdrFormat, val);
                byte[] reqBuf = new byte[sz];
                byte[] sourceBuf = reqSource.getBytes();

                //	先頭2byteはヘッダ(2byte目にデータ長)
                reqBuf[1] = (byte)sourceBuf.length;
                System.arraycopy(sourceBuf, 0, reqBuf, 2, sourceBuf.length);

                requestControl.setData(reqBuf, sz);

                //	結果が確定されるのを待つ
                sz = statusControl.getDataLength();
                byte[] statusBuf = new byte[sz];

                int count = 0;
                while (camera.isConnected()) {
                    statusControl.getData(statusBuf, statusBuf.length);
                    if (statusBuf[0] == LENGTH_COMPLETE) {
                        break;
                    }
                    //	100回試行してもLENGTH_COMPLETEしない場合は処理中断
                    ++count;
                    if (count > 100) {
                        return;
                    }
                }

                if (camera.isConnected()) {
                    //	実行完了なのでレスポンスを取得する
                    sz = responseControl.getDataLength();
                    byte[] responseBuf = new byte[sz];

                    responseControl.getData(responseBuf, responseBuf.length);
                } else {
                    //	カメラの接続が切れた(たぶん電源が切れた)、あるいは切られたので何もせず終了する
                }
            }
        }
    }
}
