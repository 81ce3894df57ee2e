/*
 * Checks two lookups that other code depends on. The first is PdeProbeOutputObj.getBaseMask, which
 * turns a BitAddressRange from High down to Low into an int bit mask; the test covers edge bits,
 * the full 32-bit range and null. The second is PdePortConfigMgr, which loads a Java-serialized
 * HashMap from a database file and returns port configs for a key built the way its callers build
 * it.
 */
package pde.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pde.utilities.BitAddressRange;

/**
 * Rules of the probe base mask and the port-config lookup that the probe-mode and lane/eye jobs
 * depend on.
 */
public class PdeProbeAndPortConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BitAddressRange range(int high, int low) {
		BitAddressRange r = new BitAddressRange();
		// The range's fields are bytes, so the int arguments are cast.
		r.High = (byte) high;
		r.Low = (byte) low;
		return r;
	}

	@Test
	public void baseMaskIsInPlace() {
		PdeProbeOutputObj obj = new PdeProbeOutputObj();
		// Bits 7 down to 4 set four bits: 0x80+0x40+0x20+0x10 = 0xF0.
		assertEquals(0xF0, obj.getBaseMask(range(7, 4)));
		assertEquals(0x1, obj.getBaseMask(range(0, 0)));
		assertEquals(0x80000000, obj.getBaseMask(range(31, 31)));
		assertEquals(0xFFFFFFFE, obj.getBaseMask(range(31, 1)));
		// All 32 bits set is -1 as an int; a null range gives an empty mask of 0 instead of
		// throwing.
		assertEquals(-1, obj.getBaseMask(range(31, 0)));
		assertEquals(0, obj.getBaseMask(null));
	}

	@Test
	public void portConfigLookupByKey() throws Exception {
		File db = tmp.newFile("port_config.db");
		HashMap<String, PdePortConfigObj[]> map = new HashMap<String, PdePortConfigObj[]>();
		map.put("8724:2:0", new PdePortConfigObj[] { new PdePortConfigObj(0, 4, "0-3"), new PdePortConfigObj(1, 1, "4") });
		// The file is written in the format the manager reads: a serialized HashMap from key
		// string to PdePortConfigObj array.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(db))) {
			oos.writeObject(map);
		}

		PdeDbMgrBase mgr = new PdePortConfigMgr(db.getPath());
		// Key as the callers build it: hex device id, config, station.
		String key = Integer.toHexString(0x8724) + ":" + 2 + ":" + Byte.toString((byte) 0);
		PdePortConfigObj[] ports = (PdePortConfigObj[]) mgr.getObjectByKey(key);
		assertEquals(2, ports.length);
		assertEquals(0, ports[0].getPortNum());
		assertEquals(4, ports[0].getWidth());
		assertEquals("0-3", ports[0].getLanes());
		assertEquals("4", ports[1].getLanes());
		// A key with no entry yields null rather than an exception.
		assertNull(mgr.getObjectByKey("8724:3:0"));
	}
}
