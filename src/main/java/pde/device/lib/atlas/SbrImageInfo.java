package pde.device.lib.atlas;

import java.io.Serializable;

/**
 * Describes one SBR image stored in flash: its byte offset in the flash. SerialBootRom keeps a
 * list of these, and is itself stored serialized in the SBR databases.
 *
 * Written for this build: the original class was not part of the source, and its serialized form
 * cannot be recovered.
 */
public class SbrImageInfo implements Serializable {

	/**
	 * Changing this makes the SerialBootRom databases that hold these objects unreadable.
	 */
	private static final long serialVersionUID = -1418795540306253370L;

	/**
	 * Fixed at construction; there is no setter.
	 */
	private long offset;

	public SbrImageInfo(long offset) {
		this.offset = offset;
	}

	/**
	 * @return the flash byte offset of the image
	 */
	public long getOffset() {
		return offset;
	}
}
