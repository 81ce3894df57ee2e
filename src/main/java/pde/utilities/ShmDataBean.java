package pde.utilities;

/**
 * Out-parameter holder for the shared memory part of an EEPROM image: getEepromImage fills in
 * where the shared memory starts in the image and how many bytes it holds.
 */
public class ShmDataBean {

	/** Offset of the shared memory in the EEPROM image */
	public long	shmStart;

	/** Number of shared memory bytes */
	public long	shmByteCntOut;

	/**
	 * Fields are public and written in place; callers read them after getEepromImage returns.
	 */
	public ShmDataBean(long shmStart, long shmByteCntOut) {
		this.shmStart = shmStart;
		this.shmByteCntOut = shmByteCntOut;
	}
}
