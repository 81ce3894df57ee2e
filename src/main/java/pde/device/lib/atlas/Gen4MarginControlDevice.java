package pde.device.lib.atlas;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;

import pde.controls.systree.PciCapability;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePortInfo;
import pde.utilities.PdeException;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnsupportedException;

/**
 * <H1>Gen4 Margin Control device</H1>
 * This class represents PCIe Gen4 lane margining at the receiver.
 */
public class Gen4MarginControlDevice {
    /**
     * The ordinals are the encoded field values written into bits 2:0 of the control word and
     * indexed from the status word. Reordering or inserting entries would change what goes onto
     * the wire.
     */
    public enum RECEIVER {
        BCAST, RxA, RxB, RxC, RxD, RxE, RxF;
    }

    /**
     * The ordinals are the 3-bit type codes in bits 5:3, so this enum must keep exactly this
     * order. readResponse indexes values() with any value from 0 to 7.
     */
    public enum MARGIN_TYPE {
        RESERVED_0,          // Reserved
        REPORT,              // Get Margining capabilities from device
        SETUP,               // Configure Margining command
        STEP_MARGIN_TIMING,  // Move Left/Right for timing margin
        STEP_MARGIN_VOLTAGE, // Move Up/Down for Voltage margin
        VENDOR_DEFINED,      // Vendor Defined
        RESERVED_6,          // Reserved
        NO_COMMAND           // No Command
    }

    public enum USAGE_MODEL {
        MARGIN_AT_RECEIVER, RESERVED
    }

    /**
     * Timing directions must stay before UP, because stepMarginOperation checks type against
     * direction by comparing ordinals.
     */
    public enum STEP_MARGIN_DIRECTION {
        LEFT, RIGHT, DEFAULT_LEFT_RIGHT, UP, DOWN, DEFAULT_UP_DOWN;

        /**
         * The step payload is the step count ANDed with this mask, so counts beyond the mask wrap
         * around, and then ORed with the direction bit. For example, step 70 with LEFT (0x3F)
         * keeps a count of 6, while the same step with DOWN (0xFF) keeps 70.
         */
        public int getMask() {
            switch (this) {
            case LEFT:
                return STEP_LEFT_MASK;
            case RIGHT:
            case DEFAULT_LEFT_RIGHT:
                return STEP_RIGHT_MASK;
            case DEFAULT_UP_DOWN:
            case UP:
                return STEP_UP_MASK;
            case DOWN:
                return STEP_DOWN_MASK;
            default:
                return STEP_DOWN_MASK;
            }
        }

        /**
         * The direction bit ORed into the step payload: bit 6 asks for a left timing step and
         * bit 7 for a down voltage step; right, up and the default directions send 0.
         */
        public int getDirectionBit() {
            switch (this) {
            case LEFT:
                return STEP_LEFT_BIT;
            case DOWN:
                return STEP_DOWN_BIT;
            default:
                return 0;
            }
        }
    }

    /**
     * The ordinals match the 2-bit status in payload bits 7:6 of a step response, and
     * stepMarginOperation indexes values() with that field.
     */
    public enum STEP_MARGIN_STATUS {
        TOO_MANY_ERRORS_0, SETUP_IN_PROGRESS_1, MARGIN_IN_PROGRESS_2, NAK_3
    }

    public static final int PAYLOAD_NO_COMMAND = 0x9C;           // Receiver is to take no action and return the PAYLOAD unchanged

    public static final int PAYLOAD_REPORT_MARGIN_CAP = 0x88;    // Receiver reports its margining capabilities in the Response Payload

    public static final int PAYLOAD_REPORT_NUM_VOLT_STEPS = 0x89; // The Receiver shall place the number of voltage steps supported in
                                                                  // each direction in the Response Payload as shown below if the Up/Down
                                                                  // Voltage margining control is supported.

    public static final int PAYLOAD_REPORT_NUM_TIME_STEPS = 0x8A;// The Receiver shall place the number of timing steps supported in each
                                                                  // direction in the Response Payload as shown below if the Up/Down Voltage
                                                                  // margining control is supported.

    public static final int PAYLOAD_REPORT_MAX_TIME_OFFSET = 0x8B;// The Receiver shall place the maximum time offset supported in the
                                                                  // Response Payload as shown below if the Up/Down Voltage margining control
                                                                  // is supported. This Report type allows the Receiver to communicate the
                                                                  // largest value for its largest time offset in its smallest step size within
                                                                  // a single dimension.

    public static final int PAYLOAD_REPORT_MAX_VOLT_OFFSET = 0x8C;// The Receiver shall place the maximum voltage offset supported in the
                                                                  // Response
// Payload as shown below if the Up/Down Voltage margining control
                                                                  // is supported. This Report type allows the Receiver to communicate the
                                                                  // largest value for its largest voltage offset in its smallest step size
                                                                  // within a single dimension.

    public static final int PAYLOAD_REPORT_SAMPLE_RATE_VOLT = 0x8D;// The Receiver shall place approximation of the sample rate supported in
                                                                  // the Response Payload as shown below if the Up/Down Voltage margining
                                                                  // control is supported. This Report type always refers to the number of
                                                                  // effective bits sampled.

    public static final int PAYLOAD_REPORT_SAMPLE_RATE_TIME = 0x8E;// The Receiver shall place approximation of the sample rate supported in
// the Response Payload as shown below if the Up/Down Voltage margining
                                                                  // control is supported. This Report type always refers to the number of
                                                                  // effective bits sampled.

    public static final int PAYLOAD_REPORT_SAMPLE_COUNT = 0x8F;   // In this case, the Receiver reports its effective range of versatile error
// counts if the sample reporting method bit is set, and maximum bits it
// can accumulate if the sample reporting method bit is clear.

    public static final int PAYLOAD_REPORT_MAX_LANES = 0x90;      // When this type of REPORT command is successful, the Receiver responds by
// returning the maximum number of lanes it supports in this request.

    public static final int PAYLOAD_GO_TO_NORMAL = 0x0f;         // Receiver is to reset its operation back to its default state.

    public static final int PAYLOAD_CLEAR_ERR_LOG = 0x55;         // Receiver is to clear the error log and the running count exception bit if
// appropriate.
    //TOO many errors 0
// setup in progress 1
// margin in progress 2
// NAK 3

    private static final long PCIE_CAP_LINK_CAP_OFFSET = 0x0c;
    private static final long PCIE_CAP_LINK_CTRL_OFFSET = 0x10;
    private static final long PCIE_CAP_LINK_CTRL2_OFFSET = 0x30;

    private static final long MARGIN_READY_MASK = 0x10000;
    private static final long ASPM_MASK = 0xF;
    private static final long HW_AUTO_SPEED_DISABLED_MASK = 0x20;
    private static final long HW_AUTO_WIDTH_DISABLED_MASK = 0x200;

    private static final int STEP_LEFT_MASK = 0x3F;
    private static final int STEP_RIGHT_MASK = 0x7F;
    private static final int STEP_UP_MASK = 0x7F;
    private static final int STEP_DOWN_MASK = 0xFF;
    private static final int STEP_LEFT_BIT = 0x40;
    private static final int STEP_DOWN_BIT = 0x80;

    /**
     * This delay in milliseconds is used between each command write and its status read, and
     * between consecutive commands.
     */
    private static final int sleepInMills = 10;
    private static final double GEN4_TIMING_UI = 0; //Set proper gen4 Unit Interval here

    private PdeDeviceProxy proxy = null;
    private PdeDeviceKey key = null;
    boolean isPlxDevice = false;
    int portNum = 0;

    long oldAspm = 0;
    boolean oldHwAutoSpeedDisabled = false;
    boolean oldHwAutoWidthDisabled = false;

    /**
     * These are decoded fields of the status half of a lane register. The payload is raw and
     * signed.
     */
    public class MarginResponse { // Decode margin statusCmd register response.
        RECEIVER receiver;
        MARGIN_TYPE type;
        USAGE_MODEL usageModel;
        byte payload;
    }

    /**
     * This holds per-lane margin results in steps for each direction.
     */
    public class MarginResult {
        public RECEIVER receiver;
        public int lane;
        public int left;
        public int right;
        public int up;
        public int down;
    }

    public Gen4MarginControlDevice(PdeDeviceProxy devProxy, PdeDeviceKey devKey) throws PdeIllegalDeviceKeySettingException {
        proxy = devProxy;
        key = devKey;
        if (proxy != null) {
            // portNum stays 0 for devices that are not PLX and when proxy is null. Register writes
            // always pass portNum.
            isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(devProxy.getKey(), false);
            TreeMap<Integer, PdePortInfo> portInfoMap = proxy.getPortInfoMap();
            if (isPlxDevice) {
                portNum = PdeDeviceUtil.getPortFromKey(devKey, portInfoMap);
            }
        }
    }

    public PdeDeviceKey getDeviceKey() {
        return key;
    }

    private PciCapability getCapability(PciCapability.CAPABILITY capType) {
        try {
            // This returns null both when no capability of the type exists and when listing
            // throws, so callers cannot tell the two cases apart.
            ArrayList<PciCapability> capList = PciCapability.getCapabilityList(proxy, key, portNum, false);
            for (PciCapability cap : capList) {
                if (cap.getCapability() == capType) {
                    return cap;
                }
            }
        } catch (PdeIllegalDeviceKeySettingException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return null;
    }

    // Write Register - the unit of measure is 1 Byte
    private void writeRegister(long offset, long value) throws RemoteException, DeviceProxyException {
        proxy.writeCfgDirect(portNum, offset, value);
    }

    // Read Register - the unit of measure is 1 Byte
    private long readRegister(long offset)
            throws PdeIllegalDeviceKeySettingException, PdeRegisterAccessException, RemoteException, DeviceProxyException {
        long regValue = 0;
        // The PLX check is repeated on every read. PLX devices are read through the per-port path
        // using portNum, and all others through the plain configuration read.
        boolean isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(key, false);
        if (isPlxDevice) {
            regValue = proxy.readPortCfgRegisterDirect(key.getDeviceHandle(), offset, portNum);
        } else {
            regValue = proxy.readCfgRegisterDirect(offset);
        }
        return regValue;
    }

    /* Write Margin command and read back response. */
    private MarginResponse writeCommand(MARGIN_TYPE type, RECEIVER receiver, int lane, int payload)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        MarginResponse response = null;
        PciCapability cap = getCapability(PciCapability.CAPABILITY.PCIE_CAP_HYS_LAYER_16GT_MARGINING);
        // Each lane has its own 32-bit register at capability offset + 8 + lane * 4, so lane 3
        // sits at offset + 20. The low 16 bits are the control half written by writeCommand, and
        // the high 16 bits are the status half decoded by readResponse. If the margining
        // capability is not found, cap is null and this line throws a NullPointerException.
        long capOffset = cap.getOffset() + 8 + lane * 4;

        int usageModel = 0; // USAGE_MODEL.MARGIN_AT_RECEIVER

        // The lane control word packs the receiver into bits 2:0, the margin type into bits 5:3,
        // the usage model into bit 6 and the payload into bits 15:8. For example, REPORT (1) to
        // RxA (1) with payload 0x88 gives 0x8809. A byte payload with bit 7 set, such as 0xC4 from
        // setErrorCountLimit, sign-extends to 0xFFFFFFC4 when widened to int. The final & 0xFFFF
        // drops those extended bits again, so the word becomes 0xC4xx.
        long laneControlValue = (payload << 8 | usageModel << 6 | type.ordinal() << 3 | receiver.ordinal()) & 0xFFFF;
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("WR ctrl_reg=%04X <-- payload=%02X usageModel=%d type=%s rcvr=%s",
            laneControlValue, payload, usageModel, type, receiver));
        writeRegister(capOffset, laneControlValue);

        // The response is read a fixed 10 ms after the write, with no polling for completion.
        Thread.sleep(sleepInMills);
        response = readResponse(receiver, lane);
        if (response != null && (response.receiver != receiver || response.type != type
                || response.usageModel != USAGE_MODEL.MARGIN_AT_RECEIVER)) {
            throw new PdeException("Margin command failed. Response does not match command.");
        }
        return response;
    }

    /* Read Margin status register and decode it. */
    private MarginResponse readResponse(RECEIVER receiver, int lane) {
        MarginResponse response = null;
        PciCapability cap = getCapability(PciCapability.CAPABILITY.PCIE_CAP_HYS_LAYER_16GT_MARGINING);
        long capOffset = cap.getOffset() + 8 + lane * 4;
        try {
            long regValue = readRegister(capOffset);
            PdeLogHandler.log(Level.INFO, LoggerMode.FILE, String.format("RD status_reg=%08X", regValue & 0xFFFFFFFFL));

            // The status half uses the same field layout as the control word: receiver in bits
            // 2:0, type in bits 5:3, usage model in bit 6 and payload in bits 15:8.
            long statusValue = regValue >> 16; // Top 16 bits are status

            response = new MarginResponse();
            response.receiver = RECEIVER.values()[(int) (statusValue & 0x07)];
            response.type = MARGIN_TYPE.values()[(int) ((statusValue >> 3) & 0x07)];
            response.usageModel = USAGE_MODEL.values()[(int) ((statusValue >> 6) & 0x01)];
            // The payload is kept as a signed byte, so values of 0x80 and above are negative.
            // Every caller masks it, for example with & 0x3F or & 0xFF, before using it as a
            // number.
            response.payload = (byte) ((statusValue >> 8) & 0xFF);
        } catch (PdeRegisterAccessException | RemoteException | DeviceProxyException | PdeIllegalDeviceKeySettingException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return response;
    }

    /**
     * Gets number of PCIE Retimers supported by the device.
     * @return number of retimers
     */
    public int getNumRetimers() {
        int numRetimers = 0;
        //Do nothing, just a place holder.
        return numRetimers;
    }

    /**
     * Checks if the Gen4 Margining is Ready for use.
     * @return isMarginReady - True: if margining ready status is set in capability register.
     *             :False: Margin ready status is 0 or margin not supported.
     */
    public boolean isMarginReady() {
        boolean isMarginReady = false;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCIE_CAP_HYS_LAYER_16GT_MARGINING);
            if (cap == null) {
                return false;
            }
            final long regValue = readRegister(cap.getOffset() + 4);
            // Bit 16 of the dword at offset 4 of the margining capability (the port status half)
            // is tested as the margining ready flag.
            isMarginReady = ((regValue & MARGIN_READY_MASK) == MARGIN_READY_MASK);
        } catch (PdeRegisterAccessException | RemoteException | PdeIllegalDeviceKeySettingException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isMarginReady;
    }

    /**
     * Check if device supports active link reporting capability.
     * @return isActiveLinkReportingEnabled - True/False.
     */
    public boolean supportActiveLinkReporting() {
        boolean isActiveLinkReportingEnabled = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCapOffset = cap.getOffset() + PCIE_CAP_LINK_CAP_OFFSET;
            regValue = readRegister(linkCapOffset);
            // Bit 20 of Link Capabilities is tested for data link layer active reporting
            // capability.
            if (((regValue >> 20) & 0x01) == 1) {
                isActiveLinkReportingEnabled = true;
            }
        } catch (RemoteException | PdeRegisterAccessException | PdeIllegalDeviceKeySettingException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isActiveLinkReportingEnabled;
    }

    /**
     * Check if the link is active.
     * @return isLinkActive - True/False.
     */
    public boolean isActiveLink() {
        boolean isLinkActive = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCapOffset = cap.getOffset() + PCIE_CAP_LINK_CTRL_OFFSET;
            regValue = readRegister(linkCapOffset);
            // The dword at offset 0x10 holds Link Control in its low half and Link Status in its
            // high half. Bit 29 is Link Status bit 13, which is reported as set here when the link
            // is active.
            if (((regValue >> 29) & 0x01) == 1) {
                isLinkActive = true;
            }
        } catch (RemoteException | PdeRegisterAccessException | PdeIllegalDeviceKeySettingException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isLinkActive;
    }

    /**
     * Checks if device is operating at Gen4 speed only.
     * @return isGen4Link - True/False
     */
    public boolean isGen4Link() {
        boolean isGen4Link = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrlOffset = cap.getOffset() + PCIE_CAP_LINK_CTRL_OFFSET;
            regValue = readRegister(linkCtrlOffset);
            // Bits 19:16 are the current link speed field from Link Status. This check is true
            // only for the value 4.
            if (((regValue >> 16) & 0x0f) == 4) {
                isGen4Link = true;
            }
        } catch (RemoteException | PdeRegisterAccessException | PdeIllegalDeviceKeySettingException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isGen4Link;
    }

    /**
     * Gets the link width(number of lanes) of root port.
     * @return linkWidth Link width
     */
    public int getLinkWidth() {
        int linkWidth = 0;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrlOffset = cap.getOffset() + PCIE_CAP_LINK_CAP_OFFSET;
            regValue = readRegister(linkCtrlOffset);
            // This reads bits 9:4 of Link Capabilities, which is the maximum link width, not the
            // width negotiated on the link.
            linkWidth = (int) ((regValue >> 4) & 0x3F);
        } catch (RemoteException | PdeRegisterAccessException | PdeIllegalDeviceKeySettingException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return linkWidth;
    }

    /**
     * Checks if ASPM is disabled on the root port.
     * @return isAspmDisabled - True/False
     */
    public boolean isAspmDisabled() {
        boolean isAspmDisabled = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrlOffset = cap.getOffset() + PCIE_CAP_LINK_CTRL_OFFSET;
            regValue = readRegister(linkCtrlOffset);
            // The original ASPM bits are saved before any change so that restoreState can put them
            // back. These methods must run before restoreState, or the saved fields still hold
            // their defaults (0 and false).
            oldAspm = (byte) (regValue & ASPM_MASK);
            if ((regValue & ASPM_MASK) == 0) {
                isAspmDisabled = true;
            }

            if (!isAspmDisabled) { // Not disabled -> disable now.
                // Clearing bits 3:0 disables ASPM. The write covers the whole dword at offset
                // 0x10, including the upper status half that was just read.
                regValue = regValue & ~ASPM_MASK;
                writeRegister(linkCtrlOffset, regValue);

                // Now read it back again to make sure it is disabled.
                regValue = readRegister(linkCtrlOffset);
                if ((regValue & ASPM_MASK) == 0) {
                    isAspmDisabled = true;
                }
            }
        } catch (RemoteException | DeviceProxyException | PdeIllegalDeviceKeySettingException
                | PdeRegisterAccessException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isAspmDisabled;
    }

    /**
     * Checks if hardware autonomous speed is disabled.
     * @return isHwAutoSpeedDisabled - True/False.
     */
    public boolean isHwAutoSpeedDisabled() {
        boolean isHwAutoSpeedDisabled = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrl2Offset = cap.getOffset() + PCIE_CAP_LINK_CTRL2_OFFSET;
            regValue = readRegister(linkCtrl2Offset);

            // The original setting is saved here for restoreState before the bit is forced on.
            oldHwAutoSpeedDisabled = (regValue & HW_AUTO_SPEED_DISABLED_MASK) == HW_AUTO_SPEED_DISABLED_MASK;
            if ((regValue & HW_AUTO_SPEED_DISABLED_MASK) == HW_AUTO_SPEED_DISABLED_MASK) {
                isHwAutoSpeedDisabled = true;
            }

            if (!isHwAutoSpeedDisabled) {// Not disabled -> disable now.
                regValue = regValue | HW_AUTO_SPEED_DISABLED_MASK;
                writeRegister(linkCtrl2Offset, regValue);

                // Now read it back again to make sure it is disabled.
                regValue = readRegister(linkCtrl2Offset);
                if ((regValue & HW_AUTO_SPEED_DISABLED_MASK) == HW_AUTO_SPEED_DISABLED_MASK) {
                    isHwAutoSpeedDisabled = true;
                }
            }
        } catch (RemoteException | PdeIllegalDeviceKeySettingException | PdeRegisterAccessException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isHwAutoSpeedDisabled;
    }

    /**
     * Check if Hardware Autonomous Link Width Disabled.
     * @return isHwAutoWidthDisabled - True/False
     */
    public boolean isHwAutoWidthDisabled() {
        boolean isHwAutoWidthDisabled = false;
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrlOffset = cap.getOffset() + PCIE_CAP_LINK_CTRL_OFFSET;
            regValue = readRegister(linkCtrlOffset);
            // Bit 9 of Link Control is the hardware autonomous width disable. The original value
            // is saved for restoreState before it is forced on.
            oldHwAutoWidthDisabled = (regValue & HW_AUTO_WIDTH_DISABLED_MASK) == HW_AUTO_WIDTH_DISABLED_MASK;
            if ((regValue & HW_AUTO_WIDTH_DISABLED_MASK) == HW_AUTO_WIDTH_DISABLED_MASK) {
                isHwAutoWidthDisabled = true;
            }

            if (!isHwAutoWidthDisabled) {// Not disabled -> disable now.
                regValue = regValue | HW_AUTO_WIDTH_DISABLED_MASK;
                writeRegister(linkCtrlOffset, regValue);

                // Now read it back again to make sure it is disabled.
                regValue = readRegister(linkCtrlOffset);
                if ((regValue & HW_AUTO_WIDTH_DISABLED_MASK) == HW_AUTO_WIDTH_DISABLED_MASK) {
                    isHwAutoWidthDisabled = true;
                }
            }
        } catch (RemoteException | PdeIllegalDeviceKeySettingException | PdeRegisterAccessException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
        return isHwAutoWidthDisabled;
    }

    /**
     *   This utility function scans send No Command Instruction and if success, it returns true otherwise false.
     *   Since the USAGE_MODEL is reserved (usageModel value is <b>0</b>), passing this value to function.
     * @param lane The margin target lane.
     * @return status - True: if No Command is success.
     *                  False: if No Command is failed.
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public boolean noCommand(int lane) throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        boolean status = false;

        Thread.sleep(sleepInMills);

        RECEIVER receiver = RECEIVER.BCAST;
        MARGIN_TYPE type = MARGIN_TYPE.NO_COMMAND;
        // Success here means only that a status register could be read and decoded. The returned
        // payload is not compared.
        short payload = PAYLOAD_NO_COMMAND;
        MarginResponse response = writeCommand(type, receiver, lane, payload);
        if (response != null) {
            status = true;
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued NO_COMMAND, success=" + status);
        return status;
    }

    /**
     * This utility function scans send a REPORT Command and report the corresponding data
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @param cmdPayload The margin command field
     * @return the reported value, masked to the width of the report type.
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public int reportCommand(RECEIVER receiver, int lane, int cmdPayload)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        // Each report type returns a field of a different width: 0x1F keeps 5 bits, 0x7F keeps 7
        // bits and 0x3F keeps 6 bits. An unknown payload throws before anything is written.
        int responseMask = -1;
        switch (cmdPayload) {
        case PAYLOAD_REPORT_MARGIN_CAP:
        case PAYLOAD_REPORT_MAX_LANES:
            responseMask = 0x1f;
            break;
        case PAYLOAD_REPORT_NUM_VOLT_STEPS:
        case PAYLOAD_REPORT_MAX_TIME_OFFSET:
        case PAYLOAD_REPORT_MAX_VOLT_OFFSET:
        case PAYLOAD_REPORT_SAMPLE_COUNT:
            responseMask = 0x7f;
            break;
        case PAYLOAD_REPORT_NUM_TIME_STEPS:
        case PAYLOAD_REPORT_SAMPLE_RATE_VOLT:
        case PAYLOAD_REPORT_SAMPLE_RATE_TIME:
            responseMask = 0x3f;
            break;
        default:
            throw new PdeUnsupportedException("Unsuppported margin command " + cmdPayload);
        }

        int retVal = 0;
        // A NO_COMMAND is issued before each REPORT. If it fails, nothing is written and 0 is
        // returned.
        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            MARGIN_TYPE type = MARGIN_TYPE.REPORT;
            MarginResponse response = writeCommand(type, receiver, lane, cmdPayload);
            if (response == null) {
                throw new PdeException("No response received to margin command.");
            }
            retVal = response.payload & responseMask;
        }

        String cmdString = "NO_COMMAND";
        switch (cmdPayload) {
        case PAYLOAD_REPORT_MARGIN_CAP:
            cmdString = "REPORT_MARGIN_CAP";
            break;
        case PAYLOAD_REPORT_NUM_VOLT_STEPS:
            cmdString = "REPORT_NUM_VOLT_STEPS";
            break;
        case PAYLOAD_REPORT_NUM_TIME_STEPS:
            cmdString = "REPORT_NUM_TIME_STEPS";
            break;
        case PAYLOAD_REPORT_MAX_TIME_OFFSET:
            cmdString = "REPORT_MAX_TIME_OFFSET";
            break;
        case PAYLOAD_REPORT_MAX_VOLT_OFFSET:
            cmdString = "REPORT_MAX_VOLT_OFFSET";
            break;
        case PAYLOAD_REPORT_SAMPLE_RATE_VOLT:
            cmdString = "REPORT_SAMPLE_RATE_VOLT";
            break;
        case PAYLOAD_REPORT_SAMPLE_RATE_TIME:
            cmdString = "REPORT_SAMPLE_RATE_TIME";
            break;
        case PAYLOAD_REPORT_SAMPLE_COUNT:
            cmdString = "REPORT_SAMPLE_COUNT";
            break;
        case PAYLOAD_REPORT_MAX_LANES:
            cmdString = "REPORT_MAX_LANES";
            break;
        default:
            //By default the cmdString is NO_COMMAND.
            break;
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued " + cmdString + ", payload=" + Integer.toHexString(cmdPayload) + " retVal="+retVal);
        return retVal;
    }

    /**
     * This utility function scans send a SETUP_COMMAND Command and report error count data as configuration
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @param errorCount The margin command field, value ranges from 1 to 63
     * @return Value between 1-63
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public int setErrorCountLimit(RECEIVER receiver, int lane, byte errorCount) throws RemoteException,
            DeviceProxyException, InterruptedException, PdeException {

        int errorCountLimit = 0;

        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            MARGIN_TYPE type = MARGIN_TYPE.SETUP;
            // Only count limit should be set, so add it as -
            byte payload = (byte) ((0b11 << 6) | errorCount);
            MarginResponse response = writeCommand(type, receiver, lane, payload);
            if (response == null)
                throw new PdeException("No response received to margin command.");
            // The receiver echoes the limit it accepted in the low 6 bits.
            errorCountLimit = response.payload & 0x3F;
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued SET_ERROR_COUNT, errorCount = " + errorCountLimit);
        return errorCountLimit;
    }

    /**
     *  Requesting Go to the Normal settings such that all parameters will be returned
     *     back to their nominal value set during Link Training.
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @return boolean: True: if PAYLOAD_GO_TO_NORMAL is successfully received
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public boolean goToNormalSettings(RECEIVER receiver, int lane)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            MARGIN_TYPE type = MARGIN_TYPE.SETUP;
            short payload = PAYLOAD_GO_TO_NORMAL;
            MarginResponse response = writeCommand(type, receiver, lane, payload);
            if (response != null)
                status = response.payload == PAYLOAD_GO_TO_NORMAL;
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued GO_TO_NORMAL, status = " + status);
        return status;
    }

    /**
     * Requesting Clear the error log and the running count exception bit
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @return boolean: True: if PAYLOAD_CLEAR_ERR_LOG is successfully received
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public boolean clearErrorLog(RECEIVER receiver, int lane)
            throws InterruptedException, RemoteException, DeviceProxyException, PdeException {
        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            MARGIN_TYPE type = MARGIN_TYPE.SETUP;
            short payload = PAYLOAD_CLEAR_ERR_LOG;
            MarginResponse response = writeCommand(type, receiver, lane, payload);
            if (response != null)
                status = response.payload == PAYLOAD_CLEAR_ERR_LOG;
            Thread.sleep(sleepInMills);
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued CLEAR_ERROR_LOG, status = " + status);
        return status;
    }

    /**
     * This is one time step margin operation. Right/Left or Up/Down command must be set through Payload.
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @param type MARGIN_TYPE.(STEP_|MARGIN_TIMING|STEP_|MARGIN_VOLTAGE)
     * @param payload Including direction bit and step count
     * @return status MarginResponse including direction bit and error count.
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public MarginResponse stepMarginCommand(RECEIVER receiver, int lane, MARGIN_TYPE type, byte payload)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        MarginResponse response = null;
        boolean status = true;
        Thread.sleep(sleepInMills);
        // status is always true, so the command is always written, and unlike the other commands
        // no NO_COMMAND is sent first.
        if (status) {
            response = writeCommand(type, receiver, lane, payload);
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued " + type + ", errorCount = " + (response != null ? (response.payload & 0x3f) : "n/a"));
        return response;
    }

    /**
     * This utility function scans send a REPORT Commands and report the Voltage and timing corresponding data
     * @param receiver
     * @param lane The margin target lane.
     * @return marginCap
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public Gen4MarginCapability getMarginCapabilities(RECEIVER receiver, int lane)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        Gen4MarginCapability marginCap = new Gen4MarginCapability();
        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            // Bits 4:0 of the capability report hold five flags, from voltage support in bit 0 to
            // independent error sampler in bit 4. If NO_COMMAND fails, every field keeps its
            // default.
            int payload = reportCommand(receiver, lane, PAYLOAD_REPORT_MARGIN_CAP);
            marginCap.voltageSupported = ((payload >> 0) & 0x1) == 1;
            marginCap.indUpDownVoltage = ((payload >> 1) & 0x1) == 1;
            marginCap.indLeftRightTiming = ((payload >> 2) & 0x1) == 1;
            marginCap.sampleReportingMethod = ((payload >> 3) & 0x1) == 1;
            marginCap.indErrorSampler = ((payload >> 4) & 0x1) == 1;

            // Each of these reports sends its own NO_COMMAND first, so this block issues many
            // command pairs per lane.
            marginCap.maxLanes = reportCommand(receiver, lane, PAYLOAD_REPORT_MAX_LANES);
            marginCap.numVoltageSteps = reportCommand(receiver, lane, PAYLOAD_REPORT_NUM_VOLT_STEPS);
            marginCap.numTimingSteps = reportCommand(receiver, lane, PAYLOAD_REPORT_NUM_TIME_STEPS);
            marginCap.maxTimingOffset = reportCommand(receiver, lane, PAYLOAD_REPORT_MAX_TIME_OFFSET);
            marginCap.maxVoltageOffset = reportCommand(receiver, lane, PAYLOAD_REPORT_MAX_VOLT_OFFSET);
            marginCap.samplingRateVoltage = reportCommand(receiver, lane, PAYLOAD_REPORT_SAMPLE_RATE_VOLT);
            marginCap.samplingRateTiming = reportCommand(receiver, lane, PAYLOAD_REPORT_SAMPLE_RATE_TIME);
            marginCap.sampleCount = reportCommand(receiver, lane, PAYLOAD_REPORT_SAMPLE_COUNT);
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Reported Margin caps, " + marginCap);
        return marginCap;
    }

    /**
     * This utility function scans send a SETUP_COMMAND Command and report the value that has been set.
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @param cmdPayload The margin command field
     * @return boolean
     * @throws PdeException
     * @throws InterruptedException
     * @throws DeviceProxyException
     * @throws RemoteException
     */
    public boolean setupCommand(RECEIVER receiver, int lane, int cmdPayload)
            throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        int responseMask = 0;
        // Only GO_TO_NORMAL and CLEAR_ERR_LOG are accepted. Any other payload returns false
        // without touching the device.
        switch (cmdPayload) {
        case PAYLOAD_GO_TO_NORMAL:
            break;
        case PAYLOAD_CLEAR_ERR_LOG:
            break;
        default:
            return false;
        }
        responseMask = 0xFF;
        boolean retVal = false;
        boolean status = noCommand(lane);
        Thread.sleep(sleepInMills);
        if (status) {
            MARGIN_TYPE type = MARGIN_TYPE.SETUP;
            MarginResponse response = writeCommand(type, receiver, lane, cmdPayload);
            if (response == null)
                throw new PdeException("No response received to margin command.");
            // Masking with 0xFF turns the signed byte back into 0 to 255 so that it can match the
            // int payload.
            retVal = (response.payload & responseMask) == cmdPayload;
        }
        PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Issued SETUP_COMMAND, payload=" + Integer.toHexString(cmdPayload) + " retVal=" + retVal);
        return retVal;
    }

    /**
     * Core margin operation will be carried out in this function. Whole procedure of margin eventually finalizing
     *    the lane eye margin margining test will be in this single function.
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @param type The Margin type to perform: MARGIN_TYPE.(STEP_|MARGIN_TIMING|STEP_|MARGIN_VOLTAGE)
     * @param stepDir The direction to step in
     * @param marginCap Get the link margin capabilities.
     * @param numSteps The maximum number of steps to iterate on margin
     * @param dwellTimeInSeconds Dwell time per step in seconds.
     * @param errorThreshold The error threshold.
     * @return margin value
     */
    public int stepMarginOperation(RECEIVER receiver, int lane, MARGIN_TYPE type, STEP_MARGIN_DIRECTION stepDir,
            Gen4MarginCapability marginCap, int numSteps, int dwellTimeInSeconds, int errorThreshold)
                    throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        double unitInterval = GEN4_TIMING_UI;
        double unitScaleFactor = 0;

        // Timing accepts only LEFT, RIGHT and DEFAULT_LEFT_RIGHT. Voltage accepts only UP, DOWN
        // and DEFAULT_UP_DOWN. This check depends on the enum order.
        if ((type == MARGIN_TYPE.STEP_MARGIN_TIMING && stepDir.ordinal() > STEP_MARGIN_DIRECTION.DEFAULT_LEFT_RIGHT.ordinal())
                || (type == MARGIN_TYPE.STEP_MARGIN_VOLTAGE && stepDir.ordinal() < STEP_MARGIN_DIRECTION.UP.ordinal())) {
            throw new PdeException(stepDir + " does not correspond to " + type);
        }

        if (type == MARGIN_TYPE.STEP_MARGIN_TIMING) {
            // A worked example for timing: maxTimingOffset 50 with 10 steps gives 5 per step, so
            // the scale factor is 62.5 * 0.05 = 3.125. A worked example for voltage: offset 50
            // with 20 steps gives 2.5, so the scale factor is 25. If the step count is 0, double
            // division yields infinity or NaN rather than throwing. These factors appear only in
            // the log messages, never in the returned margin.
            unitInterval = (double) marginCap.maxTimingOffset / (double) marginCap.numTimingSteps;
            unitScaleFactor = 62.5 * (unitInterval/100.0);
        } else {
            unitInterval = (double) marginCap.maxVoltageOffset / (double) marginCap.numVoltageSteps;
            unitScaleFactor = unitInterval * 10;
        }

        int steps = 0;
        int errCount = 0;
        // The product is computed in int before widening to long, so dwell times above about
        // 2,147,483 seconds overflow.
        long dwellTimeInMillis = dwellTimeInSeconds*1000;

        int steps_res = (steps - 1) < 0 ? 0 : (steps - 1);
        int margin = 0;
        while (steps <= numSteps) {
            // Step 0 is sent first, and each pass sends the next higher count. The receiver is
            // told the absolute offset, not an increment.
            byte payload = (byte) ((steps & stepDir.getMask()) | stepDir.getDirectionBit());
            MarginResponse stepResponse = stepMarginCommand(receiver, lane, type, payload); //payload - returns status and error count
            // steps_res is the last step before the current one, floored at 0. It is the margin
            // that gets reported when the current step fails.
            steps_res = (steps - 1) < 0 ? 0 : (steps - 1);
            if (stepResponse == null) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "No response to stepMargin command. Exiting margining");
                // If cleanup fails on any exit path, 0 is reported instead of a step count.
                if(!cleanup(receiver, lane)) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 6. "+type + " " +stepDir +" cleanup failed.    Break on step = "+ steps);
                    margin = 0;
                    break;
                }

                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 7. "+type + " " +stepDir +" Break on step = "+ steps+" MarginVal = "+(steps_res * unitScaleFactor));
                margin = steps;
                break;
            }

            // Catch any failures before proceeding
            STEP_MARGIN_STATUS status = STEP_MARGIN_STATUS.values()[(stepResponse.payload >> 6) & 0b11];
            errCount = stepResponse.payload & 0x3F;
            if (status==STEP_MARGIN_STATUS.NAK_3||status==STEP_MARGIN_STATUS.TOO_MANY_ERRORS_0||status==STEP_MARGIN_STATUS.SETUP_IN_PROGRESS_1) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "Margin failed due to "+status+". Exiting Margining" );
                if(!cleanup(receiver, lane)) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 1. "+type + " " +stepDir +" cleanup failed.    Break on step = "+ steps);
                    margin = 0;
                    break;
                }
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 2. "+type + " " +stepDir +" Break on step = "+ steps+" MarginVal = "+(steps_res * unitScaleFactor));
                margin = steps_res;
                break;
            }

            // The receiver runs at the new offset for the dwell time before the next step is sent.
            Thread.sleep(dwellTimeInMillis);

            // The error count compared here was read from the step response before the dwell
            // sleep, not after it.
            if (errCount >= errorThreshold) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "ErrCount exceeded threshold of "+errorThreshold+"    Exiting margining");
                if(!cleanup(receiver, lane)) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 3. "+type + " " +stepDir +" cleanup failed.    Break on step = "+ steps);
                    margin = 0;
                    break;
                }
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 4. "+type + " " +stepDir +" Break on step = "+ steps+" MarginVal = "+(steps_res * unitScaleFactor));
                margin = steps_res;
                break;
            }
            steps++;

            // Clear the error log before the next step
            if (!clearErrorLog(receiver, lane)) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 5. "+type + " " +stepDir +" cleanup failed.    Break on step = "+ steps);
                margin = 0;
                break;
            }
        }
        if (steps > numSteps) {
            steps_res = (steps - 1) < 0 ? 0 : (steps - 1);
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "Reached max step count. Exiting margining");
            if(!cleanup(receiver, lane)) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 8. "+type + " " +stepDir +" cleanup failed.    Break on step = "+ steps);
                return 0;
            }
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "## 9. "+type + " " +stepDir +" Break on step = "+ steps+" MarginVal = "+(steps_res * unitScaleFactor));
            margin = steps_res;
        }
        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, "Step margin fall through.... SHOULD NOT HIT THIS...");
        return margin;
    }

    /**
     * CleanUp after margining. Go back to Nominal settings and clear the error log.
     * @param receiver The margin target receiver
     * @param lane The margin target lane.
     * @return  boolean status
     */
    public boolean cleanup(RECEIVER receiver, int lane) throws RemoteException, DeviceProxyException, InterruptedException, PdeException {
        boolean status = false;
        // Each step runs even if the one before it failed. Only the result of the final NO_COMMAND
        // decides the return value.
        status = goToNormalSettings(receiver, lane);
        status = clearErrorLog(receiver, lane);
        status = noCommand(lane);
        return status;
    }

    /**
     * Restores the ASPM and hardware autonomous width/speed settings saved before margining.
     */
    public void restoreState() {
        long regValue = 0;
        try {
            PciCapability cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrlOffset = cap.getOffset() + PCIE_CAP_LINK_CTRL_OFFSET;
            regValue = readRegister(linkCtrlOffset);

            // Zero out the 4 LSB (ASPM control) before restoring them.
            regValue = regValue & 0xFFFFFFF0;

            //Now operate on ASPM of last byte
            regValue |= oldAspm;

            writeRegister(linkCtrlOffset, regValue);

            regValue = 0;
            // The register is re-read after the ASPM write, so the width bit is applied to the
            // current contents rather than the stale value.
            regValue = readRegister(linkCtrlOffset);
            if(oldHwAutoWidthDisabled)
                regValue |= HW_AUTO_WIDTH_DISABLED_MASK;
            else
                regValue &= ~HW_AUTO_WIDTH_DISABLED_MASK;
            //Now write the original hw autonomous width disabled setting back.
            writeRegister(linkCtrlOffset, regValue);

            // Link Control 2 is a separate register, so the speed bit needs its own
            // read-modify-write.
            cap = getCapability(PciCapability.CAPABILITY.PCI_CAP_EXP);
            long linkCtrl2Offset = cap.getOffset() + PCIE_CAP_LINK_CTRL2_OFFSET;
            regValue = readRegister(linkCtrl2Offset);
            if(oldHwAutoSpeedDisabled)
                regValue |= HW_AUTO_SPEED_DISABLED_MASK;
            else
                regValue &= ~HW_AUTO_SPEED_DISABLED_MASK;
            //Now write the original hw autonomous speed disabled setting back.
            writeRegister(linkCtrl2Offset, regValue);
        } catch (RemoteException | PdeIllegalDeviceKeySettingException | PdeRegisterAccessException
                | DeviceProxyException e) {
            PdeLogHandler.logError(LoggerMode.BOTH, e);
        }
    }

    @Override
    public String toString() {
        // The format string has three specifiers, so the device and vendor IDs are passed but
        // never printed.
        return String.format("[%02X:%02X:%X] - ", key.getPciBus(), key.getPciSlot(), key.getPciFunction(),
                key.getPciDeviceId(), key.getPciVendorId());
    }
}
