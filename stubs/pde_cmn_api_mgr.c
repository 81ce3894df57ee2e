/*
 * pde_cmn_api_mgr.c
 *
 * Stand-in for the native hardware access library (pde_cmn_api_mgr / pde_cmn_api_mgr_x64) that
 * pde.remote.lib.PdeRemCmnApi loads through JNI. It reaches no hardware: it simulates a few
 * devices in memory (PCI configuration space, memory-mapped space, EEPROM and SPI flash), and
 * everything written reads back, but for the error status bits that a memory-mapped write of 1
 * clears (see mmio_write).
 *
 * Build (the pom does this into bin/):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libpde_cmn_api_mgr_x64.so stubs/pde_cmn_api_mgr.c
 *
 * Simulated devices (handle = index):
 *   0  PEX 8111 PCIe-to-PCI bridge  10B5:8111 rev 0x10  bus 1 slot 0 fn 0, secondary bus 2
 *   1  PEX 8114 PCIe-to-PCI-X bridge 10B5:8114 rev 0xAA bus 3 slot 0 fn 0, secondary bus 4
 *   2  non-PLX endpoint (network controller) 8086:10D3 class 020000, bus 5 slot 0 fn 0, no EEPROM
 *   3  Capella2 switch 10B5:1009 rev 0xAA, function A: bus 7 slot 0 fn 0, NT port type 10 (GEP)
 *   4  Capella2 switch 10B5:1009 rev 0xAA, function B: bus 8 slot 0 fn 0, NT port type 3 (upstream)
 *   5-8 the functions of one Atlas switch chip (chip id 0xC010, revision 0xAA, vendor 1000), no EEPROM
 *       (see the Atlas section at the end):
 *       A  upstream port   1000:C010 bus 0x20 slot 0, secondary bus 0x21, subordinate 0x23
 *       B  MPT endpoint    1000:00B2 bus 0x23 slot 0
 *       B' downstream port 1000:C010 bus 0x21 slot 1, secondary bus 0x22, Gen4 x4 link with the
 *          lane margining extended capability (0x27)
 *       C  endpoint        1000:C010 bus 0x22 slot 0, the other end of that link, with the capability
 *       The memory-mapped window of A and B holds the host diagnostic registers (unlock sequence)
 *       and the AXI address/command/data registers into one AXI space of the chip, in which the
 *       SerDes eye scope of each lane measures when requested. The margining lane registers answer
 *       each command; past a per-lane margin edge the error count grows.
 *       A's flash starts holding the Atlas serial boot ROM image at 0x400 (read from the
 *       db/AtlasSBR.bin the build writes, see the Atlas SBR section).
 *
 * The two Capella2 functions are one chip: 24 ports in 6 stations of 4 (x4 each), 1 MB of
 * memory-mapped space each (port p's registers at p * 0x1000, station s at s * 0x4000, the
 * fabric registers from 0x80000, the chip id at 0xF0000), a 0x5A EEPROM and its serdes behind
 * the AHB windows (an eye opening per lane; the eye scan, equaliser and transmit cursor reads are
 * computed from it). See the Capella2 section at the end for the registers it simulates.
 *
 * Return codes are PdeRemDefines.RETURN_CODE ordinals.
 *
 * EEPROM layout of the 8111: dword 0 holds the 0x5A signature in byte 0 and the byte count of
 * the register data that follows in bits 31:16. The register data fills the dwords after it, then
 * comes the CRC dword, at dword index 1 + byte count / 4 (rounded up); the Java side calls that
 * index the checksum address.
 * EEPROM layout of the 8114 (fixed, as PdeEepromWriter writes it): dword i holds config dword 4*i
 * for i = 0..127, the CRC is at dword 128 and dword 129 is 0.
 * The CRC covers dwords 0 up to the CRC dword and is computed exactly like
 * pde.device.lib.PdeEepromCrcCalculator (the values fed to it are unsigned 32-bit). It is
 * returned as an unsigned decimal string.
 *
 * Probe mode of a Capella2 chip: each station's probe RAM (0x3F0-0x3FC) captures at once on a
 * RAM reset and its samples are computed from the probe selects when read (probe-mode section
 * at the end).
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* PdeRemDefines.RETURN_CODE ordinals */
#define PLX_SUCCESS              0
#define PLX_DEVICE_NOT_FOUND     1
#define PLX_BAD_PARAMETER        2
#define PLX_EEPROM_NOT_PRESENT   6
#define PLX_UNSUPPORTED          7
#define PLX_NULL_POINTER        15
#define PLX_INVALID_ADDRESS     21
#define PLX_BAR_NOT_ASSIGNED    23
#define PLX_EEPROM_INVALID_DATA 24

/* PdeRemDefines.PDE_EEPROM_STATUS ordinals */
#define EEPROM_STATUS_NOT_PRESENT   0
#define EEPROM_STATUS_PRESENT_VALID 1
#define EEPROM_STATUS_INVALID_DATA  2

/* PdeRemDefines.PCI_DEVICE_TYPE and PDE_PCI_DEVICE_TYPE ordinals */
#define PLX_PEX_DEVICE       0
#define NON_PLX_PCI_DEVICE   2
#define PCI_SWITCH_DEVICE    0
#define PCI_BRIDGE_DEVICE    1
#define PCI_ENDPOINT_DEVICE  2

#define CFG_BYTES    0x1000              /* 4 KB configuration space */
#define MMIO_BYTES   0x10000             /* default memory-mapped space, first 4 KB = config space */
#define EEPROM_DWORDS 1024
#define FLASH_BYTES  (1024 * 1024)
#define MAX_DEVICES  16
#define PEX8114_CRC_INDEX 128            /* 8114: fixed checksum address (dwords 0..127 before it) */
#define CAPELLA2_PORTS    24
#define CAPELLA2_STATIONS 6

typedef struct {
	unsigned short offset;
	uint32_t value;
} reg_init;

typedef struct {
	/* key */
	int bus, slot, function;
	int vendorId, deviceId, subVendorId, subDeviceId, revision;
	int chipId;                      /* chip id handed to setChipType; 0 = deviceId */
	int chipTypeSet;                 /* chip id set through pdecam_set_device_type; 0 = chipId */
	int chipRevision, pciDeviceType, pdePciDeviceType, headerType;
	/* port: type and link come from the PCI Express capability at pcieCapOffset */
	int pcieCapOffset;
	int hasEeprom;
	int ntPortType;                  /* PdeNtPortType ordinal handed to setNTPortType */
	/* BARs: size in bytes (0 = not implemented) and I/O flag */
	uint32_t barSize[6];
	int barIo[6];
	/* state */
	uint32_t cfg[CFG_BYTES / 4];
	uint32_t mmioBytes;              /* size of the memory-mapped space */
	uint32_t *mmio;                  /* indices below CFG_BYTES / 4 unused: those read config */
	uint32_t eeprom[EEPROM_DWORDS];
	unsigned char flash[FLASH_BYTES];
} sim_device;

static sim_device devices[MAX_DEVICES];
static int num_devices;
static pthread_once_t init_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- initial configuration space contents ---- */

/* PEX 8111: type 1 header, caps 0x40 PM -> 0x50 MSI -> 0x60 PCIe (port type 7), link x1 2.5GT/s */
static const reg_init cfg_8111[] = {
	{ 0x00, 0x811110B5 },   /* device / vendor */
	{ 0x04, 0x00100007 },   /* status (capability list) / command */
	{ 0x08, 0x06040010 },   /* class 060400, revision 0x10 */
	{ 0x0C, 0x00010000 },   /* header type 1 */
	{ 0x10, 0xFE000000 },   /* BAR0: 64 KB memory */
	{ 0x18, 0x00020201 },   /* primary 1, secondary 2, subordinate 2 */
	{ 0x1C, 0x000000F0 },   /* I/O window closed */
	{ 0x20, 0x0000FFF0 },   /* memory window closed */
	{ 0x24, 0x0000FFF0 },   /* prefetchable window closed */
	{ 0x34, 0x00000040 },   /* capability pointer */
	{ 0x3C, 0x000000FF },
	{ 0x40, 0x00035001 },   /* power management, next 0x50 */
	{ 0x50, 0x00006005 },   /* MSI (32-bit), next 0x60 */
	{ 0x60, 0x00710010 },   /* PCI Express v1, PCIe-to-PCI bridge, next 0 */
	{ 0x64, 0x00000000 },   /* device capabilities: max payload 128 */
	{ 0x68, 0x00002000 },   /* device control / status */
	{ 0x6C, 0x00000411 },   /* link capabilities: 2.5GT/s, x1, L0s */
	{ 0x70, 0x00110000 },   /* link status: 2.5GT/s, x1 */
};

/*
 * PEX 8114: type 1 header, caps 0x40 PM -> 0x48 MSI -> 0x68 PCIe (port type 7), link x4 2.5GT/s;
 * extended caps from 0x100: Virtual Channel (0x118 VC resource status, read by
 * Pde8114LaneStatusFactory: bit 17 clear = negotiation done)
 */
static const reg_init cfg_8114[] = {
	{ 0x00, 0x811410B5 },
	{ 0x04, 0x00100007 },
	{ 0x08, 0x060400AA },   /* class 060400, revision 0xAA */
	{ 0x0C, 0x00010000 },   /* header type 1 */
	{ 0x10, 0xFE100000 },   /* BAR0: 64 KB memory */
	{ 0x18, 0x00040403 },   /* primary 3, secondary 4, subordinate 4 */
	{ 0x1C, 0x000000F0 },
	{ 0x20, 0x0000FFF0 },
	{ 0x24, 0x0000FFF0 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000000FF },
	{ 0x40, 0x00034801 },   /* power management, next 0x48 */
	{ 0x48, 0x00806805 },   /* MSI (64-bit), next 0x68 */
	{ 0x68, 0x00710010 },   /* PCI Express v1, PCIe-to-PCI/PCI-X bridge, next 0 */
	{ 0x6C, 0x00000001 },   /* device capabilities: max payload 256 */
	{ 0x70, 0x00002020 },   /* device control: payload 256 */
	{ 0x74, 0x00000441 },   /* link capabilities: 2.5GT/s, x4, L0s */
	{ 0x78, 0x00410000 },   /* link status: 2.5GT/s, x4 */
	{ 0x100, 0x00010002 },  /* Virtual Channel v1, next 0 */
};

/* Non-PLX endpoint: type 0 header, caps 0xC8 PM -> 0xD0 MSI -> 0xE0 PCIe endpoint, AER at 0x100 */
static const reg_init cfg_nic[] = {
	{ 0x00, 0x10D38086 },
	{ 0x04, 0x00100007 },
	{ 0x08, 0x02000000 },   /* class 020000 (Ethernet), revision 0 */
	{ 0x0C, 0x00000010 },   /* header type 0, cache line 64 bytes */
	{ 0x10, 0xFE200000 },   /* BAR0: 128 KB memory */
	{ 0x14, 0xFE220000 },   /* BAR1: 128 KB memory */
	{ 0x18, 0x0000E001 },   /* BAR2: 32 bytes I/O */
	{ 0x1C, 0xFE240000 },   /* BAR3: 16 KB memory */
	{ 0x2C, 0x00018086 },   /* subsystem 8086:0001 */
	{ 0x34, 0x000000C8 },
	{ 0x3C, 0x0000010B },   /* INTA, line 11 */
	{ 0xC8, 0xC822D001 },   /* power management, next 0xD0 */
	{ 0xD0, 0x0080E005 },   /* MSI (64-bit), next 0xE0 */
	{ 0xE0, 0x00010010 },   /* PCI Express v1, endpoint, next 0 */
	{ 0xE4, 0x00000001 },
	{ 0xE8, 0x00002010 },
	{ 0xEC, 0x00000C11 },   /* link capabilities: 2.5GT/s, x1, L0s and L1 */
	{ 0xF0, 0x00110000 },   /* link status: 2.5GT/s, x1 */
	{ 0x100, 0x00010001 },  /* AER v1, next 0 */
	{ 0x10C, 0x00062030 },  /* uncorrectable error severity */
	{ 0x114, 0x00002000 },  /* correctable error mask */
};

static void load_cfg(sim_device *d, const reg_init *regs, size_t n)
{
	size_t i;
	for (i = 0; i < n; i++)
		d->cfg[regs[i].offset / 4] = regs[i].value;
}

static void capella2_init(sim_device *d, int bus, int ntPortType);
static void capella2_init_mmio(sim_device *d);
static int capella2_mmio_read(sim_device *d, uint32_t offset, uint32_t *value);
static int capella2_mmio_write(sim_device *d, uint32_t offset, uint32_t value);
static int atlas_init(int first);
static int atlas_mmio_read(sim_device *d, uint32_t offset, uint32_t *value);
static int atlas_mmio_write(sim_device *d, uint32_t offset, uint32_t value);
static int atlas_cfg_write(sim_device *d, uint32_t offset, uint32_t value);

static void init_devices(void)
{
	sim_device *d;
	int i;

	memset(devices, 0, sizeof(devices));
	for (i = 0; i < MAX_DEVICES; i++)
		memset(devices[i].flash, 0xFF, FLASH_BYTES);

	/* 0: PEX 8111 */
	d = &devices[0];
	d->bus = 1; d->slot = 0; d->function = 0;
	d->vendorId = 0x10B5; d->deviceId = 0x8111; d->subVendorId = 0x10B5; d->subDeviceId = 0x8111;
	d->revision = 0x10; d->chipRevision = 0xAA;
	d->pciDeviceType = PLX_PEX_DEVICE; d->pdePciDeviceType = PCI_BRIDGE_DEVICE; d->headerType = 1;
	d->pcieCapOffset = 0x60; d->hasEeprom = 1;
	d->barSize[0] = 0x10000;
	load_cfg(d, cfg_8111, sizeof(cfg_8111) / sizeof(cfg_8111[0]));
	memset(d->eeprom, 0xFF, sizeof(d->eeprom));
	d->eeprom[0] = 0x0000005A;

	/* 1: PEX 8114 */
	d = &devices[1];
	d->bus = 3; d->slot = 0; d->function = 0;
	d->vendorId = 0x10B5; d->deviceId = 0x8114; d->subVendorId = 0x10B5; d->subDeviceId = 0x8114;
	d->revision = 0xAA; d->chipRevision = 0xAA;
	d->pciDeviceType = PLX_PEX_DEVICE; d->pdePciDeviceType = PCI_BRIDGE_DEVICE; d->headerType = 1;
	d->pcieCapOffset = 0x68; d->hasEeprom = 1;
	d->barSize[0] = 0x10000;
	load_cfg(d, cfg_8114, sizeof(cfg_8114) / sizeof(cfg_8114[0]));
	/* Config dwords 0..127, then the CRC in dword 128 (set below), then a zero dword. */
	memset(d->eeprom, 0xFF, sizeof(d->eeprom));
	memcpy(d->eeprom, d->cfg, PEX8114_CRC_INDEX * sizeof(uint32_t));
	d->eeprom[PEX8114_CRC_INDEX + 1] = 0x00000000;

	/* 2: non-PLX endpoint */
	d = &devices[2];
	d->bus = 5; d->slot = 0; d->function = 0;
	d->vendorId = 0x8086; d->deviceId = 0x10D3; d->subVendorId = 0x8086; d->subDeviceId = 0x0001;
	d->revision = 0x00; d->chipRevision = 0x00;
	d->pciDeviceType = NON_PLX_PCI_DEVICE; d->pdePciDeviceType = PCI_ENDPOINT_DEVICE; d->headerType = 0;
	d->pcieCapOffset = 0xE0; d->hasEeprom = 0;
	d->barSize[0] = 0x20000; d->barSize[1] = 0x20000; d->barSize[2] = 0x20; d->barSize[3] = 0x4000;
	d->barIo[2] = 1;
	load_cfg(d, cfg_nic, sizeof(cfg_nic) / sizeof(cfg_nic[0]));

	/* 3, 4: Capella2 functions A and B */
	capella2_init(&devices[3], 7, 10);
	capella2_init(&devices[4], 8, 3);

	num_devices = 5;
	num_devices = atlas_init(num_devices);   /* Atlas functions A, B, B', C */
	for (i = 0; i < num_devices; i++) {
		if (devices[i].mmioBytes == 0)
			devices[i].mmioBytes = MMIO_BYTES;
		devices[i].mmio = calloc(devices[i].mmioBytes / 4, sizeof(uint32_t));
	}
	capella2_init_mmio(&devices[3]);
	capella2_init_mmio(&devices[4]);
}

static void crc_init_8114(void);

static void init_all(void)
{
	init_devices();
	crc_init_8114();
}

static sim_device *get_device(jint fd)
{
	pthread_once(&init_once, init_all);
	if (fd < 0 || fd >= num_devices)
		return NULL;
	return &devices[fd];
}

/* ---- configuration and memory-mapped space ---- */

/* Bits of a config dword that writes do not change: the ID registers and the header type. */
static uint32_t read_only_mask(const sim_device *d, uint32_t offset)
{
	switch (offset) {
	case 0x00:
	case 0x08:
		return 0xFFFFFFFF;
	case 0x0C:
		return 0x00FF0000;
	case 0x2C:
		return d->headerType == 0 ? 0xFFFFFFFF : 0;
	default:
		return 0;
	}
}

static int cfg_read(jint fd, jlong offset, uint32_t *value)
{
	sim_device *d = get_device(fd);
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (offset < 0 || offset >= CFG_BYTES)
		return PLX_INVALID_ADDRESS;
	pthread_mutex_lock(&lock);
	*value = d->cfg[offset / 4];
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

static int cfg_write(jint fd, jlong offset, jlong value)
{
	sim_device *d = get_device(fd);
	uint32_t mask, *reg;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (offset < 0 || offset >= CFG_BYTES)
		return PLX_INVALID_ADDRESS;
	mask = read_only_mask(d, (uint32_t) offset & ~3u);
	pthread_mutex_lock(&lock);
	reg = &d->cfg[offset / 4];
	if (!atlas_cfg_write(d, (uint32_t) offset, (uint32_t) value))
		*reg = (*reg & mask) | ((uint32_t) value & ~mask);
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

static int probe_ram_read(jint fd, const sim_device *d, jlong offset, uint32_t *value);
static uint32_t probe_ctl_write(jint fd, const sim_device *d, jlong offset, uint32_t value);

static int mmio_read(jint fd, jlong offset, uint32_t *value)
{
	sim_device *d = get_device(fd);
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (offset < 0 || offset >= d->mmioBytes)
		return PLX_INVALID_ADDRESS;
	if (d->deviceId == 0x1009 && capella2_mmio_read(d, (uint32_t) offset, value))
		return PLX_SUCCESS;
	if (atlas_mmio_read(d, (uint32_t) offset, value))
		return PLX_SUCCESS;
	if (probe_ram_read(fd, d, offset, value))
		return PLX_SUCCESS;
	if (offset < CFG_BYTES)
		return cfg_read(fd, offset, value);
	pthread_mutex_lock(&lock);
	*value = d->mmio[offset / 4];
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

/*
 * Error status bits of a config dword that are write-1-to-clear, as the PCI specification has
 * them: PCI Status, Secondary Status (type 1), Device Status and the AER uncorrectable and
 * correctable status registers.
 */
static uint32_t write_one_to_clear_mask(const sim_device *d, uint32_t offset)
{
	uint32_t cap = 0x100, header;

	if (offset == 0x04 || (offset == 0x1C && d->headerType == 1))
		return 0xF9000000;
	if (d->pcieCapOffset != 0 && offset == (uint32_t) d->pcieCapOffset + 0x08)
		return 0x000F0000;
	while (cap != 0 && cap < CFG_BYTES) {   /* extended capabilities: find AER (ID 1) */
		header = d->cfg[cap / 4];
		if ((header & 0xFFFF) == 0x0001)
			return (offset == cap + 0x04 || offset == cap + 0x10) ? 0xFFFFFFFF : 0;
		cap = header >> 20;
	}
	return 0;
}

/*
 * The configuration path stores what is written (so a status error can be set through it, the
 * way the config editors write); memory-mapped writes to the config space clear the status bits
 * that are written as 1, which is how the error monitor clears errors.
 */
static int mmio_write(jint fd, jlong offset, jlong value)
{
	sim_device *d = get_device(fd);
	uint32_t w1c;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (offset < 0 || offset >= d->mmioBytes)
		return PLX_INVALID_ADDRESS;
	value = probe_ctl_write(fd, d, offset, (uint32_t) value);
	if (d->deviceId == 0x1009 && capella2_mmio_write(d, (uint32_t) offset, (uint32_t) value))
		return PLX_SUCCESS;
	if (atlas_mmio_write(d, (uint32_t) offset, (uint32_t) value))
		return PLX_SUCCESS;
	if (offset < CFG_BYTES) {
		w1c = write_one_to_clear_mask(d, (uint32_t) offset & ~3u);
		value = ((uint32_t) value & ~w1c) | (d->cfg[offset / 4] & w1c & ~(uint32_t) value);
		return cfg_write(fd, offset, value);
	}
	pthread_mutex_lock(&lock);
	d->mmio[offset / 4] = (uint32_t) value;
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

/* ---- EEPROM CRC ---- */

/*
 * One step of pde.device.lib.PdeEepromCrcCalculator, done with the same 64-bit (Java long)
 * arithmetic: the running value starts at -1, the mask 0x80000000 and the polynomial 0xDB710641
 * are Java ints widened (sign-extended) to long, and no bits above 31 are dropped.
 */
static uint64_t crc_add(uint64_t crc, uint32_t dword)
{
	const uint64_t mask = (uint64_t) (int64_t) (int32_t) 0x80000000u;
	const uint64_t poly = (uint64_t) (int64_t) (int32_t) 0xDB710641u;
	const uint64_t value = dword;   /* PdeDevRegister.getValue() is the unsigned 32-bit value */
	int j;

	for (j = 0; j < 32; j++) {
		uint64_t intermediate = (crc ^ (value << j)) & mask;
		crc = (crc << 1) ^ (intermediate != 0 ? poly : 0);
	}
	return crc;
}

/* Dword index of the CRC: fixed for the 8114, else from the EEPROM header (-1 if no valid header). */
static int crc_index(const sim_device *d)
{
	uint32_t header = d->eeprom[0];
	uint32_t byteCount = header >> 16;
	int index;

	if (d->deviceId == 0x8114)
		return PEX8114_CRC_INDEX;
	if ((header & 0xFF) != 0x5A)
		return -1;
	index = 1 + (int) ((byteCount + 3) / 4);
	if (index >= EEPROM_DWORDS)
		return -1;
	return index;
}

/* CRC over dwords 0 .. index-1; the caller holds the lock. Returns the low 32 bits. */
static uint32_t crc_compute(const sim_device *d, int index)
{
	uint64_t crc = (uint64_t) -1;
	int i;

	for (i = 0; i < index; i++)
		crc = crc_add(crc, d->eeprom[i]);
	return (uint32_t) crc;
}

static void crc_init_8114(void)
{
	sim_device *d = &devices[1];
	int index = crc_index(d);
	if (index > 0)
		d->eeprom[index] = crc_compute(d, index);
}

/* ---- Java object helpers ---- */

/* The field of the object's class with the name and JNI type signature, or NULL. */
static jfieldID field_id(JNIEnv *env, jobject obj, const char *name, const char *signature)
{
	jclass cls;
	jfieldID fid;

	if ((*env)->ExceptionCheck(env))
		return NULL;
	cls = (*env)->GetObjectClass(env, obj);
	fid = (*env)->GetFieldID(env, cls, name, signature);
	(*env)->DeleteLocalRef(env, cls);
	return fid;
}

static void set_int_field(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jfieldID fid = field_id(env, obj, name, "I");
	if (fid != NULL)
		(*env)->SetIntField(env, obj, fid, value);
}

static void set_long_field(JNIEnv *env, jobject obj, const char *name, jlong value)
{
	jfieldID fid = field_id(env, obj, name, "J");
	if (fid != NULL)
		(*env)->SetLongField(env, obj, fid, value);
}

static void set_byte_field(JNIEnv *env, jobject obj, const char *name, jbyte value)
{
	jfieldID fid = field_id(env, obj, name, "B");
	if (fid != NULL)
		(*env)->SetByteField(env, obj, fid, value);
}

static void set_boolean_field(JNIEnv *env, jobject obj, const char *name, jboolean value)
{
	jfieldID fid = field_id(env, obj, name, "Z");
	if (fid != NULL)
		(*env)->SetBooleanField(env, obj, fid, value);
}

/* Calls an int-argument void setter such as setHeaderType(I)V. */
static void call_int_setter(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jclass cls;
	jmethodID mid;

	if ((*env)->ExceptionCheck(env))
		return;
	cls = (*env)->GetObjectClass(env, obj);
	mid = (*env)->GetMethodID(env, cls, name, "(I)V");
	if (mid != NULL)
		(*env)->CallVoidMethod(env, obj, mid, value);
	(*env)->DeleteLocalRef(env, cls);
}

/* StringBuffer: setLength(0), then append(text). */
static int set_string_buffer(JNIEnv *env, jobject buf, const char *text)
{
	jclass cls;
	jmethodID setLength, append;
	jstring str;
	jobject ret;

	if (buf == NULL)
		return PLX_NULL_POINTER;
	cls = (*env)->GetObjectClass(env, buf);
	setLength = (*env)->GetMethodID(env, cls, "setLength", "(I)V");
	append = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->DeleteLocalRef(env, cls);
	if (setLength == NULL || append == NULL)
		return PLX_BAD_PARAMETER;
	(*env)->CallVoidMethod(env, buf, setLength, 0);
	if ((*env)->ExceptionCheck(env))
		return PLX_BAD_PARAMETER;
	str = (*env)->NewStringUTF(env, text);
	if (str == NULL)
		return PLX_BAD_PARAMETER;
	ret = (*env)->CallObjectMethod(env, buf, append, str);
	if (ret != NULL)
		(*env)->DeleteLocalRef(env, ret);
	(*env)->DeleteLocalRef(env, str);
	return PLX_SUCCESS;
}

/* Stores one int into element 0 of a Java int[]. */
static int store_int(JNIEnv *env, jintArray array, uint32_t value)
{
	jint v = (jint) value;
	if (array == NULL || (*env)->GetArrayLength(env, array) < 1)
		return PLX_NULL_POINTER;
	(*env)->SetIntArrayRegion(env, array, 0, 1, &v);
	return PLX_SUCCESS;
}

static int fill_device_key(JNIEnv *env, jint fd, jobject key)
{
	sim_device *d = get_device(fd);

	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (key == NULL)
		return PLX_NULL_POINTER;
	set_int_field(env, key, "bus", d->bus);
	set_int_field(env, key, "slot", d->slot);
	set_int_field(env, key, "function", d->function);
	call_int_setter(env, key, "setVendorId", d->vendorId);
	set_int_field(env, key, "DeviceId", d->deviceId);
	set_int_field(env, key, "SubVendorId", d->subVendorId);
	set_int_field(env, key, "SubDeviceId", d->subDeviceId);
	set_int_field(env, key, "Revision", d->revision);
	set_int_field(env, key, "DeviceNumber", d->slot);
	set_boolean_field(env, key, "isSubordinate", JNI_FALSE);
	set_int_field(env, key, "deviceHandle", fd);
	set_int_field(env, key, "ntPortNum", 0);
	set_int_field(env, key, "plxFamily", 0);
	set_int_field(env, key, "plxPort", 0);
	set_int_field(env, key, "address", 0);
	set_boolean_field(env, key, "isI2cDevice", JNI_FALSE);
	call_int_setter(env, key, "setHeaderType", d->headerType);
	call_int_setter(env, key, "setNTPortType", d->ntPortType);
	call_int_setter(env, key, "setApiType", 0);   /* PCI */
	if (!(*env)->ExceptionCheck(env)) {
		jclass cls = (*env)->GetObjectClass(env, key);
		jmethodID mid = (*env)->GetMethodID(env, cls, "setChipType", "(IIIII)V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, key, mid, d->chipTypeSet ? d->chipTypeSet : d->chipId ? d->chipId : d->deviceId, d->vendorId, d->chipRevision,
					d->pciDeviceType, d->pdePciDeviceType);
		(*env)->DeleteLocalRef(env, cls);
	}
	return (*env)->ExceptionCheck(env) ? PLX_BAD_PARAMETER : PLX_SUCCESS;
}

/* ---- JNI functions ---- */

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1revision_1info
  (JNIEnv *env, jclass cls, jobject revision)
{
	jclass rcls;
	jmethodID setApi, setDriver;

	(void) cls;
	if (revision == NULL)
		return PLX_NULL_POINTER;
	rcls = (*env)->GetObjectClass(env, revision);
	setApi = (*env)->GetMethodID(env, rcls, "setApiRevision", "(BBB)V");
	setDriver = (*env)->GetMethodID(env, rcls, "setDriverRevision", "(BBB)V");
	(*env)->DeleteLocalRef(env, rcls);
	if (setApi == NULL || setDriver == NULL)
		return PLX_BAD_PARAMETER;
	(*env)->CallVoidMethod(env, revision, setApi, (jbyte) 7, (jbyte) 2, (jbyte) 0);
	if ((*env)->ExceptionCheck(env))
		return PLX_BAD_PARAMETER;
	(*env)->CallVoidMethod(env, revision, setDriver, (jbyte) 7, (jbyte) 2, (jbyte) 0);
	return PLX_SUCCESS;
}

/* There is no I2C, MDIO or SDB bus in the simulation. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1i2c_1scan_1for_1device
  (JNIEnv *env, jobject self, jobject props)
{
	(void) env; (void) self; (void) props;
	return PLX_UNSUPPORTED;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1mdio_1scan_1for_1device
  (JNIEnv *env, jobject self, jobject props)
{
	(void) env; (void) self; (void) props;
	return PLX_UNSUPPORTED;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1sdb_1scan_1for_1device
  (JNIEnv *env, jobject self, jobject props)
{
	(void) env; (void) self; (void) props;
	return PLX_UNSUPPORTED;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1num_1devices
  (JNIEnv *env, jobject self)
{
	(void) env; (void) self;
	pthread_once(&init_once, init_all);
	return num_devices;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1device_1key
  (JNIEnv *env, jobject self, jint fd, jobject key)
{
	(void) self;
	return fill_device_key(env, fd, key);
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1pci_1register_1read
  (JNIEnv *env, jobject self, jint fd, jlong offset, jintArray value)
{
	uint32_t v = 0;
	int rc;

	(void) self;
	rc = cfg_read(fd, offset, &v);
	if (rc == PLX_SUCCESS)
		rc = store_int(env, value, v);
	return rc;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1pci_1register_1write
  (JNIEnv *env, jobject self, jint fd, jlong offset, jlong value)
{
	(void) env; (void) self;
	return cfg_write(fd, offset, value);
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1port_1config_1read
  (JNIEnv *env, jobject self, jint fd, jlong offset, jintArray data)
{
	uint32_t v = 0;
	int rc;

	(void) self;
	rc = cfg_read(fd, offset, &v);
	if (rc == PLX_SUCCESS)
		rc = store_int(env, data, v);
	return rc;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1port_1config_1write
  (JNIEnv *env, jobject self, jint fd, jlong offset, jlong value)
{
	(void) env; (void) self;
	return cfg_write(fd, offset, value);
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1mmap_1register_1read
  (JNIEnv *env, jobject self, jint fd, jlong offset, jintArray value)
{
	uint32_t v = 0;
	int rc;

	(void) self;
	rc = mmio_read(fd, offset, &v);
	if (rc == PLX_SUCCESS)
		rc = store_int(env, value, v);
	return rc;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1mmap_1register_1write
  (JNIEnv *env, jobject self, jint fd, jlong offset, jlong value)
{
	(void) env; (void) self;
	return mmio_write(fd, offset, value);
}

/*
 * Returns a PDE_EEPROM_STATUS ordinal, not a return code. 8111: valid with the 0x5A header. 8114
 * (no header; dword 0 is the device / vendor ID): valid unless dword 0 is blank (0xFFFFFFFF).
 * Anything else is INVALID_DATA, which the Java side still treats as present (editable).
 */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1eeprom_1present
  (JNIEnv *env, jobject self, jint fd, jint rc)
{
	sim_device *d = get_device(fd);
	int status;

	(void) env; (void) self; (void) rc;
	if (d == NULL || !d->hasEeprom)
		return EEPROM_STATUS_NOT_PRESENT;
	pthread_mutex_lock(&lock);
	if (d->deviceId == 0x8114)
		status = d->eeprom[0] != 0xFFFFFFFF ? EEPROM_STATUS_PRESENT_VALID : EEPROM_STATUS_INVALID_DATA;
	else
		status = (d->eeprom[0] & 0xFF) == 0x5A ? EEPROM_STATUS_PRESENT_VALID : EEPROM_STATUS_INVALID_DATA;
	pthread_mutex_unlock(&lock);
	return status;
}

JNIEXPORT jboolean JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1eeprom_1probe
  (JNIEnv *env, jobject self, jint fd, jint rc)
{
	sim_device *d = get_device(fd);

	(void) env; (void) self; (void) rc;
	return (d != NULL && d->hasEeprom) ? JNI_TRUE : JNI_FALSE;
}

/* offset is a dword index */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1eeprom_1read
  (JNIEnv *env, jobject self, jint fd, jlong offset, jintArray buf)
{
	sim_device *d = get_device(fd);
	uint32_t v;

	(void) self;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (!d->hasEeprom)
		return PLX_EEPROM_NOT_PRESENT;
	if (offset < 0 || offset >= EEPROM_DWORDS)
		return PLX_INVALID_ADDRESS;
	pthread_mutex_lock(&lock);
	v = d->eeprom[offset];
	pthread_mutex_unlock(&lock);
	return store_int(env, buf, v);
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1eeprom_1write
  (JNIEnv *env, jobject self, jint fd, jlong offset, jlong value)
{
	sim_device *d = get_device(fd);

	(void) env; (void) self;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (!d->hasEeprom)
		return PLX_EEPROM_NOT_PRESENT;
	if (offset < 0 || offset >= EEPROM_DWORDS)
		return PLX_INVALID_ADDRESS;
	pthread_mutex_lock(&lock);
	d->eeprom[offset] = (uint32_t) value;
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

/* Computes the CRC of the EEPROM image; with updateEeprom it is also stored in the CRC dword. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pde_1cam_1eeprom_1crc_1udpdate
  (JNIEnv *env, jobject self, jint fd, jobject crcBuf, jboolean updateEeprom)
{
	sim_device *d = get_device(fd);
	char text[24];
	uint32_t crc = 0;
	int index, rc = PLX_SUCCESS;

	(void) self;
	if (d == NULL) {
		rc = PLX_DEVICE_NOT_FOUND;
	} else if (!d->hasEeprom) {
		rc = PLX_EEPROM_NOT_PRESENT;
	} else {
		pthread_mutex_lock(&lock);
		index = crc_index(d);
		if (index < 0) {
			rc = PLX_EEPROM_INVALID_DATA;
		} else {
			crc = crc_compute(d, index);
			if (updateEeprom)
				d->eeprom[index] = crc;
		}
		pthread_mutex_unlock(&lock);
	}
	/* Java parses the buffer whatever the return code, so it always holds a number. */
	snprintf(text, sizeof(text), "%u", (unsigned) crc);
	if (set_string_buffer(env, crcBuf, text) != PLX_SUCCESS && rc == PLX_SUCCESS)
		rc = PLX_NULL_POINTER;
	return rc;
}

/* Returns the CRC stored in the EEPROM's CRC dword. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pde_1cam_1eeprom_1crc_1get
  (JNIEnv *env, jobject self, jint fd, jobject crcBuf, jint option)
{
	sim_device *d = get_device(fd);
	char text[24];
	uint32_t crc = 0;
	int index, rc = PLX_SUCCESS;

	(void) self; (void) option;
	if (d == NULL) {
		rc = PLX_DEVICE_NOT_FOUND;
	} else if (!d->hasEeprom) {
		rc = PLX_EEPROM_NOT_PRESENT;
	} else {
		pthread_mutex_lock(&lock);
		index = crc_index(d);
		if (index < 0)
			rc = PLX_EEPROM_INVALID_DATA;
		else
			crc = d->eeprom[index];
		pthread_mutex_unlock(&lock);
	}
	snprintf(text, sizeof(text), "%u", (unsigned) crc);
	if (set_string_buffer(env, crcBuf, text) != PLX_SUCCESS && rc == PLX_SUCCESS)
		rc = PLX_NULL_POINTER;
	return rc;
}

/* ---- SPI flash (one 1 MB flash per device; chipSel is ignored) ---- */

static int flash_range(JNIEnv *env, jlong offset, jbyteArray buffer, jint size)
{
	if (buffer == NULL)
		return PLX_NULL_POINTER;
	if (size < 0 || size > (*env)->GetArrayLength(env, buffer))
		return PLX_BAD_PARAMETER;
	if (offset < 0 || offset + size > FLASH_BYTES)
		return PLX_INVALID_ADDRESS;
	return PLX_SUCCESS;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1flash_1read_1buffer
  (JNIEnv *env, jobject self, jint fd, jint chipSel, jlong offset, jbyteArray buffer, jint size)
{
	sim_device *d = get_device(fd);
	int rc;

	(void) self; (void) chipSel;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	rc = flash_range(env, offset, buffer, size);
	if (rc != PLX_SUCCESS)
		return rc;
	pthread_mutex_lock(&lock);
	(*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *) &d->flash[offset]);
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1flash_1write_1buffer
  (JNIEnv *env, jobject self, jint fd, jint chipSel, jlong offset, jbyteArray buffer, jint size,
   jboolean noCpuReset)
{
	sim_device *d = get_device(fd);
	int rc;

	(void) self; (void) chipSel; (void) noCpuReset;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	rc = flash_range(env, offset, buffer, size);
	if (rc != PLX_SUCCESS)
		return rc;
	pthread_mutex_lock(&lock);
	(*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) &d->flash[offset]);
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

/* Fills [offset, offset + size) with 0xFF; a size of 0 or less erases from offset to the end. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1flash_1erase
  (JNIEnv *env, jobject self, jint fd, jint chipSel, jlong offset, jint size, jboolean noCpuReset)
{
	sim_device *d = get_device(fd);
	jlong length;

	(void) env; (void) self; (void) chipSel; (void) noCpuReset;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (offset < 0 || offset >= FLASH_BYTES)
		return PLX_INVALID_ADDRESS;
	length = size > 0 ? size : FLASH_BYTES - offset;
	if (offset + length > FLASH_BYTES)
		return PLX_INVALID_ADDRESS;
	pthread_mutex_lock(&lock);
	memset(&d->flash[offset], 0xFF, (size_t) length);
	pthread_mutex_unlock(&lock);
	return PLX_SUCCESS;
}

static int fill_spi(JNIEnv *env, jobject props, jint chipSel)
{
	if (props == NULL)
		return PLX_NULL_POINTER;
	set_long_field(env, props, "IsValidTag", 0x5F504C58L);
	set_int_field(env, props, "Flags", 0);
	set_int_field(env, props, "ChipSel", chipSel);
	set_int_field(env, props, "IoMode", 0);
	set_int_field(env, props, "PageSize", 256);
	set_int_field(env, props, "SectorsCount", FLASH_BYTES / 0x10000);
	set_int_field(env, props, "SectorSize", 0x10000);
	set_int_field(env, props, "MfgID", 0x20);
	set_int_field(env, props, "DeviceId", 0x2014);
	set_long_field(env, props, "CtrlBaseAddr", 0);
	set_long_field(env, props, "MmapAddr", 0);
	return (*env)->ExceptionCheck(env) ? PLX_BAD_PARAMETER : PLX_SUCCESS;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1flash_1properties
  (JNIEnv *env, jobject self, jint fd, jint chipSel, jobject props)
{
	(void) self;
	if (get_device(fd) == NULL)
		return PLX_DEVICE_NOT_FOUND;
	return fill_spi(env, props, chipSel);
}

/* Operations complete at once, so the flash is never busy. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1flash_1status
  (JNIEnv *env, jobject self, jint fd, jobject spiObj)
{
	(void) env; (void) self; (void) spiObj;
	if (get_device(fd) == NULL)
		return PLX_DEVICE_NOT_FOUND;
	return PLX_SUCCESS;
}

/* ---- Atlas serial boot ROM in flash ---- */

/*
 * The Atlas upstream function's flash starts holding a valid SBR image at 0x400, the one image
 * offset of the SBR data. The image is not built here: the build writes it from the generated
 * AtlasSBR.db with the project's own SBR writer into db/AtlasSBR.bin (pde.manager.PdeDbGenerator),
 * and the programs run with bin/ as working directory. Without that file the flash stays erased.
 */
#define ATLAS_SBR_FLASH_OFFSET 0x400
#define ATLAS_SBR_FILE         "../db/AtlasSBR.bin"

static void atlas_load_sbr(sim_device *d)
{
	FILE *f = fopen(ATLAS_SBR_FILE, "rb");

	if (f == NULL)
		return;
	(void) fread(&d->flash[ATLAS_SBR_FLASH_OFFSET], 1, FLASH_BYTES - ATLAS_SBR_FLASH_OFFSET, f);
	fclose(f);
}

/* ---- port, BAR and requester ID ---- */

/*
 * Port type and link fields come from the PCI Express capability in config space (port type in
 * bits 23:20 of its first dword), so writes there show up.
 */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1port_1info
  (JNIEnv *env, jobject self, jint fd, jboolean refresh, jobject portInfo)
{
	sim_device *d = get_device(fd);
	uint32_t pcieCap, devCtl, linkCap, linkStatus;

	(void) self; (void) refresh;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (portInfo == NULL)
		return PLX_NULL_POINTER;
	pthread_mutex_lock(&lock);
	pcieCap = d->cfg[d->pcieCapOffset / 4];
	devCtl = d->cfg[(d->pcieCapOffset + 0x08) / 4];
	linkCap = d->cfg[(d->pcieCapOffset + 0x0C) / 4];
	linkStatus = d->cfg[(d->pcieCapOffset + 0x10) / 4] >> 16;
	pthread_mutex_unlock(&lock);

	set_byte_field(env, portInfo, "PortType", (jbyte) ((pcieCap >> 20) & 0xF));
	set_int_field(env, portInfo, "PortNumber", 0);
	set_byte_field(env, portInfo, "LinkWidth", (jbyte) ((linkStatus >> 4) & 0x3F));
	set_byte_field(env, portInfo, "MaxLinkWidth", (jbyte) ((linkCap >> 4) & 0x3F));
	set_byte_field(env, portInfo, "LinkSpeed", (jbyte) (linkStatus & 0xF));
	set_byte_field(env, portInfo, "MaxLinkSpeed", (jbyte) (linkCap & 0xF));
	set_int_field(env, portInfo, "Bus", d->bus);
	set_int_field(env, portInfo, "Function", d->function);
	set_int_field(env, portInfo, "Slot", d->slot);
	set_int_field(env, portInfo, "MaxPayloadSize", 128 << ((devCtl >> 5) & 0x7));
	return (*env)->ExceptionCheck(env) ? PLX_BAD_PARAMETER : PLX_SUCCESS;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1bar_1properties
  (JNIEnv *env, jobject self, jint fd, jint barIndex, jobject barProperties)
{
	sim_device *d = get_device(fd);
	uint32_t value = 0, size = 0;
	int io = 0;

	(void) self;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (barIndex < 0 || barIndex > 5)
		return PLX_BAD_PARAMETER;
	if (barProperties == NULL)
		return PLX_NULL_POINTER;
	size = d->barSize[barIndex];
	if (size != 0) {
		io = d->barIo[barIndex];
		pthread_mutex_lock(&lock);
		value = d->cfg[(0x10 + 4 * barIndex) / 4];
		pthread_mutex_unlock(&lock);
	}
	set_int_field(env, barProperties, "BarValue", (jint) value);
	set_long_field(env, barProperties, "Physical", (jlong) (value & (io ? ~0x3u : ~0xFu)));
	set_long_field(env, barProperties, "Size", (jlong) size);
	set_boolean_field(env, barProperties, "bIoSpace", io ? JNI_TRUE : JNI_FALSE);
	set_boolean_field(env, barProperties, "bPrefetchable",
			(!io && (value & 0x8)) ? JNI_TRUE : JNI_FALSE);
	set_boolean_field(env, barProperties, "b64bit",
			(!io && (value & 0x6) == 0x4) ? JNI_TRUE : JNI_FALSE);
	return (*env)->ExceptionCheck(env) ? PLX_BAD_PARAMETER : PLX_SUCCESS;
}

/* Hands out a made-up virtual address; nothing is mapped. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1pci_1bar_1map
  (JNIEnv *env, jobject self, jint fd, jint index, jintArray buf)
{
	sim_device *d = get_device(fd);

	(void) self;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (index < 0 || index > 5)
		return PLX_BAD_PARAMETER;
	if (d->barSize[index] == 0)
		return PLX_BAR_NOT_ASSIGNED;
	return store_int(env, buf, 0x40000000u + ((uint32_t) fd << 20) + ((uint32_t) index << 16));
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1pci_1bar_1unmap
  (JNIEnv *env, jobject self, jint fd, jlong barVa)
{
	(void) env; (void) self; (void) barVa;
	return get_device(fd) == NULL ? PLX_DEVICE_NOT_FOUND : PLX_SUCCESS;
}

/* Requester ID = bus:device.function of the device, as a decimal number. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1fetch_1rid
  (JNIEnv *env, jobject self, jint fd, jboolean bUseNTV, jobject buf)
{
	sim_device *d = get_device(fd);
	char text[16];

	(void) self; (void) bUseNTV;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	snprintf(text, sizeof(text), "%d", (d->bus << 8) | (d->slot << 3) | d->function);
	return set_string_buffer(env, buf, text);
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1set_1device_1type
  (JNIEnv *env, jobject self, jint fd, jobject deviceKey)
{
	sim_device *d = get_device(fd);
	jfieldID fid;
	jobject chipType = NULL;

	(void) self;
	if (d == NULL)
		return PLX_DEVICE_NOT_FOUND;
	if (deviceKey == NULL)
		return PLX_NULL_POINTER;
	/* The key's chip type device id is the chip the device then reports; 0 is its own again. */
	fid = field_id(env, deviceKey, "chipType", "Lpde/remote/lib/PDE_PLX_CHIP_TYPE;");
	if (fid != NULL)
		chipType = (*env)->GetObjectField(env, deviceKey, fid);
	if (chipType != NULL && (fid = field_id(env, chipType, "deviceId", "I")) != NULL)
		d->chipTypeSet = (*env)->GetIntField(env, chipType, fid) & 0xFFFF;
	return fill_device_key(env, fd, deviceKey);
}

/* No I2C adapter is attached, but the version block is consistent (every requirement met). */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1i2c_1version
  (JNIEnv *env, jobject self, jshort i2cPort, jobject i2cVersion)
{
	(void) self; (void) i2cPort;
	if (i2cVersion == NULL)
		return PLX_NULL_POINTER;
	set_int_field(env, i2cVersion, "ApiLibrary", 0x0702);
	set_int_field(env, i2cVersion, "Software", 0x0702);
	set_int_field(env, i2cVersion, "Firmware", 0x0300);
	set_int_field(env, i2cVersion, "Hardware", 0x0100);
	set_int_field(env, i2cVersion, "SwReqByFw", 0x0700);
	set_int_field(env, i2cVersion, "FwReqBySw", 0x0300);
	set_int_field(env, i2cVersion, "ApiReqBySw", 0x0702);
	return (*env)->ExceptionCheck(env) ? PLX_BAD_PARAMETER : PLX_SUCCESS;
}

/* The simulated devices are all single-port, so none has subordinate devices. */
JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1subordinate_1device_1keys
  (JNIEnv *env, jobject self, jint fd, jobjectArray keysBuf, jintArray numKeys)
{
	(void) self; (void) keysBuf;
	if (get_device(fd) == NULL)
		return PLX_DEVICE_NOT_FOUND;
	return store_int(env, numKeys, 0);
}

/*
 * Ports of a chip, by PCI device id (called for offline devices too). 8111, 8112 and 8114 are
 * bridges with the single port 0; so is any id not named here.
 */
static int chip_ports(jint deviceId, jint *ports)
{
	int i;

	switch (deviceId) {
	case 0x1009:
		for (i = 0; i < CAPELLA2_PORTS; i++)
			ports[i] = i;
		return CAPELLA2_PORTS;
	default:
		ports[0] = 0;
		return 1;
	}
}

/* Stations of a chip, by PCI device id: one unless named here. */
static int chip_stations(jint deviceId)
{
	switch (deviceId) {
	case 0x1009:
		return CAPELLA2_STATIONS;
	default:
		return 1;
	}
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1ports
  (JNIEnv *env, jobject self, jint deviceId, jintArray ports, jobject numPortsBuf)
{
	jint list[36];
	char text[8];
	int n, rc = PLX_SUCCESS;

	(void) self;
	n = chip_ports(deviceId, list);
	if (ports == NULL || (*env)->GetArrayLength(env, ports) < n)
		rc = PLX_NULL_POINTER;
	else
		(*env)->SetIntArrayRegion(env, ports, 0, n, list);
	snprintf(text, sizeof(text), "%d", n);
	if (set_string_buffer(env, numPortsBuf, text) != PLX_SUCCESS && rc == PLX_SUCCESS)
		rc = PLX_NULL_POINTER;
	return rc;
}

JNIEXPORT jint JNICALL Java_pde_remote_lib_PdeRemCmnApi_pdecam_1get_1num_1stations
  (JNIEnv *env, jobject self, jint deviceId, jobject numStationBuf)
{
	char text[8];

	(void) self;
	snprintf(text, sizeof(text), "%d", chip_stations(deviceId));
	return set_string_buffer(env, numStationBuf, text);
}

/* ---- Capella2 (0x1009) switch ---- */

/*
 * Functions A (GEP) and B (upstream) of one Capella2 chip. Each function has its own 1 MB
 * memory-mapped image; both hold the same chip registers:
 *   port p (0..23)     registers at p * 0x1000; PCI Express capability at 0x68, so the link
 *                      capabilities are at +0x74 (speed 3:0, width 9:4) and the link status at
 *                      +0x78 (speed 19:16, width 25:20); port 0 is the function's config space
 *   0x300              port configuration, 3 bits per station: 4 = x4x4x4x4 in all six
 *   0x354, 0x358       management port 0 enabled with no virtual ports (base mode)
 *   0x360, 0x464       NT port control, fabric-mode strap: off
 *   0xFAC, 0xFB0       TLP and DLLP error counters (0 until written)
 *   0x80000 + 0x10000 * s   station s fabric block: port types (2 bits in the low bits of byte
 *                      p, PciePortType: 0 downstream, 1 fabric, 2 management, 3 host); write
 *                      credit of port p at +0x20 + 4p (bit 8 enables the piggyback capture) and
 *                      its piggyback info at +0x34 + 4p, which reads 0 unless the write credit
 *                      is enabled and the port is a fabric port, else bits 12 and 28 set, peer
 *                      domain 27:20, peer switch {19:16, 11:8}, peer port 7:0
 *   0xF0000            chip id: domain 7:0, switch 23:16
 * Port 0 is the host port, port 8 the management port, port 4 a fabric port linked to port 4
 * of switch 2 (not simulated); ports 20..23 have no link.
 */

#define CAPELLA2_MMIO_BYTES   0x100000
#define CAPELLA2_FABRIC_BASE  0x80000
#define CAPELLA2_FABRIC_STEP  0x10000
#define CAPELLA2_CHIP_ID      0x00010000      /* domain 0, switch 1 */
#define CAPELLA2_PEER_SWITCH  2
#define CAPELLA2_PEER_PORT    4

static const reg_init cfg_capella2[] = {
	{ 0x00, 0x100910B5 },
	{ 0x04, 0x00100007 },
	{ 0x08, 0x060400AA },   /* class 060400, revision 0xAA */
	{ 0x0C, 0x00010000 },   /* header type 1 */
	{ 0x1C, 0x000000F0 },
	{ 0x20, 0x0000FFF0 },
	{ 0x24, 0x0000FFF0 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000000FF },
	{ 0x40, 0x00034801 },   /* power management, next 0x48 */
	{ 0x48, 0x00806805 },   /* MSI (64-bit), next 0x68 */
	{ 0x68, 0x00520010 },   /* PCI Express v2, upstream switch port, next 0 */
	{ 0x6C, 0x00000001 },   /* device capabilities: max payload 256 */
	{ 0x70, 0x00002020 },   /* device control: payload 256 */
	{ 0x74, 0x00000443 },   /* link capabilities: 8GT/s, x4, L0s */
	{ 0x78, 0x00430000 },   /* link status: 8GT/s, x4 */
	{ 0x100, 0x00010002 },  /* Virtual Channel v1, next 0 */
	{ 0x300, 0x00024924 },  /* x4x4x4x4 in stations 0..5 */
	{ 0x314, 0x00FFFFFF },  /* port clocks enabled */
	{ 0x354, 0x00000020 },  /* management port 0 enabled ... */
	{ 0x358, 0x00000001 },  /* ... with no virtual ports: base mode */
};

/* Port type of port p (0..23) as the station fabric block holds it */
static int capella2_port_type(int p)
{
	switch (p) {
	case 0:
		return 3;   /* host */
	case CAPELLA2_PEER_PORT:
		return 1;   /* fabric */
	case 8:
		return 2;   /* management */
	default:
		return 0;   /* downstream */
	}
}

static void capella2_init(sim_device *d, int bus, int ntPortType)
{
	d->bus = bus; d->slot = 0; d->function = 0;
	d->vendorId = 0x10B5; d->deviceId = 0x1009; d->subVendorId = 0x10B5; d->subDeviceId = 0x1009;
	d->revision = 0xAA; d->chipRevision = 0xAA;
	d->pciDeviceType = PLX_PEX_DEVICE; d->pdePciDeviceType = PCI_BRIDGE_DEVICE; d->headerType = 1;
	d->pcieCapOffset = 0x68; d->hasEeprom = 1;
	d->ntPortType = ntPortType;
	d->mmioBytes = CAPELLA2_MMIO_BYTES;
	d->barSize[0] = CAPELLA2_MMIO_BYTES;
	load_cfg(d, cfg_capella2, sizeof(cfg_capella2) / sizeof(cfg_capella2[0]));
	d->cfg[0x10 / 4] = 0xFE000000u + ((uint32_t) bus << 20);         /* BAR0: 1 MB memory */
	d->cfg[0x18 / 4] = ((uint32_t) (bus + 16) << 16) | ((uint32_t) (bus + 16) << 8) | (uint32_t) (bus - 1);
	memset(d->eeprom, 0xFF, sizeof(d->eeprom));
	d->eeprom[0] = 0x0000005A;
}

/* The chip registers above 4 KB; called once the memory-mapped image is allocated */
static void capella2_init_mmio(sim_device *d)
{
	int p;

	for (p = 1; p < CAPELLA2_PORTS; p++) {
		d->mmio[(p * 0x1000 + 0x00) / 4] = 0x100910B5;
		d->mmio[(p * 0x1000 + 0x74) / 4] = 0x00000443;
		d->mmio[(p * 0x1000 + 0x78) / 4] = p < 20 ? 0x00430000 : 0;
	}
	for (p = 0; p < CAPELLA2_PORTS; p++)
		d->mmio[(CAPELLA2_FABRIC_BASE + (p / 4) * CAPELLA2_FABRIC_STEP) / 4] |=
				(uint32_t) capella2_port_type(p) << (8 * (p % 4));
	d->mmio[0xF0000 / 4] = CAPELLA2_CHIP_ID;
}

/*
 * The serdes behind the AHB windows (one set for the chip, reached through either function).
 *
 * Each station s has two AHB windows, at s * 0x4000 + 0xBFC (its serdes) and + 0xD90 (the x1
 * management port's serdes). A word written to a window is decoded as write 23, quad 22:21,
 * bank 20:17 (CMU0, LANE0..3, COMMLANE, CMU1, then broadcast to all lanes, to lanes 0-1, to lanes
 * 2-3), register 16:8, data 7:0. Every write latches quad, bank and register as the selection;
 * with bit 23 it also stores the data byte (a broadcast bank into each of its lanes). A read of
 * the window returns the latched word with the selected byte in bits 7:0.
 *
 * Each lane holds its eye opening in two bytes of its LANE bank: register 0x1F0 the half width
 * in eye delay steps, 0x1F1 the half height in comparator steps (set at start from the lane's
 * number, and writable through the window). CMU0 registers 0xEF, 0xF0 and 0xFF are the test bus
 * of the lane CMU0 register 0x100 selects (3 bits, reversed lane number + 1), for the signal
 * CMU0 register 0x0B selects:
 *   0xD8           phase monitors of the lane's eye delay x (reversed 10 bits of LANE registers
 *                  0x2F and 0x30 bits 1:0, taken within its 128-step window): the 90, 180 and 270
 *                  degree phases switch on at x = 32, 64, 96 (0xEF bits 7:6 in the order the
 *                  lane's crossing select, LANE register 0x2E bits 7:6, asks for; 0xF0 bits 1:0),
 *                  and the receiver offset (0xFF bits 1:0, 0xF0 bits 7:2) is centred
 *   0x80, 0x00, 0x40   eye scan error counter pieces (0xFF bits 1:0, 0xF0 bits 7:4): 0 while the
 *                  point (x, y = reversed COMMLANE register 0xD0) lies inside the opening, a
 *                  diamond around (64, 128), else all ones
 *   other          equaliser values (reversed parameter code): a mix of the lane, the parameter
 *                  and the lane's opening
 * The transmit equaliser register of each station (s * 0x4000 + 0xBBC, and 0xD60 for the
 * management port) reads back the pre, main and post cursors (bits 5:0, 13:8, 21:16) of the
 * lane written into its bits 31:28, computed from that lane's opening.
 */

#define C2_AHB_WINDOWS   2
#define C2_AHB_BANKS     7               /* CMU0, LANE0..3, COMMLANE, CMU1 */
#define C2_AHB_REGS      512
#define C2_CMU0          0
#define C2_COMMLANE      5
#define C2_OPEN_W        0x1F0
#define C2_OPEN_H        0x1F1

static unsigned char c2_ahb[CAPELLA2_STATIONS][C2_AHB_WINDOWS][4][C2_AHB_BANKS][C2_AHB_REGS];
static uint32_t c2_ahb_sel[CAPELLA2_STATIONS][C2_AHB_WINDOWS];
static int c2_ahb_ready;

static uint32_t c2_reverse(uint32_t v, int bits)
{
	uint32_t r = 0;
	int i;

	for (i = 0; i < bits; i++)
		r |= ((v >> i) & 1) << (bits - 1 - i);
	return r;
}

/* Eye openings of all lanes, from the lane's place in the chip; the caller holds the lock. */
static void c2_ahb_init(void)
{
	int stn, win, quad, lane, n;

	for (stn = 0; stn < CAPELLA2_STATIONS; stn++)
		for (win = 0; win < C2_AHB_WINDOWS; win++)
			for (quad = 0; quad < 4; quad++)
				for (lane = 0; lane < 4; lane++) {
					n = stn * 16 + quad * 4 + lane;
					c2_ahb[stn][win][quad][1 + lane][C2_OPEN_W] = (unsigned char) (12 + (n * 7) % 17);
					c2_ahb[stn][win][quad][1 + lane][C2_OPEN_H] = (unsigned char) (40 + (n * 13) % 60);
				}
	c2_ahb_ready = 1;
}

/* Station and window of a window register, or -1 */
static int c2_window(uint32_t offset, int *stn)
{
	uint32_t reg = offset & 0x3FFF;

	*stn = (int) (offset / 0x4000);
	if (*stn >= CAPELLA2_STATIONS)
		return -1;
	if (reg == 0xBFC)
		return 0;
	if (reg == 0xD90)
		return 1;
	return -1;
}

/* The test bus byte of CMU0 register reg (0xEF, 0xF0, 0xFF); the caller holds the lock. */
static uint32_t c2_test_bus(unsigned char (*q)[C2_AHB_REGS], int stn, int quad, uint32_t reg)
{
	uint32_t select = q[C2_CMU0][0x0B];
	int lane = (int) c2_reverse(q[C2_CMU0][0x100] & 7, 3) - 1;
	unsigned char *ln;
	uint32_t x, y, w, h, bus, p90, p180, p270, mix;

	if (lane < 0 || lane > 3)
		lane = 0;
	ln = q[1 + lane];
	w = ln[C2_OPEN_W];
	h = ln[C2_OPEN_H];
	x = c2_reverse(ln[0x2F] | ((uint32_t) (ln[0x30] & 3) << 8), 10) & 127;
	y = c2_reverse(q[C2_COMMLANE][0xD0], 8);

	if (select == 0xD8) {
		p90 = x >= 32; p180 = x >= 64; p270 = x >= 96;
		if ((ln[0x2E] & 0xC0) == 0x40)   /* right crossing */
			bus = (p90 << 7) | (p270 << 6);
		else
			bus = (p270 << 7) | (p90 << 6);
		bus |= (p180 ? 0x300 : 0) | (0x2 << 16);
	} else if (select == 0x80 || select == 0x00 || select == 0x40) {
		/* a diamond: w wide at the sample row, h high at the sample phase */
		int dx = (int) x - 64, dy = (int) y - 128;
		int inside = (dx < 0 ? -dx : dx) * (int) h + (dy < 0 ? -dy : dy) * (int) w < (int) (w * h);
		bus = inside ? 0 : 0x3F000;
	} else {
		mix = (c2_reverse(select, 8) & 0x1F) * 0x9E3779B1u
				^ ((uint32_t) (stn * 16 + quad * 4 + lane + 1) * 0x85EBCA77u) ^ (w << 9) ^ (h << 1);
		mix ^= mix >> 15;
		bus = mix & 0x3FFFF;
	}
	if (reg == 0xEF)
		return bus & 0xFF;
	if (reg == 0xF0)
		return (bus >> 8) & 0xFF;
	return (bus >> 16) & 0x3;
}

static int capella2_mmio_read(sim_device *d, uint32_t offset, uint32_t *value)
{
	uint32_t block, reg, sel, bank, r, stored, w, h;
	int port, stn, win, quad, lane;
	unsigned char (*q)[C2_AHB_REGS];

	if (offset >= CAPELLA2_FABRIC_BASE && offset < CAPELLA2_FABRIC_BASE + CAPELLA2_STATIONS * CAPELLA2_FABRIC_STEP) {
		block = offset & ~(uint32_t) (CAPELLA2_FABRIC_STEP - 1);
		reg = offset - block;
		if (reg >= 0x34 && reg < 0x44) {
			port = (int) ((block - CAPELLA2_FABRIC_BASE) / CAPELLA2_FABRIC_STEP) * 4 + (int) (reg - 0x34) / 4;
			pthread_mutex_lock(&lock);
			*value = 0;
			if ((d->mmio[(block + 0x20 + (reg - 0x34)) / 4] & 0x100) && capella2_port_type(port) == 1)
				*value = 0x10001000u | (((uint32_t) d->mmio[0xF0000 / 4] & 0xFF) << 20)
						| ((CAPELLA2_PEER_SWITCH >> 4) << 16) | ((CAPELLA2_PEER_SWITCH & 0xF) << 8)
						| CAPELLA2_PEER_PORT;
			pthread_mutex_unlock(&lock);
			return 1;
		}
		return 0;
	}
	win = c2_window(offset, &stn);
	if (win >= 0) {
		pthread_mutex_lock(&lock);
		if (!c2_ahb_ready)
			c2_ahb_init();
		sel = c2_ahb_sel[stn][win];
		quad = (int) ((sel >> 21) & 3);
		bank = (sel >> 17) & 0xF;
		r = (sel >> 8) & 0x1FF;
		q = c2_ahb[stn][win][quad];
		if (bank == C2_CMU0 && (r == 0xEF || r == 0xF0 || r == 0xFF))
			*value = (sel & ~0xFFu) | c2_test_bus(q, stn, quad, r);
		else
			*value = (sel & ~0xFFu) | (bank < C2_AHB_BANKS ? q[bank][r] : q[1][r]);
		pthread_mutex_unlock(&lock);
		return 1;
	}
	reg = offset & 0x3FFF;
	if (offset / 0x4000 < CAPELLA2_STATIONS && (reg == 0xBBC || reg == 0xD60)) {
		stn = (int) (offset / 0x4000);
		pthread_mutex_lock(&lock);
		if (!c2_ahb_ready)
			c2_ahb_init();
		stored = offset < CFG_BYTES ? d->cfg[offset / 4] : d->mmio[offset / 4];
		lane = (int) (stored >> 28);
		w = c2_ahb[stn][reg == 0xD60][lane / 4][1 + lane % 4][C2_OPEN_W];
		h = c2_ahb[stn][reg == 0xD60][lane / 4][1 + lane % 4][C2_OPEN_H];
		/* a narrower opening takes more pre and post emphasis off the main cursor */
		*value = (stored & 0xF0000000u) | ((4 + (32 - w) / 4) << 0) | ((40 - (32 - w) / 2 + h / 20) << 8)
				| ((6 + (100 - h) / 10) << 16);
		pthread_mutex_unlock(&lock);
		return 1;
	}
	return 0;
}

/* Registers with side effects on write; returns 1 when it handled the write. */
static int capella2_mmio_write(sim_device *d, uint32_t offset, uint32_t value)
{
	uint32_t bank, r, data;
	int stn, win, quad, lane;

	(void) d;
	win = c2_window(offset, &stn);
	if (win < 0)
		return 0;
	quad = (int) ((value >> 21) & 3);
	bank = (value >> 17) & 0xF;
	r = (value >> 8) & 0x1FF;
	data = value & 0xFF;
	pthread_mutex_lock(&lock);
	if (!c2_ahb_ready)
		c2_ahb_init();
	c2_ahb_sel[stn][win] = value & 0x7FFF00u;
	if (value & 0x800000u) {
		if (bank < C2_AHB_BANKS)
			c2_ahb[stn][win][quad][bank][r] = (unsigned char) data;
		else
			for (lane = 0; lane < 4; lane++)
				if (bank == 7 || (bank == 8 && lane < 2) || (bank == 9 && lane >= 2))
					c2_ahb[stn][win][quad][1 + lane][r] = (unsigned char) data;
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

/*
 * ---- Capella2 probe mode ----
 * The probe RAM of each station of a Capella2 chip (0x1009), at the station-relative offsets the
 * probe forms read (PecProbeOutputControl, BitwiseErrorMonitorThread): 0x3F0 RAM control, 0x3F4
 * probe A buffer, 0x3F8 probe B buffer, 0x3FC cycle counts, PROBE_RAM_DEPTH samples each. The
 * select registers the probe data (db/probe_Capella2DeviceFamily.db) names are plain registers.
 * RAM control: writing bit 1 (reset RAM) restarts the capture, which the internal trigger
 * completes at once, so bit 31 (RAM full) reads set; writing bit 1 or bit 2 (reset read pointer)
 * sets the read pointers of the station to sample 0; both bits read back 0. Each read of a
 * buffer returns the sample at its read pointer and advances it. A sample is computed from the
 * selects when it is read: an output (0x478, A bits 20:16, B 28:24) set to 1 (station) whose
 * module select (0x474, A 3:0, B 7:4) picks PHY A (0) or PHY B (1) shows that module's signal
 * (0x4E0/0x4E4 bits 3:0) on its port (0x4E8/0x4EC bits 2:0):
 *   signal 0  LTSSM state: the port's link trains from Detect to L0 over the first samples
 *             (bits 11:0 state, 15:12 Rx state, 17:16 SerDes power state), later ports later;
 *   signal 5  lane bit errors: bit l set for each lane l of the station marked in bits 15:0 of
 *             its PHY control register 0x258 (a lane in error errs in every sample).
 * Any other selection samples 0. The cycle count of sample i is i (bits 9:0).
 */
#define PROBE_CHIP_ID      0x1009
#define PROBE_STATIONS     6
#define PROBE_STATION_SIZE 0x4000
#define PROBE_RAM_CTL      0x3F0
#define PROBE_RAM_CNT      0x3FC
#define PROBE_RAM_DEPTH    1024
#define PROBE_RAM_RESET    0x2
#define PROBE_PTR_RESET    0x4
#define PROBE_RAM_FULL     0x80000000u

static uint16_t probe_ptr[MAX_DEVICES][PROBE_STATIONS][3];   /* read pointers: A, B, count */

/* Link training of a port after the RAM reset: first sample of each state, LTSSM | Rx | power */
static const uint32_t probe_training[][2] = {
	{ 0,  0x20000 },   /* DET_Quiet, P1 */
	{ 2,  0x20001 },   /* DET_Active, P1 */
	{ 4,  0x08103 },   /* POL_Active, RX_Poll_act, P0 */
	{ 8,  0x0C107 },   /* POL_Cfg, RX_Poll_Cfg */
	{ 12, 0x0E200 },   /* CFG_Idle, RX_Config */
	{ 16, 0x0F21C },   /* CFG_Complete_up, RX_Cfg_Cmpl */
	{ 20, 0x01301 },   /* L0_Active, RX_L0_ST */
};

static uint32_t probe_field(jint fd, jlong address, int shift, uint32_t mask)
{
	uint32_t v = 0;
	mmio_read(fd, address, &v);
	return (v >> shift) & mask;
}

/* Sample i of output out (0 = A, 1 = B) of the station at base, from the current selects. */
static uint32_t probe_sample(jint fd, jlong base, int out, int i)
{
	uint32_t module, signal, port, state = 0;
	size_t k;

	if (probe_field(fd, base + 0x478, 16 + 8 * out, 0x1F) != 1)
		return 0;
	module = probe_field(fd, base + 0x474, 4 * out, 0xF);
	if (module > 1)
		return 0;
	signal = probe_field(fd, base + 0x4E0 + 4 * module, 0, 0xF);
	port = probe_field(fd, base + 0x4E8 + 4 * module, 0, 0x7);
	switch (signal) {
	case 0:
		for (k = 0; k < sizeof(probe_training) / sizeof(probe_training[0]); k++)
			if ((uint32_t) i >= probe_training[k][0] + 2 * port)
				state = probe_training[k][1];
		return state;
	case 5:
		return probe_field(fd, base + 0x258, 0, 0xFFFF);
	default:
		return 0;
	}
}

/* Reads of the probe RAM buffers; returns 0 for every other register. */
static int probe_ram_read(jint fd, const sim_device *d, jlong offset, uint32_t *value)
{
	jlong stn = offset / PROBE_STATION_SIZE, reg = offset % PROBE_STATION_SIZE;
	int which, i;

	if (d->deviceId != PROBE_CHIP_ID || stn >= PROBE_STATIONS || reg <= PROBE_RAM_CTL || reg > PROBE_RAM_CNT)
		return 0;
	which = (int) (reg - PROBE_RAM_CTL) / 4 - 1;
	pthread_mutex_lock(&lock);
	i = probe_ptr[fd][stn][which];
	probe_ptr[fd][stn][which] = (uint16_t) ((i + 1) % PROBE_RAM_DEPTH);
	pthread_mutex_unlock(&lock);
	*value = (which == 2) ? (uint32_t) (i & 0x3FF) : probe_sample(fd, stn * PROBE_STATION_SIZE, which, i);
	return 1;
}

/* Writes of the RAM control register: the value to store (other registers: value unchanged). */
static uint32_t probe_ctl_write(jint fd, const sim_device *d, jlong offset, uint32_t value)
{
	jlong stn = offset / PROBE_STATION_SIZE;

	if (d->deviceId != PROBE_CHIP_ID || stn >= PROBE_STATIONS || offset % PROBE_STATION_SIZE != PROBE_RAM_CTL)
		return value;
	if (value & (PROBE_RAM_RESET | PROBE_PTR_RESET)) {
		pthread_mutex_lock(&lock);
		memset(probe_ptr[fd][stn], 0, sizeof(probe_ptr[fd][stn]));
		pthread_mutex_unlock(&lock);
	}
	if (value & PROBE_RAM_RESET)
		value |= PROBE_RAM_FULL;
	return value & ~(uint32_t) (PROBE_RAM_RESET | PROBE_PTR_RESET);
}

/* ======================================================================================== */
/* ---- Atlas (chip 0xC010): functions A, B, B' and C ---- */
/* ======================================================================================== */

#define ATLAS_CHIP_ID        0xC010
#define ATLAS_VENDOR_ID      0x1000
#define ATLAS_PCIE_CAP       0x68       /* PCI Express capability of every function */
#define ATLAS_MARGIN_CAP     0x100      /* lane margining extended capability (B' and C) */
#define ATLAS_AXI_ENTRIES    1024       /* AXI registers ever written, plus the named ones */

/* PdeNtPortType ordinals */
#define NT_PORT_UPSTREAM     3
#define NT_PORT_DOWNSTREAM   4
#define NT_PORT_LEGACY_EP    6
#define NT_PORT_MPT          11

/* A: upstream port, type 1, PM 0x40 -> MSI 0x48 -> PCIe 0x68 (upstream, Gen4 x16), AER at 0x100 */
static const reg_init cfg_atlas_a[] = {
	{ 0x00, 0xC0101000 },
	{ 0x04, 0x00100007 },
	{ 0x08, 0x060400AA },   /* class 060400, revision 0xAA */
	{ 0x0C, 0x00010000 },   /* header type 1 */
	{ 0x10, 0xF0000000 },   /* BAR0: the memory-mapped window, 1 MB */
	{ 0x18, 0x00232120 },   /* primary 0x20, secondary 0x21, subordinate 0x23 */
	{ 0x1C, 0x000000F0 },
	{ 0x20, 0x0000FFF0 },
	{ 0x24, 0x0000FFF0 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000001FF },
	{ 0x40, 0x00034801 },   /* power management, next 0x48 */
	{ 0x48, 0x00806805 },   /* MSI (64-bit), next 0x68 */
	{ 0x68, 0x00520010 },   /* PCI Express v2, upstream port, next 0 */
	{ 0x6C, 0x00008002 },   /* device capabilities: max payload 512 */
	{ 0x70, 0x00002000 },   /* device control / device status */
	{ 0x74, 0x00100104 },   /* link capabilities: 16 GT/s, x16, DLL active reporting */
	{ 0x78, 0x21040000 },   /* link status: 16 GT/s, x16, DLL active */
	{ 0x98, 0x00000004 },   /* link control 2: target speed 16 GT/s */
	{ 0x100, 0x00010001 },  /* AER v1, next 0 */
};

/* B: MPT endpoint (SAS controller class), type 0, PCIe endpoint */
static const reg_init cfg_atlas_b[] = {
	{ 0x00, 0x00B21000 },
	{ 0x04, 0x00100006 },
	{ 0x08, 0x010700AA },   /* class 010700 (SAS), revision 0xAA */
	{ 0x0C, 0x00000000 },
	{ 0x10, 0xF1000000 },   /* BAR0: the memory-mapped window, 64 KB */
	{ 0x2C, 0x00B21000 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000001FF },
	{ 0x40, 0x00034801 },
	{ 0x48, 0x00806805 },
	{ 0x68, 0x00020010 },   /* PCI Express v2, endpoint */
	{ 0x6C, 0x00008002 },
	{ 0x70, 0x00002000 },
	{ 0x74, 0x00000104 },
	{ 0x78, 0x01040000 },
	{ 0x100, 0x00010001 },
};

/* B': downstream port, type 1, Gen4 x4 link up, lane margining at 0x100 */
static const reg_init cfg_atlas_dn[] = {
	{ 0x00, 0xC0101000 },
	{ 0x04, 0x00100007 },
	{ 0x08, 0x060400AA },
	{ 0x0C, 0x00010000 },
	{ 0x18, 0x00222221 },   /* primary 0x21, secondary 0x22, subordinate 0x22 */
	{ 0x1C, 0x000000F0 },
	{ 0x20, 0x0000FFF0 },
	{ 0x24, 0x0000FFF0 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000001FF },
	{ 0x40, 0x00034801 },
	{ 0x48, 0x00806805 },
	{ 0x68, 0x00620010 },   /* PCI Express v2, downstream port */
	{ 0x6C, 0x00008002 },
	{ 0x70, 0x00002000 },
	{ 0x74, 0x00100044 },   /* link capabilities: 16 GT/s, x4, DLL active reporting */
	{ 0x78, 0x20440000 },   /* link status: 16 GT/s, x4, DLL active */
	{ 0x98, 0x00000004 },
	{ 0x100, 0x00010027 },  /* lane margining at the receiver v1, next 0 */
	{ 0x104, 0x00030000 },  /* margining port status: ready, software ready */
};

/* C: endpoint on the secondary bus of B', the other end of its Gen4 x4 link */
static const reg_init cfg_atlas_ep[] = {
	{ 0x00, 0xC0101000 },
	{ 0x04, 0x00100006 },
	{ 0x08, 0x058000AA },   /* class 058000 (memory controller, other) */
	{ 0x0C, 0x00000000 },
	{ 0x10, 0xF2000000 },
	{ 0x2C, 0xC0101000 },
	{ 0x34, 0x00000040 },
	{ 0x3C, 0x000001FF },
	{ 0x40, 0x00034801 },
	{ 0x48, 0x00806805 },
	{ 0x68, 0x00020010 },   /* PCI Express v2, endpoint */
	{ 0x6C, 0x00008002 },
	{ 0x70, 0x00002000 },
	{ 0x74, 0x00000044 },   /* link capabilities: 16 GT/s, x4 */
	{ 0x78, 0x00440000 },   /* link status: 16 GT/s, x4 */
	{ 0x98, 0x00000004 },
	{ 0x100, 0x00010027 },
	{ 0x104, 0x00030000 },
};

/*
 * State of the memory-mapped window of one function (A or B): the host diagnostic unlock
 * sequence written to 0x04 (0x04, 0x0B, 0x02, 0x07, 0x0D), the host configuration register at
 * 0x08 (after the sequence, setting its bit 4 turns host diagnostic access on, read back as bit
 * 7), and the AXI address latched at 0x14. Reads of 0x10 return, and writes store, the AXI
 * register at that address once access is on; a write to 0x18 (command) starts the access.
 */
typedef struct {
	int hasWindow;
	int unlockStep;                  /* how much of the unlock sequence has been written */
	uint32_t hostCfg;
	uint32_t axiAddr, axiCmd;
	uint32_t edgeBase;               /* margining: timing edge of lane 0 (B' and C) */
} atlas_function;

static atlas_function atlas_fn[MAX_DEVICES];

static const uint32_t atlas_unlock[] = { 0x04, 0x0B, 0x02, 0x07, 0x0D };

/* The AXI space of the chip: the registers written so far, every other one reads 0. */
static struct {
	uint32_t addr, value;
} atlas_axi[ATLAS_AXI_ENTRIES];
static int atlas_axi_count;

/* AXI registers the editor reads for the chip's mode and size (both hold 0 at start) */
#define ATLAS_AXI_MODE        0xFFF000B0u   /* 0 = base mode (not smart switch mode) */
#define ATLAS_AXI_LANE_ENABLE 0xFFF00170u   /* bits 2:0 = 0: 96 lanes, 6 stations of 16 */

static uint32_t *atlas_axi_reg(uint32_t addr, int create)
{
	int i;
	for (i = 0; i < atlas_axi_count; i++)
		if (atlas_axi[i].addr == addr)
			return &atlas_axi[i].value;
	if (!create || atlas_axi_count == ATLAS_AXI_ENTRIES)
		return NULL;
	atlas_axi[atlas_axi_count].addr = addr;
	atlas_axi[atlas_axi_count].value = 0;
	return &atlas_axi[atlas_axi_count++].value;
}

static uint32_t atlas_axi_read(uint32_t addr)
{
	uint32_t *reg = atlas_axi_reg(addr, 0);
	return reg != NULL ? *reg : 0;
}

/*
 * SerDes registers of a lane: 0x7s000000 | station << 20 | lane << 14 | offset (offset below
 * 0x4000). When the eye scope control register 0xE00 of a lane is written with hw_req (bit 2)
 * set, the lane measures its eye: 0xEBC reports grant, done and ready (bits 2, 3, 4), 0xE88 the
 * left (bits 5:0) and right (bits 13:8) edges and 0xE8C the upper (bits 6:0) and lower (bits
 * 14:8) edges. The eye of lane n (station * 16 + lane) narrows by one step per lane of a group of
 * four: left 40 + n % 4 (75 % for lane 0), right 24 - n % 4 (75 %), upper 20 - n % 4 (70.4 mV),
 * lower 84 - n % 4 (70.4 mV). Clearing hw_req clears 0xEBC.
 */
static void atlas_axi_write(uint32_t addr, uint32_t value)
{
	uint32_t *reg = atlas_axi_reg(addr, 1);
	uint32_t lane, base;

	if (reg != NULL)
		*reg = value;
	if ((addr & 0xF0000000u) != 0x70000000u || (addr & 0x3FFF) != 0xE00)
		return;
	base = addr & ~0x3FFFu;
	lane = ((addr >> 20) & 0xF) * 16 + ((addr >> 14) & 0x3F);
	if ((reg = atlas_axi_reg(base | 0xEBC, 1)) != NULL)
		*reg = (value & 0x4) ? 0x1C : 0;
	if (!(value & 0x4))
		return;
	if ((reg = atlas_axi_reg(base | 0xE88, 1)) != NULL)
		*reg = (40 + lane % 4) | ((24 - lane % 4) << 8);
	if ((reg = atlas_axi_reg(base | 0xE8C, 1)) != NULL)
		*reg = (20 - lane % 4) | ((84 - lane % 4) << 8);
}

/* Window registers at 0x00-0x1F of A and B; returns 1 when the offset is one of them. */
static int atlas_mmio_read(sim_device *d, uint32_t offset, uint32_t *value)
{
	atlas_function *f = &atlas_fn[d - devices];

	if (!f->hasWindow || offset >= 0x20)
		return 0;
	pthread_mutex_lock(&lock);
	switch (offset & ~3u) {
	case 0x08:
		*value = f->hostCfg | (f->unlockStep == 5 && (f->hostCfg & 0x10) ? 0x80 : 0);
		break;
	case 0x10:
		*value = f->unlockStep == 5 && (f->hostCfg & 0x10) ? atlas_axi_read(f->axiAddr) : 0xFFFFFFFF;
		break;
	case 0x14:
		*value = f->axiAddr;
		break;
	case 0x18:
		*value = f->axiCmd;
		break;
	default:
		*value = 0;
		break;
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

static int atlas_mmio_write(sim_device *d, uint32_t offset, uint32_t value)
{
	atlas_function *f = &atlas_fn[d - devices];

	if (!f->hasWindow || offset >= 0x20)
		return 0;
	pthread_mutex_lock(&lock);
	switch (offset & ~3u) {
	case 0x04:
		/* a value out of sequence starts it again (or begins it, when it is the first one) */
		if (f->unlockStep < 5 && value == atlas_unlock[f->unlockStep])
			f->unlockStep++;
		else if (f->unlockStep < 5)
			f->unlockStep = value == atlas_unlock[0] ? 1 : 0;
		break;
	case 0x08:
		f->hostCfg = value & ~0x80u;
		break;
	case 0x10:
		if (f->unlockStep == 5 && (f->hostCfg & 0x10))
			atlas_axi_write(f->axiAddr, value);
		break;
	case 0x14:
		f->axiAddr = value;
		break;
	case 0x18:
		f->axiCmd = value;
		break;
	default:
		break;
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

/*
 * Lane margining at the receiver (B' and C), called by cfg_write with the lock held: the dword at cap + 8 + 4 * lane holds the lane's
 * control (bits 15:0: receiver 2:0, type 5:3, usage model 6, payload 15:8) and its status (bits
 * 31:16, same layout). A write sets the control and the status answers it; the status half of
 * the written value is ignored. NO_COMMAND and SETUP echo the payload; REPORT gives the
 * capabilities (voltage margining with independent up/down and left/right), 32 voltage and 16
 * timing steps, a maximum offset of 32 for both, the sample rates and count and the lane count.
 * A step of the timing (steps in payload bits 5:0) or voltage (bits 6:0) margin answers "margin
 * in progress" (payload bits 7:6 = 2) with an error count (bits 5:0) of 0 up to the lane's edge,
 * and 16 more errors per step beyond it (at most 63). The timing edge of lane n is edgeBase + n,
 * the voltage edge 10 + 2 * n; a left (bit 6) or down (bit 7) step meets its edge one step
 * sooner. Returns 1 when the offset is such a lane register.
 */
static int atlas_cfg_write(sim_device *d, uint32_t offset, uint32_t value)
{
	atlas_function *f = &atlas_fn[d - devices];
	uint32_t control = value & 0xFFFF, type = (control >> 3) & 7, payload = control >> 8;
	uint32_t width = (d->cfg[(ATLAS_PCIE_CAP + 0x0C) / 4] >> 4) & 0x3F;
	uint32_t lane, steps, edge, answer;

	if (f->edgeBase == 0 || offset < ATLAS_MARGIN_CAP + 8 || offset >= ATLAS_MARGIN_CAP + 8 + 4 * width)
		return 0;
	lane = (offset - ATLAS_MARGIN_CAP - 8) / 4;
	switch (type) {
	case 1:   /* REPORT */
		switch (payload) {
		case 0x88: answer = 0x07; break;
		case 0x89: answer = 32; break;
		case 0x8A: answer = 16; break;
		case 0x8B:
		case 0x8C: answer = 32; break;
		case 0x8D:
		case 0x8E: answer = 0x3F; break;
		case 0x8F: answer = 0x7F; break;
		case 0x90: answer = width - 1; break;
		default:   answer = payload; break;
		}
		break;
	case 3:   /* STEP_MARGIN_TIMING */
	case 4:   /* STEP_MARGIN_VOLTAGE */
		steps = payload & (type == 3 ? 0x3F : 0x7F);
		edge = (type == 3 ? f->edgeBase + lane : 10 + 2 * lane) - ((payload & (type == 3 ? 0x40 : 0x80)) ? 1 : 0);
		answer = 0x80 | (steps <= edge ? 0 : ((steps - edge) * 16 > 63 ? 63 : (steps - edge) * 16));
		break;
	default:  /* NO_COMMAND, SETUP and the rest echo */
		answer = payload;
		break;
	}
	d->cfg[offset / 4] = ((((answer & 0xFF) << 8) | (control & 0xFF)) << 16) | control;
	return 1;
}

/* Sets up the four functions from devices[first] on; returns the new device count. */
static int atlas_init(int first)
{
	static const struct {
		const reg_init *cfg;
		size_t n;
		int bus, slot, deviceId, headerType, ntPortType, window, edgeBase;
		uint32_t barSize;
	} fns[] = {
		{ cfg_atlas_a, sizeof(cfg_atlas_a) / sizeof(cfg_atlas_a[0]), 0x20, 0, ATLAS_CHIP_ID, 1,
				NT_PORT_UPSTREAM, 1, 0, 0x100000 },
		{ cfg_atlas_b, sizeof(cfg_atlas_b) / sizeof(cfg_atlas_b[0]), 0x23, 0, 0x00B2, 0,
				NT_PORT_MPT, 1, 0, 0x10000 },
		{ cfg_atlas_dn, sizeof(cfg_atlas_dn) / sizeof(cfg_atlas_dn[0]), 0x21, 1, ATLAS_CHIP_ID, 1,
				NT_PORT_DOWNSTREAM, 0, 2, 0 },
		{ cfg_atlas_ep, sizeof(cfg_atlas_ep) / sizeof(cfg_atlas_ep[0]), 0x22, 0, ATLAS_CHIP_ID, 0,
				NT_PORT_LEGACY_EP, 0, 1, 0x10000 },
	};
	size_t i;

	for (i = 0; i < sizeof(fns) / sizeof(fns[0]); i++) {
		sim_device *d = &devices[first + i];
		d->bus = fns[i].bus; d->slot = fns[i].slot; d->function = 0;
		d->vendorId = ATLAS_VENDOR_ID; d->deviceId = fns[i].deviceId;
		d->subVendorId = ATLAS_VENDOR_ID; d->subDeviceId = fns[i].deviceId;
		d->revision = 0xAA; d->chipRevision = 0xAA; d->chipId = ATLAS_CHIP_ID;
		d->pciDeviceType = PLX_PEX_DEVICE; d->pdePciDeviceType = PCI_SWITCH_DEVICE;
		d->headerType = fns[i].headerType;
		d->pcieCapOffset = ATLAS_PCIE_CAP; d->hasEeprom = 0;
		d->ntPortType = fns[i].ntPortType;
		d->barSize[0] = fns[i].barSize;
		d->mmioBytes = fns[i].barSize > MMIO_BYTES ? fns[i].barSize : 0;
		load_cfg(d, fns[i].cfg, fns[i].n);
		atlas_fn[first + i].hasWindow = fns[i].window;
		atlas_fn[first + i].edgeBase = fns[i].edgeBase;
	}
	atlas_load_sbr(&devices[first]);   /* A's flash holds the SBR image */
	atlas_axi_count = 0;
	atlas_axi_reg(ATLAS_AXI_MODE, 1);
	atlas_axi_reg(ATLAS_AXI_LANE_ENABLE, 1);
	return first + (int) i;
}
