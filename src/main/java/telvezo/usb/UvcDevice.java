/*
 * Parses a Connection's raw descriptors to find the VideoControl interface and the processing and
 * extension units declared after it, and gives each unit one Control per bit set in its
 * bmControls. A Control reads and writes its value with UVC class requests through the shared
 * connection and interfaceNumber, packing values as little-endian bytes. Feature objects are made
 * lazily, one of each per device. close() releases them and then drops the connection, after which
 * every Control request throws UvcException. Units and controls are fixed once the constructor
 * returns.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A UVC camera opened over its USB control pipe. The processing unit and the extension units are
 * read from the raw descriptors, and their controls are read and written with UVC class requests.
 */
public class UvcDevice {
    private static final int DESCRIPTOR_INTERFACE = 0x04;
    private static final int DESCRIPTOR_CS_INTERFACE = 0x24;
    private static final int CLASS_VIDEO = 0x0E;
    private static final int SUBCLASS_VIDEOCONTROL = 0x01;
    private static final int SUBTYPE_PROCESSING_UNIT = 0x05;
    private static final int SUBTYPE_EXTENSION_UNIT = 0x06;

    /**
     * bmRequestType for class requests addressed to an interface: 0xA1 reads from the device and
     * 0x21 writes to it. request() uses the write form only for SET_CUR.
     */
    private static final int REQUEST_TYPE_GET = 0xA1;
    private static final int REQUEST_TYPE_SET = 0x21;
    private static final int SET_CUR = 0x01;
    private static final int GET_CUR = 0x81;
    private static final int GET_LEN = 0x85;
    private static final int GET_INFO = 0x86;
    private static final int INFO_GET_SUPPORTED = 0x01;
    private static final int INFO_SET_SUPPORTED = 0x02;
    private static final int TIMEOUT = 1000;

    /**
     * The two methods of Android's UsbDeviceConnection that the device uses, so that a phone's
     * connection fits.
     */
    public interface Connection {
        byte[] getRawDescriptors();

        int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout);
    }

    public enum UnitType {
        ProcessingUnit,
        ExtensionUnit
    }

    /**
     * LOW and HIGH are written to the device; NONE is never written.
     */
    public enum ConversionGain {
        CONVERSIONGAIN_NONE(-1),
        CONVERSIONGAIN_LOW(0),
        CONVERSIONGAIN_HIGH(1);

        ConversionGain(int val) {
            value = val;
        }

        int getValue() {
            return value;
        }

        private int value;
    }

    /**
     * A processing unit control: its bit in bmControls, its selector and its data size.
     */
    public enum CameraProperty implements Marker {
        /**
         * Only processing unit controls listed here are ever created; a bit set in bmControls with
         * no constant here is ignored.
         */
        DIGITAL_MULTIPLIER(14, 0x0E, 2);

        CameraProperty(int bit, int selector, int size) {
            this.bit = bit;
            this.selector = selector;
            this.size = size;
        }

        private int bit;
        private int selector;
        private int size;
    }

    /**
     * An extension unit control; bit n of bmControls is selector n + 1.
     */
    public static class ControlSelector implements Marker {
        private int id;

        ControlSelector(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * A processing unit or an extension unit with the controls its bmControls names.
     */
    public static class ExtensionUnit {
        private UnitType type;
        private int id;
        private byte[] guid;
        /**
         * Filled by UvcDevice's constructor in ascending bit order; getControls() returns this
         * same list.
         */
        private List<Control> controls = new ArrayList<>();

        ExtensionUnit(UnitType type, int id, byte[] guid) {
            this.type = type;
            this.id = id;
            this.guid = guid;
        }

        public UnitType getType() {
            return type;
        }

        /** Null for the processing unit. */
        public byte[] getGuid() {
            return guid;
        }

        public List<Control> getControls() {
            return controls;
        }

        /**
         * Matches by identity. That is reliable for CameraProperty constants, but each extension
         * unit control holds its own ControlSelector. Only the object from that control's
         * getSelector() finds it, and a new ControlSelector with the same id gives null.
         */
        public Control getControl(Marker selector) {
            for (Control control : controls) {
                if (control.getSelector() == selector) {
                    return control;
                }
            }
            return null;
        }
    }

    /**
     * Inner, not static, so every request uses the device's current connection and interfaceNumber
     * and starts failing once close() clears the connection.
     */
    public class Control {
        private ExtensionUnit unit;
        private Marker selector;
        private int selectorId;
        private int size;
        private long value = 0;

        /** size is 0 where the device tells the length (GET_LEN). */
        Control(ExtensionUnit unit, Marker selector, int selectorId, int size) {
            this.unit = unit;
            this.selector = selector;
            this.selectorId = selectorId;
            this.size = size;
        }

        public Marker getSelector() {
            return selector;
        }

        /**
         * wValue carries the selector in its high byte, and wIndex carries the unit id in its high
         * byte over the interface number. For example, selector 3 of unit 3 on interface 0 gives
         * 0x0300 and 0x0300. result stays -1 without a connection, so a closed device throws. Any
         * non-negative result passes, even a short one.
         */
        private void request(int request, byte[] buffer, int length) throws UvcException {
            int result = -1;
            if (connection != null) {
                int requestType = (request == SET_CUR) ? REQUEST_TYPE_SET : REQUEST_TYPE_GET;
                result = connection.controlTransfer(requestType, request, selectorId << 8,
                        unit.id << 8 | interfaceNumber, buffer, length, TIMEOUT);
            }
            if (result < 0) {
                throw new UvcException(String.format("request 0x%02X to unit %d, selector %d failed: %d",
                        request, unit.id, selectorId, result));
            }
        }

        /**
         * A failed GET_INFO is printed and counted as 0, so canGet() and canSet() answer false
         * instead of throwing. Each call sends its own request.
         */
        private int getInfo() {
            byte[] info = new byte[1];
            int retval = 0;
            try {
                request(GET_INFO, info, info.length);
                retval = info[0];
            } catch (UvcException e) {
                e.printStackTrace();
            }
            return retval;
        }

        public boolean canGet() {
            return (getInfo() & INFO_GET_SUPPORTED) != 0;
        }

        public boolean canSet() {
            return (getInfo() & INFO_SET_SUPPORTED) != 0;
        }

        /**
         * Processing unit controls use their fixed size. Extension unit controls were made with
         * size 0, so each call asks the device with GET_LEN, whose two bytes are little-endian:
         * {0x80, 0x00} gives 128.
         */
        public int getDataLength() throws UvcException {
            int retval = size;
            if (retval == 0) {
                byte[] length = new byte[2];
                request(GET_LEN, length, length.length);
                retval = (length[0] & 0xFF) | (length[1] & 0xFF) << 8;
            }
            return retval;
        }

        public long readValue() throws UvcException {
            byte[] data = new byte[getDataLength()];
            getData(data, data.length);

            long retval = 0;
            // Builds the value from the last byte down, so the data is little-endian: {0x34, 0x12}
            // gives 0x1234. The mask stops sign extension, and with more than eight bytes only the
            // first eight survive the shifts.
            for (int i = data.length - 1; i >= 0; --i) {
                retval = retval << 8 | (data[i] & 0xFF);
            }
            value = retval;
            return retval;
        }

        /** The current value, or the last one known when the read fails. */
        public long getValue() {
            try {
                readValue();
            } catch (UvcException e) {
                e.printStackTrace();
            }
            return value;
        }

        public void setValue(long newValue) throws UvcException {
            byte[] data = new byte[getDataLength()];
            // Lowest byte first, to match readValue(). Bits above the data length are dropped, so
            // 0x1234 written to a one-byte control sends 0x34.
            for (int i = 0; i < data.length; ++i) {
                data[i] = (byte)(newValue >> (8 * i));
            }
            setData(data, data.length);
            // Cached only after setData() returns, so a failed write keeps the previous value for
            // getValue().
            value = newValue;
        }

        public void getData(byte[] buffer, int length) throws UvcException {
            request(GET_CUR, buffer, length);
        }

        public void setData(byte[] buffer, int length) throws UvcException {
            request(SET_CUR, buffer, length);
        }
    }

    private Connection connection;
    /**
     * Taken from the VideoControl interface descriptor; stays 0 when none is found.
     */
    private int interfaceNumber = 0;
    private List<ExtensionUnit> units = new ArrayList<>();

    private CameraControl cameraControl = null;
    private ConversionGainControl conversionGainControl = null;
    private HdrControl hdrControl = null;

    public UvcDevice(Connection connection) {
        this.connection = connection;

        byte[] raw = connection.getRawDescriptors();
        boolean videoControl = false;
        // Each descriptor starts with its length and type, so pos jumps by bLength. The walk stops
        // when fewer than two bytes are left, or at a bLength that reads as zero or negative as a
        // signed byte (128 or more). This also keeps a zero length from looping forever.
        for (int pos = 0; pos + 1 < raw.length && raw[pos] > 0; pos += raw[pos] & 0xFF) {
            int type = raw[pos + 1] & 0xFF;
            if (type == DESCRIPTOR_INTERFACE) {
                // Every interface descriptor resets the flag, so class-specific descriptors that
                // follow any other interface are skipped. Bytes 5 and 6 are bInterfaceClass and
                // bInterfaceSubClass.
                videoControl = raw[pos + 5] == CLASS_VIDEO && raw[pos + 6] == SUBCLASS_VIDEOCONTROL;
                if (videoControl) {
                    interfaceNumber = raw[pos + 2] & 0xFF;
                }
            } else if (videoControl && type == DESCRIPTOR_CS_INTERFACE) {
                int unitId = raw[pos + 3] & 0xFF;
                if (raw[pos + 2] == SUBTYPE_PROCESSING_UNIT) {
                    ExtensionUnit unit = new ExtensionUnit(UnitType.ProcessingUnit, unitId, null);
                    for (CameraProperty property : CameraProperty.values()) {
                        // bControlSize is at byte 7, and bmControls follows from byte 8. With
                        // bControlSize 2 and the bytes 0x00, 0x40, bit 6 of the second byte is bit
                        // 14, so DIGITAL_MULTIPLIER is added.
                        if (isBitSet(raw, pos + 8, raw[pos + 7] & 0xFF, property.bit)) {
                            unit.controls.add(new Control(unit, property, property.selector, property.size));
                        }
                    }
                    units.add(unit);
                } else if (raw[pos + 2] == SUBTYPE_EXTENSION_UNIT) {
                    // Bytes 4 to 19 are the 16-byte GUID, copied so that the unit does not share
                    // raw.
                    ExtensionUnit unit = new ExtensionUnit(UnitType.ExtensionUnit, unitId, Arrays.copyOfRange(raw, pos + 4, pos + 20));
                    int pins = raw[pos + 21] & 0xFF;
                    // bNrInPins at byte 21 is followed by one source id per pin, so bControlSize
                    // and bmControls shift by pins. With one pin, bControlSize is at byte 23 and
                    // bmControls starts at byte 24.
                    int controlSize = raw[pos + 22 + pins] & 0xFF;
                    for (int bit = 0; bit < controlSize * 8; ++bit) {
                        if (isBitSet(raw, pos + 23 + pins, controlSize, bit)) {
                            // Bit n names selector n + 1, so bits 0 to 2 give selectors 1, 2 and
                            // 3. Each has size 0, so its length comes from GET_LEN.
                            unit.controls.add(new Control(unit, new ControlSelector(bit + 1), bit + 1, 0));
                        }
                    }
                    units.add(unit);
                }
            }
        }
    }

    /** Bit n of a little-endian bitmap of size bytes from offset. */
    private static boolean isBitSet(byte[] raw, int offset, int size, int bit) {
        // Bits past size bytes count as unset, so a bit beyond bControlSize is never read from
        // outside the bitmap.
        return bit / 8 < size && (raw[offset + bit / 8] >> (bit % 8) & 1) != 0;
    }

    public List<ExtensionUnit> getUnits() {
        return units;
    }

    public ExtensionUnit getProcessingUnit() {
        for (ExtensionUnit unit : units) {
            if (unit.getType() == UnitType.ProcessingUnit) {
                return unit;
            }
        }
        return null;
    }

    private boolean hasExtensionUnit(byte[] guid) {
        for (ExtensionUnit unit : units) {
            if (unit.getType() == UnitType.ExtensionUnit && Arrays.equals(unit.getGuid(), guid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGimbalSupported() {
        return hasExtensionUnit(CameraControl.gimbalGuid);
    }

    public boolean isConversionGainSupported() {
        return hasExtensionUnit(ConversionGainControl.conversionGainGuid);
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Made on the first call and reused, so every caller shares one CameraControl and close()
     * releases exactly the instances handed out.
     */
    public CameraControl getCameraControl() {
        if (cameraControl == null) {
            cameraControl = new CameraControl(this);
        }
        return cameraControl;
    }

    public ConversionGainControl getConversionGainControl() {
        if (conversionGainControl == null) {
            conversionGainControl = new ConversionGainControl(this);
        }
        return conversionGainControl;
    }

    public HdrControl getHdrControl() {
        if (hdrControl == null) {
            hdrControl = new HdrControl(this);
        }
        return hdrControl;
    }

    /** Releases each feature handed out and ends the connection. */
    public void close() {
        // Only features already created are released, and this happens while the connection is
        // still set. The fields are not cleared, so a second close() releases them again.
        for (Feature feature : new Feature[] {cameraControl, conversionGainControl, hdrControl}) {
            if (feature != null) {
                feature.release();
            }
        }
        connection = null;
    }
}
