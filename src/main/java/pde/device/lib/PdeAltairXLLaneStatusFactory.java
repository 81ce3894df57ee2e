/*
 * Fills the inherited devPortWidthMap with one lane width per port for the Pex8505 and Pex8509,
 * choosing the layout from the port configuration. Ports are keyed from 0 upward by
 * pre-incrementing basePortNum, so each layout writes contiguous keys. Any other device type
 * leaves the map untouched. An unlisted configuration for these two devices throws
 * PdeUnknownPortConfigException.
 */
package pde.device.lib;

import pde.utilities.PdeUnknownPortConfigException;

public class PdeAltairXLLaneStatusFactory extends PdeAltairLaneStatusFactory {
	/**
	 * The station argument is not read; only deviceNum and portConfigInt pick the layout. Entries
	 * overwrite existing keys, and the map is not cleared first.
	 */
	public void constructPortWidthMap (PdeDevice.PdeDeviceTypes deviceNum, PecQueryLaneStatusFactory.STATIONS station,
			PdePortConfig.PecAltairXLPortConfig portConfigInt) throws PdeUnknownPortConfigException {
		// The first put uses 0 directly and every later put pre-increments, giving keys 0..4 for
		// Pex8505 and 0..7 for Pex8509.
		int basePortNum = 0;
		switch (deviceNum) {
		// Every Pex8505 layout sums to 5 lanes: PortCfg1 gives 2+1+1+1+0 and PortCfg2 gives
		// 2+2+1+0+0.
		case Pex8505:
			switch (portConfigInt) {
			case PortCfg0:
				devPortWidthMap.put(basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				break;
			case PortCfg1:
				devPortWidthMap.put(basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				// A width of 0 still writes key 4, so every Pex8505 layout keeps five keys.
				devPortWidthMap.put(++basePortNum, 0);
				break;
			case PortCfg2:
				devPortWidthMap.put(basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 0);
				devPortWidthMap.put(++basePortNum, 0);
				break;
			default:
				throw new PdeUnknownPortConfigException("Unknwon port configuration {" +
						portConfigInt.toString() + "} for this device.");
			}
			break;
		// Every Pex8509 layout sums to 8 lanes; e.g. PortCfg3 gives port 0 width 4, ports 1-4
		// width 1 and ports 5-7 width 0.
		case Pex8509:
			switch (portConfigInt) {
			case PortCfg0:
				devPortWidthMap.put(basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				break;
			case PortCfg1:
				devPortWidthMap.put(basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 0);
				break;
			case PortCfg2:
				devPortWidthMap.put(basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 2);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 0);
				devPortWidthMap.put(++basePortNum, 0);
				break;
			case PortCfg3:
				devPortWidthMap.put(basePortNum, 4);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 1);
				devPortWidthMap.put(++basePortNum, 0);
				devPortWidthMap.put(++basePortNum, 0);
				devPortWidthMap.put(++basePortNum, 0);
				break;
			default:
				throw new PdeUnknownPortConfigException("Unknwon port configuration {" +
						portConfigInt.toString() + "} for this device.");
			}
			break;
		// Other device types add nothing and raise no error.
		default:
			break;
		}
	}
}
