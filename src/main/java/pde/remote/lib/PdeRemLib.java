/*
 * Declares the operations a client calls over Java RMI to reach devices served by a remote
 * process, plus calls that manage the server connection itself. Three scan methods take I2C, MDIO
 * or SDB property objects, and 33 of the 48 methods take an int slaveIndex to pick one device.
 * Every method declares RemoteException, as RMI requires, so any call can fail on the network as
 * well as in the device layer.
 */
package pde.remote.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeUnsupportedException;

/**
 * Extending Remote lets an RMI stub implement this interface, so client code calls these methods
 * as if they were local.
 */
public interface PdeRemLib extends Remote {
	/**
	 * Interface fields are implicitly public static final, so clients read this value with no
	 * remote call.
	 */
	public static final int MaxSubordianteKeys = 80;
	/**
	 * Also a compile-time constant shared by client and server without a round trip.
	 */
	public static final int MAX_PORTS = 36;
	// I2C Mode Methods
	public void scanI2cSlaveDevice(PDECAM_I2C_MODE_PROPS deviceProps) throws RemoteException;
	// MDIO Mode Methods
	public void scanMdioSlaveDevice(PDECAM_MDIO_MODE_PROPS deviceProps) throws RemoteException;
	// SDB Mode Methods
	public void scanSdbSlaveDevice(PDECAM_SDB_MODE_PROPS sdbProps) throws RemoteException;
	// Misc Methods
	public int getNumberOfDevices() throws RemoteException;
	/**
	 * Declares PdeAPIErrorReturnedException beside RemoteException, so a caller can tell a failure
	 * reported by the device API from a lost connection.
	 */
	public PLX_DEVICE_KEY getDeviceInfo(int slaveIndex) throws PdeAPIErrorReturnedException, RemoteException;
	// PCI{e} Mode Read/Write Methods
	public long configRead(int slaveIndex, long configOffset) throws PdeAPIErrorReturnedException, RemoteException;
	public void configWrite(int slaveIndex, long configOffset, long data) throws PdeAPIErrorReturnedException, RemoteException;
	public long portConfigRead(int slaveIndex, long portConfigOffset) throws PdeAPIErrorReturnedException, RemoteException;
	public void portConfigWrite(int slaveIndex, long portConfigOffset, long data) throws PdeAPIErrorReturnedException, RemoteException;
	public long memRead(int slaveIndex, long address) throws PdeAPIErrorReturnedException, RemoteException;
	/**
	 * Returns the whole block in one array, so reading a block costs one remote round trip instead
	 * of dwordCount separate memRead calls.
	 */
	public long[] memBlockRead(int slaveIndex, long address, int dwordCount) throws PdeAPIErrorReturnedException, RemoteException;
	public void memWrite(int slaveIndex, long address, long data) throws PdeAPIErrorReturnedException, RemoteException;
	public void ioRead(int slaveIndex, long address, long width) throws RemoteException;
	public void ioWrite(int slaveIndex, long address, long data) throws RemoteException;
	// PCI{e} EEPROM Methods
	public PdeRemDefines.PDE_EEPROM_STATUS eepromPresent(int slaveIndex) throws RemoteException;
	public boolean probeEepromPresence(int slaveIndex) throws RemoteException;
	public long eepromRead(int slaveIndex, long offset) throws PdeAPIErrorReturnedException, RemoteException;
	public void eepromWrite(int slaveIndex, long offset, long data) throws PdeAPIErrorReturnedException, RemoteException;
	public long eepromCrcUpdate(int slaveIndex, boolean writeUpdateToEeprom) throws RemoteException;
	public long getEepromCrc(int slaveIndex) throws RemoteException;
	/**
	 * Like memBlockRead, batches the dword reads into one remote call.
	 */
	public long[] eepromBlockRead(int slaveIndex, long offset, int dwordCount) throws PdeAPIErrorReturnedException, RemoteException;
	// SPI Flash Methods
	public byte flashReadOffset(int slaveIndex, int pexChip, long dwordOffset) throws PdeAPIErrorReturnedException, RemoteException;
	public void flashWriteOffset(int slaveIndex, int pexChip, long dwordOffset, byte flashData, boolean waitForWriteComplete) throws PdeAPIErrorReturnedException, RemoteException;
	/**
	 * Takes a pexChip as well as slaveIndex, as do the other flash methods here.
	 */
	public byte[] flashReadBlock(int slaveIndex, int pexChip, long startAddress, int byteCount) throws PdeAPIErrorReturnedException, RemoteException;
	public void flashWriteBlock(int slaveIndex, int pexChip, long startAddress, byte[] byteBuffer, boolean waitUntilDone) throws PdeAPIErrorReturnedException, RemoteException;
	public void flashErase(int slaveIndex, int pexChip, long startOffset, int numBytes, boolean waitUntilDone) throws PdeAPIErrorReturnedException, RemoteException;
	public PEX_SPI_OBJ getFlashProperties(int slaveIndex, int pexChip) throws PdeAPIErrorReturnedException, RemoteException;
	/**
	 * Takes the same PEX_SPI_OBJ type that getFlashProperties returns, so a caller gets one from
	 * that call first.
	 */
	public boolean isFlashOperationInProgress(int slaveIndex, PEX_SPI_OBJ pexSpiObj) throws PdeAPIErrorReturnedException, RemoteException;
	// PCI{e} Port Methods
	public PLX_PORT_INFO getPortInfo(int slaveIndex, boolean rescanPorts) throws PdeAPIErrorReturnedException, RemoteException;
	public PLX_BAR_PROPERTIES getBarProperties(int slaveIndex, int barRegister) throws PdeAPIErrorReturnedException, RemoteException;
	/**
	 * Returns the address as a long, the type pciBarUnMap takes back for the same slaveIndex.
	 */
	public long pciBarMap(int slaveIndex, int barRegister) throws RemoteException;
	public void pciBarUnMap(int slaveIndex, long virtualAddress) throws PdeAPIErrorReturnedException, RemoteException;
	public int fetchRID(int slaveIndex, boolean rescan) throws RemoteException;
	public PLX_DEVICE_KEY setDeviceType(int slaveIndex, PLX_DEVICE_KEY deviceKey) throws PdeAPIErrorReturnedException, RemoteException;
	/**
	 * Addresses the device by a short slaveAddress, not a slaveIndex, and is the only method that
	 * also declares PdeUnsupportedException.
	 */
	public PDE_I2C_VERSION getI2cVersion(short slaveAddress) throws PdeAPIErrorReturnedException, RemoteException, PdeUnsupportedException;	
	public PLX_DEVICE_KEY[] getSubordianteDeviceKeys(int slaveIndex) throws PdeAPIErrorReturnedException, RemoteException;
	public int[] getPorts(int slaveIndex) throws PdeAPIErrorReturnedException, RemoteException;
	public int getNumStations(int slaveIndex) throws PdeAPIErrorReturnedException, RemoteException;
	// PDE API Methods
	public InetAddress getHostIpAddress() throws RemoteException, UnknownHostException;
	public String getChannelName() throws RemoteException;
	public void setChannelName(String channelName) throws RemoteException;
	public boolean isAlive() throws RemoteException;
	public void keepAlive() throws RemoteException;
	/**
	 * Overload of keepAlive that also passes a channel name string.
	 */
	public void keepAlive(String remoteChannelName) throws RemoteException;
	public int getClientCount() throws RemoteException;
	public void shutdown() throws RemoteException;
	/**
	 * Overload of shutdown that also passes a channel name string.
	 */
	public void shutdown(String remoteChannelName) throws RemoteException;
	/**
	 * The unit is seconds, as the name says, passed as a long.
	 */
	public void setServerTimeoutInSeconds(long timeoutInSeconds) throws RemoteException;
}
