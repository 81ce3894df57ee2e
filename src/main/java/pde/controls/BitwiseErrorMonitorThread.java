package pde.controls;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * Polls the probe RAM of one station until it is full, then adds the set bits in the low 16 bits
 * of each RAM word into per-lane error counters. Counts accumulate across iterations and are never
 * cleared.
 */
public class BitwiseErrorMonitorThread extends Thread
{
	//Globals
	// Device dependent vars
	private int RAM_DEPTH = 0xA8;
	private long PRB_RAM_CTL_REG = 0x3f0;
	private long PRB_A_BUF_RAM_REG = 0x3f4;
	private int C2_DEBUG_CTRL_REG = 0x350;	// Common offset
	private int C2_OUTPUT_A_REG = 0x478;	// Common offset
	private int C2_STATION_A_REG = 0x474;	// Common offset
	private int C2_PHYA_SIGNAL_SELECT_REG = 0x4E0;
	private int C2_PHYA_PORT_SELECT_REG = 0x4E8;	// Common offset
	private int C2_INTERNAL_OUTPUT_PROBE_CTL_REG = 0x5A0;	// Common offset
	private int C2_STATE_0_OUTPUT_A_COMPARE_REG = 0x480;	// Common offset
	private int C2_STATE_0_OUTPUT_A_MASK_REG = 0x484;	// Common offset
	private int C2_PHY_CONTROL_REG = 0x258;	// Common offset
	
	// Per device family values, indexed from the Deneb family onwards
	private long [] PrbRamCtlRegs = {0x618, 0x618, 0x3f0, 0x3f0, 0x3f0, 0x618, 0x3f0, 0x3f0};
	private long [] PrbABufRamReg = {0x61c, 0x61c, 0x3f4, 0x3f4, 0x3f4, 0x61c, 0x3f4, 0x3f4};
	private int[] RamDepth = {0xa8, 0x160, 0x200, 0x400, 0x400, 0x200, 0x400, 0x400};
	
	private HashMap<String, PdeProbeBaseObj> baseSetupMap = null;
	private long PrbA[];
	private String cycleCountUnit;
	
	// Control variables for control by calling thread
	private long numIterations = 0;
	private boolean stopMonitor = false;
	
	// Private member variables.
	private long errorCount[] = new long[16];
	private PdeDeviceProxy device;
	private long[] stationBaseAddresses = null;

	private int station = 0;

	public BitwiseErrorMonitorThread(PdeDeviceProxy proxy, int station, HashMap<String, PdeProbeBaseObj> probeMap)
	{
		device = proxy;
		setBaseSetupMap(probeMap);
		stationBaseAddresses = device.getKey().getDeviceFamily().getStationBaseAddresses();
		this.station = station; 

		// Setup the device dependent registers and lengths
		int index = device.getKey().getDeviceFamily().ordinal() - PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();
		RAM_DEPTH = RamDepth[index];
		PRB_RAM_CTL_REG = PrbRamCtlRegs[index];
		PRB_A_BUF_RAM_REG = PrbABufRamReg[index];
		
		setupProbes();
	}
	
	/**
	 * @brief This routine programs the probe module registers required to monitor
	 * 			 the probe RAM of the configured station
	*/
	private void setupProbes()
	{
		
		if (device == null)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Cannot setup Bitwise error monitor on station "+ station + " of the device " + device);
			return;
		}
		
		long addr = 0;
		long value = 0;
		
		/*** Setup the control registers for the probe module ***/
		// Set bits 8 and 9 of the debug control register
		addr = C2_DEBUG_CTRL_REG;
		value = 1;
		updateRegister (addr, value, 8, 8);
		
		addr = C2_DEBUG_CTRL_REG;
		value = 1;
		updateRegister (addr, value, 9, 9);
		
		// Probe A enables probe RAM
		addr = stationBaseAddresses[station]+C2_OUTPUT_A_REG;
		value = 1;
		updateRegister (addr, value, 20, 16);
				
		//	Program Station A		
		addr = stationBaseAddresses[station]+C2_STATION_A_REG;
		value = 0;
		updateRegister (addr, value, 3, 0);

		// GSL_PORT_SEL
		addr = stationBaseAddresses[station]+C2_PHYA_PORT_SELECT_REG;
		value = 6;
		updateRegister (addr, value, 2, 0);

		// PHY signal select
		addr = stationBaseAddresses[station]+C2_PHYA_SIGNAL_SELECT_REG;
		value = 5;
		updateRegister (addr, value, 3, 0);
				
		// Define AC mode as 0
		addr = stationBaseAddresses[station]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG;
		value = 0;
		updateRegister (addr, value, 3, 3);
	
		// Defines AC State Select 0 
		addr = stationBaseAddresses[station]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG;
		value = 0;
		updateRegister (addr, value, 12, 10);

		// Set bits 0 and 1, clear bit 2 of the internal output probe control register
		addr = stationBaseAddresses[station]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG;
		value = 1;
		updateRegister (addr, value, 0, 0);
		
		addr = stationBaseAddresses[station]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG;
		value = 1;
		updateRegister (addr, value, 1, 1);
		
		addr = stationBaseAddresses[station]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG;
		value = 0;
		updateRegister (addr, value, 2, 2);
		
		/*** Set and mask compare values for Arb Comparator A ***/
		addr = stationBaseAddresses[station]+C2_STATE_0_OUTPUT_A_COMPARE_REG;
		value = 1;
		updateRegister (addr, value, 31, 31);
		
		addr = stationBaseAddresses[station]+C2_STATE_0_OUTPUT_A_COMPARE_REG;
		value = 0;
		updateRegister (addr, value, 17, 0);
		
		addr = stationBaseAddresses[station]+C2_STATE_0_OUTPUT_A_MASK_REG;
		// Bits 16 and 17 of the 18-bit compare field are set.
		value = 0x30000;
		updateRegister (addr, value, 17, 0);

		// Clear bit 20 of the PHY control register
		addr = stationBaseAddresses[station]+C2_PHY_CONTROL_REG;
		value = 0;
		updateRegister (addr, value, 20, 20);
	}
	
	/**
	 * Read-modify-write of bits bitHigh down to bitLow, inclusive. value is shifted by bitLow and
	 * is not masked, so extra high bits leak into neighbouring fields. Errors are printed and
	 * swallowed.
	 */
	private void updateRegister(long addr, long value, int bitHigh, int bitLow)
	{
		// Read back the value before and after for debugging
		long mask = 0;
		int  shift = bitLow;
		int numBits = bitHigh - bitLow + 1;
		
		try
		{
			// Get the mask for the bits to be altered
			if (numBits < 32)
			{
				// This is an int shift. For example, [20:16] gives numBits 5, a mask of 0x1F, and
				// after the shift 0x1F0000. Shifting an int left by 31 makes it negative, and it
				// sign-extends when widened to long.
				mask = (1 << numBits) - 1;
				mask <<= shift;
			}
			else if (numBits == 32)
			{
				mask = -1L;
			}
			else
			{
				throw new PdeRegisterAccessException(device.getDeviceId(), addr, "Attempting to read bit["+bitHigh+":"+bitLow+"], from a 32 bit register");
			}
			
			long reg = device.readMmapRegisterDirect(addr);
			String msg = String.format("\nBefore write %08X = %08X  ====>  %08X[%d:%d] = %X", addr, reg, addr, bitHigh, bitLow, (reg&mask)>>shift);

			// Perform the alteration
			reg &= ~mask;
			reg |= (value << shift);
			msg += String.format("\nWrite        %08X = %08X  ====>  %08X[%d:%d] = %X", addr, reg, addr, bitHigh, bitLow, (reg&mask)>>shift);
			
			// Write back out
			device.writeMmapRegister(addr, reg);
			long newreg = device.readMmapRegisterDirect(addr);
			msg += String.format("\nAfter write  %08X = %08X  ====>  %08X[%d:%d] = %X", addr, newreg, addr, bitHigh, bitLow, (newreg&mask)>>shift);
			
			Constants.LOGGER.info(msg);
		}
		catch (PdeRegisterAccessException e)
		{
			e.printStackTrace();
		} catch (RemoteException e)
		{
			e.printStackTrace();
		} catch (DeviceProxyException e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean isRamFull(int stn)
	{
		long reg = 0;
		boolean ramFull = false;
		
		try
		{
			reg = device.readMmapRegisterDirect(stationBaseAddresses[stn] + PRB_RAM_CTL_REG);
		}
		catch (Exception e)
		{
			reg = 0;
		}
		
		// This read value is treated as empty, as is any read exception, so the loop keeps polling
		// instead of reading.
		if (reg == -858993460L) // 0xCCCCCCCC filler value is treated as an empty read
		{
			reg = 0;
		}
		// Bit 31 of the RAM control register flags a full RAM.
		if (((reg & 0x80000000L) >> 31) == 1)
		{
			ramFull = true;
		}
		
		return ramFull;
	}
	
	// Reads the whole probe RAM and accumulates the error count of each of the sixteen lanes
	private void readRam(int stn) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		int ptr = 0;
		long value=0, reg = 0;
		PrbA = new long[RAM_DEPTH];
		try
		{			
			reg = device.readMmapRegisterDirect(stationBaseAddresses[stn] + PRB_RAM_CTL_REG);
			// Bit 8 selects the cycle-count unit.
			value = reg & 0x100;
			if (value == 0x100)
			{
				setCycleCountUnit("64ns");
			}
			else
			{
				setCycleCountUnit("1us");
			}
			
			// Bit 2 is set before the buffer register is read RAM_DEPTH times in sequence.
			device.writeMmapRegister(stationBaseAddresses[stn] + PRB_RAM_CTL_REG, reg | 0x4);
			
			reg = 0;
			
			for (; ptr < RAM_DEPTH; ptr++)
			{
				//MMAP read A_Buffer_RAM
				reg = device.readMmapRegisterDirect(stationBaseAddresses[stn] + PRB_A_BUF_RAM_REG);
				// For DNB the data is split into two different places
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DenebDeviceFamily)
				{
					// On Deneb the 16-bit halves are swapped so the lane bits land in the low
					// half. The upper bits of the long are not cleared, but only bits 0 to 15 are
					// counted.
					PrbA[ptr] = ((reg << 16) | (reg >> 16));
				}
				else
				{
					PrbA[ptr] =  (reg);
				}

				// Mask and shift all the sixteen bits, and determine the number of bits in error
				value = PrbA[ptr] & 0xFFFF;
				for (int bit = 0; bit < 16; bit++)
				{
					errorCount[bit] += ((value >> bit) & 1);
				}
			}	
		}
		catch (Exception ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "Error", ex);
		}
	}
		
	// Sets the RAM reset bit and bit 9 of the internal output probe control register
	private void resetRam(int stn) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		long reg;
		
		reg = device.readMmapRegisterDirect(stationBaseAddresses[stn]+PRB_RAM_CTL_REG);
		// Bit 1 of the RAM control register resets the RAM.
		reg |= 0x2;
		device.writeMmapRegister(stationBaseAddresses[stn]+PRB_RAM_CTL_REG, reg);
		
		reg = device.readMmapRegisterDirect(stationBaseAddresses[stn]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG);
		reg |= 0x200;
		device.writeMmapRegister(stationBaseAddresses[stn]+C2_INTERNAL_OUTPUT_PROBE_CTL_REG, reg);
	}
	
	@Override
	public void run()
	{
		try
		{
			boolean ramFull = false;
			
			numIterations = 1;
			// Each outer pass resets the RAM, waits for it to fill, then reads it. numIterations
			// starts at 1 and counts passes, including ones stopped before the RAM filled.
			while (!stopMonitor)
			{	
				// Lets reset the RAM to get it in a known state before we going in for the loop
				resetRam(station);
				
				ramFull = false;
				while (!stopMonitor)
				{
					// Poll the RAM control register to see if the RAM is full
					ramFull= isRamFull(station);
					
					if (ramFull)
					{
						break;
					}
					
	           		// Sleep for some time before we poll for the RAM to be full
					try
					{
						// The polling interval is 100 ms. An interrupt is only logged and does not
						// stop the thread.
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
						PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Probe RAM Monitor : sleep interupted...");
					}
					
				}
				
            	if (ramFull)
            	{
            		Constants.LOGGER.info("Stn " + station + " RAM Full...");
            		readRam(station);
            	}
            	
            	numIterations++;				
			}
		}
		catch (Exception ex)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		}
	}
	
	public void stopRun(boolean stop)
	{
		// Checked at the top of both loops, so a stop takes effect after the current sleep or RAM
		// read finishes.
		stopMonitor = stop;
	}
	
	public long getNumIterations()
	{
		return numIterations;
	}
	
	public long getNumErrors(int lane)
	{
		// Lanes outside 0 to 15 return 0 instead of throwing.
		if (lane > -1 && lane < 16)
		{
			return errorCount[lane];
		}
		else
		{
			return 0;
		}
	}
	
	public String getCycleCountUnit() {
		return cycleCountUnit;
	}

	public void setCycleCountUnit(String cycleCountUnit) {
		this.cycleCountUnit = cycleCountUnit;
	}

	public HashMap<String, PdeProbeBaseObj> getBaseSetupMap() {
		return baseSetupMap;
	}

	public void setBaseSetupMap(HashMap<String, PdeProbeBaseObj> baseSetupMap) {
		this.baseSetupMap = baseSetupMap;
	}
}
