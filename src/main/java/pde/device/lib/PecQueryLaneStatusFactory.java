/*
 * Builds the lane-status object that matches a remote switch device and fills in its per-station
 * port-width map from hardware registers. The static getFactory looks up a remote proxy for the
 * device through the manager singleton and switches on the device type to pick a subclass. It then
 * reads one or more port-configuration registers through memory-mapped access and cuts each value
 * into per-station bit fields. Each field becomes the ordinal of a port-config enum constant,
 * which goes to that subclass's width-map builder. A failed read becomes the -1 sentinel, and the
 * stations that depend on it are left out of the map, while the object is still returned. The
 * returned object supplies the abstract getLaneStatusFields, and the protected static register
 * addresses are shared with subclasses.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.Constants;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * This class constructs the correct type of lane status classes.
 *
 */
public abstract class PecQueryLaneStatusFactory {

  /**
   * @param deviceKey Device Key.
   * @return A list of lane status fields (1 per port.)
   * @throws DeviceProxyException If the device proxy call fails.
   * @throws RemoteException
   * @throws PdeUnknownDeviceException
   * @throws PdeUnsupportedException
   * @throws PdeRegisterAccessException
   */
  public abstract ArrayList<PdeLaneStatusObj> getLaneStatusFields(
      PdeDeviceKey deviceKey) throws PdeRegisterAccessException,
      DeviceProxyException, PdeUnsupportedException,
      PdeUnknownDeviceException, RemoteException;

  /**
   * Station enumeration.
   */
  public static enum STATIONS {
    /** Station 0. */
    STATION0,
    /** Station 1. */
    STATION1,
    /** Station 2. */
    STATION2,
    /** Station 3. */
    STATION3,
    /** Station 4. */
    STATION4,
    /** Station 5. */
    STATION5;
  }

  /**
   * Factory method used to create the correct type of lane status.
   *
   * @param deviceKey - Key identifying remote device
   * @return - The correct type of lane status class.
   * @throws PdeUnsupportedException when device type is unsupported
   * @throws DeviceProxyException
   * @throws PdeUnknownPortConfigException when port configuration is unknown
   * @throws PdeUnknownDeviceException
   * @throws RemoteException
   */
  public static PecQueryLaneStatusFactory getFactory(
      PdeDeviceKey deviceKey) throws PdeUnsupportedException,
      DeviceProxyException, PdeUnknownPortConfigException,
      PdeUnknownDeviceException, RemoteException {

    // Every case below either assigns this or throws, so a normal return never yields null.
    PecQueryLaneStatusFactory factory = null;
    // Starts at 0 and is replaced only inside the Pex8632 checks in the Deneb cases, so other
    // Deneb paths pass 0 to constructPortWidthMap. Bit 13 of the mode register gives 0 or 1, and a
    // failed read gives -1.
    int portMode = 0; /* Port Mode. */
    // Sentinel for a failed register read. Every decode step compares against it before using
    // value as an enum ordinal, so no ordinal is built from a read that threw.
    final int INVALID_VALUE = -1;
    // One variable is shared by every read in the chosen case, and each read overwrites it. That
    // is why cases with several stations reset it in every catch block, so a failure is not hidden
    // by an earlier success.
    long value = INVALID_VALUE;
    // The proxy is fetched before the switch, so even the cases that read no register and the
    // default case do this lookup. Every register read below goes through this one proxy.
    PdeDeviceManager devMgr = PdeMgrFactory.getInstance()
        .getDeviceManager();
    PdeDeviceProxy deviceProxy = devMgr
        .getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);

    // An empty block such as "case X:{}" has no break, so control falls into the next label's
    // block. Several device types therefore share one decode path.
    switch (deviceKey.getPdeDevType())
    {
      case Pex8516:
      {
          // Pex8516 decodes a single station from the station-0 register.
          PdeVegaLaneStatusFactory caseFactory = new PdeVegaLaneStatusFactory();

          /* Get the correct port config for vega device. */
          try{
              // A register failure is caught and turned into the sentinel. Other declared
              // exceptions, such as DeviceProxyException or RemoteException, propagate to the
              // caller.
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
             // The whole register value is used as the enum ordinal. It must be below the number
             // of PecGenericPortConfig constants, or the array index throws.
             if(value != INVALID_VALUE)
              {
                 caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                         STATIONS.STATION0,
                         PdePortConfig.PecGenericPortConfig.values()[(int) value]);
             }
          }
          factory = caseFactory;
          break;
      }
      // Pex8524 falls through into the Pex8532 block and is decoded the same way.
      case Pex8524:{}
      case Pex8532:
      {
          // Two stations are decoded, each from its own register: 0x224 for station 0 and 0x8224
          // for station 1.
          PdeVegaLaneStatusFactory caseFactory = new PdeVegaLaneStatusFactory();

          /* Read port config register.*/
          try{
              // This catch block is empty, but value still holds its initial -1 at this point, so
              // a failure here skips station 0 just like the reset in the other cases.
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex){}

          {
              if(value != INVALID_VALUE )
              {
                   caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                           STATIONS.STATION0,
                           PdePortConfig.PecGenericPortConfig.values()[(int) value]);
              }
          }

          // The station 1 read is independent of station 0. If this read fails, the station 0
          // entry already added stays in the map.
          try{
            value = deviceProxy.readMmapRegisterDirect(STATION1_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(
                          deviceKey.getPdeDevType(),
                          STATIONS.STATION1,
                          PdePortConfig.PecGenericPortConfig.values()[(int) value]);
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8518 and Pex8517 fall through into the Pex8508 block, which uses the VegaLite subclass
      // and only the station-0 register.
      case Pex8518:{}
      case Pex8517:{}
      case Pex8508:
      {
          PdeVegaLiteLaneStatusFactory caseFactory = new PdeVegaLiteLaneStatusFactory();
          try{
             value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecGenericPortConfig.values()[(int) value]);
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8512:
      {
          // Pex8512 has its own subclass but the same single-register, station-0 decode as the
          // Vega cases.
          Pde8512LaneStatusClass caseFactory = new Pde8512LaneStatusClass();

          try{
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecGenericPortConfig.values()[(int) value]);
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8111 and Pex8112 fall through to a block that reads no register, so the returned object
      // gets no width map from this method.
      case Pex8111:{}
      case Pex8112:{}
      {
          factory = new Pde8111LaneStatusFactory();
          break;
      }

      // Like the 8111 path, Pex8114 gets its subclass without any register read or width-map
      // construction.
      case Pex8114:
      {
          factory = new Pde8114LaneStatusFactory();
          break;
      }

      // Pex8547 falls into Pex8548. These devices use the Altair subclass and decode three
      // stations from three separate registers with PecAltairPortConfig ordinals.
      case Pex8547:{}
      case Pex8548:
      {
          PdeAltairLaneStatusFactory caseFactory = new PdeAltairLaneStatusFactory();

          // Each of the three reads has its own catch that resets value, so one failed station
          // does not stop the next read.
          try{
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }

          {
              if(value != INVALID_VALUE)
              {
                   caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                           STATIONS.STATION0,
                           PdePortConfig.PecAltairPortConfig.values()[(int) value]);
              }
          }

          // The station-1 register sits at 0x8224 and the station-2 register at 0xC224. Each full
          // register value is again used whole as an ordinal.
          try{
              value = deviceProxy.readMmapRegisterDirect(STATION1_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION1,
                          PdePortConfig.PecAltairPortConfig.values()[(int) value]);
              }
          }

          try{
              value = deviceProxy.readMmapRegisterDirect(STATION2_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION2,
                          PdePortConfig.PecAltairPortConfig.values()[(int) value]);
              }
          }
          factory = caseFactory;
          break;
      }
      // Pex8525 falls into Pex8533. This is the two-station Altair variant: it reads stations 0
      // and 1 but not the station-2 register.
      case Pex8525:{}
      case Pex8533:
      {
          PdeAltairLaneStatusFactory caseFactory = new PdeAltairLaneStatusFactory();

          try{
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecAltairPortConfig.values()[(int) value]);
              }
          }

          try{
              value = deviceProxy.readMmapRegisterDirect(STATION1_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION1,
                          PdePortConfig.PecAltairPortConfig.values()[(int)value]);
              }
          }

          factory = caseFactory;
          break;
      }

      // Pex8505 and Pex8509 use the AltairXL subclass, and one station-0 value is decoded with
      // PecAltairXLPortConfig.
      case Pex8505:{}
      case Pex8509:
      {
          PdeAltairXLLaneStatusFactory caseFactory = new PdeAltairXLLaneStatusFactory();

          try{
              value = deviceProxy.readMmapRegisterDirect(STATION0_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecAltairXLPortConfig.values()[(int)value]);
              }
          }

          factory = caseFactory;
          break;
      }

      case Pex8632:
      {
          // Deneb devices pack the configuration of several stations into one register, 2 bits per
          // station, and a separate mode register supplies an extra port-mode argument.
          PdeDenebLaneStatusFactory caseFactory = new PdeDenebLaneStatusFactory();

          /* Start port config. */
          try{
              // The station fields are read once here and then sliced. A failed read skips all
              // stations together, not one at a time.
              value = deviceProxy.readMmapRegisterDirect(DENEB_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }

          // Only inside this check is the mode register read, and its result also decides below
          // whether station 2 is decoded.
          if(deviceKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.Pex8632)
          {
              try{
                  portMode = (int) deviceProxy.readMmapRegisterDirect(DENEB_PORT_MODE_REGISTER_ADDR);
                  // Only bit 13 is kept, giving 0 or 1. Example: a register value of 0x00002004
                  // masked with 0x2000 gives 0x2000, and shifting right by 13 gives 1.
                  portMode = (portMode & 0x2000) >> 13;
              }
              catch(PdeRegisterAccessException ex)
              {
                  // A failed mode read leaves portMode at -1. This -1 is passed to
                  // constructPortWidthMap for stations 0 and 1, and it also fails the portMode ==
                  // 1 test, so station 2 is skipped.
                  portMode = INVALID_VALUE;
              }
          }
          {
              if(value != INVALID_VALUE)
              {
                  // Station 0 is bits 0-1. Example: value 0x1B gives 0x1B & 3 = 3, so ordinal 3.
                  int mask   = 0x00000003;
                  int portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecDenebPortConfig.values()[ portConfig],
                          portMode);

                  // Moving the mask to 0xC selects bits 2-3 for station 1. Example: 0x1B & 0xC =
                  // 0x8, and shifting right by 2 gives 2.
                  mask <<= 2;
                  portConfig = (int) (value & mask);
                  portConfig >>= 2;
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION1,
                          PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                          portMode);

                  // Station 2 (bits 4-5, mask 0x30) exists only in port mode 1. Example: 0x1B &
                  // 0x30 = 0x10, and shifting right by 4 gives 1.
                  if(portMode == 1)
                  {
                      mask <<= 2;
                      portConfig = (int) (value & mask);
                      portConfig >>= 4;
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              STATIONS.STATION2,
                              PdePortConfig.PecDenebPortConfig.values()[ portConfig],
                              portMode);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8624 and Pex8647 fall through into the Pex8648 block, which shares the Deneb subclass
      // and the same packed register.
      case Pex8624: {}
      case Pex8647: {}
      case Pex8648:
      {
          PdeDenebLaneStatusFactory caseFactory = new PdeDenebLaneStatusFactory();
          int portConfig;
          int mask;

          /* Start port config. */
          try{
          // A single read provides every station's field, and a failure leaves the map empty for
          // these devices.
          value = deviceProxy.readMmapRegisterDirect(DENEB_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }

          if(deviceKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.Pex8632)
          {
            try{
              portMode = (int) deviceProxy.readMmapRegisterDirect(DENEB_PORT_MODE_REGISTER_ADDR);
              portMode = (portMode & 0x2000) >> 13;
            }
            catch(PdeRegisterAccessException ex)
            {
                portMode = INVALID_VALUE;
            }
          }
          {
            if(value != INVALID_VALUE)
            {
                // Slicing matches the Pex8632 case: 2-bit fields at shifts 0, 2 and 4, with the
                // current portMode passed to each call.
                mask   = 0x00000003;
                portConfig = (int) (value & mask);
                caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                        STATIONS.STATION0,
                        PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                        portMode);

                mask <<= 2;
                portConfig = (int) (value & mask);
                portConfig >>= 2;
                caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                        STATIONS.STATION1,
                        PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                        portMode);

                // Unlike the Pex8632 case, station 2 is decoded here without any port-mode test.
                mask <<= 2;
                portConfig = (int) (value & mask);
                portConfig >>= 4;
                caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                        STATIONS.STATION2,
                        PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                        portMode);
            }
          }
          factory = caseFactory;
          break;
      }
      // Pex8612 falls into Pex8616. The Deneb layout is used for stations 0 and 1 only, and
      // portMode is passed with its initial 0.
      case Pex8612: {}
      case Pex8616:
      {
          PdeDenebLaneStatusFactory caseFactory = new PdeDenebLaneStatusFactory();
          int portConfig;
          int mask;

          /* Start port config. */
          try{
              value = deviceProxy.readMmapRegisterDirect(DENEB_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE)
              {
                  // Example: value 0x6 gives station 0 = 0x6 & 3 = 2, and station 1 = (0x6 & 0xC)
                  // >> 2 = 1.
                  mask   = 0x00000003;
                  portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION0,
                          PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                          portMode);

                  mask <<= 2;
                  portConfig = (int) (value & mask);
                  portConfig >>= 2;
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          STATIONS.STATION1,
                          PdePortConfig.PecDenebPortConfig.values()[ portConfig ],
                          portMode);
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8613, 8617, 8614, 8615 and 8618 all fall through to this Sirius block.
      case Pex8613: {}
      case Pex8617: {}
      case Pex8614: {}
      case Pex8615: {}
      case Pex8618: {}
      case Pex8619:
      {

          // The DMA function is rejected with PdeUnsupportedException before any object is created
          // or register read. Here only an exact match with the DMA ordinal is refused.
          if(deviceKey.getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          // The Sirius builder takes one config value for the whole device and no station
          // argument.
          PdeSiriusLaneStatusFactory caseFactory = new PdeSiriusLaneStatusFactory();
          int portConfig;
          int mask;

          /* Start port config. */
          try
          {
              value = deviceProxy.readMmapRegisterDirect(DENEB_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {

              if(value != INVALID_VALUE)
              {
                  // Here a 4-bit field is used. Example: value 0x1A & 0xF = 0xA, so ordinal 10 of
                  // PecSiriusPortConfig.
                  mask   = 0x0000000F;

                  portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecSiriusPortConfig.values()[ portConfig ]);
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8604, 8606 and 8608 fall into Pex8609. This uses the same Sirius subclass and register
      // but a narrower field.
      case Pex8604: {}
      case Pex8606: {}
      case Pex8608:{}
      case Pex8609:
      {
          if(deviceKey.getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          PdeSiriusLaneStatusFactory caseFactory = new PdeSiriusLaneStatusFactory();
          int portConfig;
          int mask;

          /* Start port config. */
          try
          {
              value = deviceProxy.readMmapRegisterDirect(DENEB_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {
              if(value != INVALID_VALUE )
              {
                  // Only bits 0-1 are taken here. Example: value 0x1A & 3 = 2, where the 4-bit
                  // mask above would have given 10.
                  mask = 0x00000003;
                  portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecSiriusPortConfig.values()[ portConfig ]);
              }
          }
          factory = caseFactory;
          break;
      }

      // These labels have no empty blocks between them and simply stack onto one body.
      case Pex8664:
      case Pex8649:
      case Pex8680:
      case Pex8696:
      {
          // The proxy is cast to PdeCygnusRemDevice for the mode checks, so these types need a
          // proxy of that class or the cast throws ClassCastException. If neither the
          // management-port nor the base-mode check is true, no register is read and the factory
          // is returned without a width map.
          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              // Fields are 2 bits wide here, located at bit 2 times the station index.
              int mask = 3;
              if(value != INVALID_VALUE)
              {
                  // The list holds the station indices to decode. Stations 0, 4 and 5 are always
                  // present. Station 1 is added when the device ID is above Pex8649's, station 2
                  // when it is above Pex8664's, and station 3 only for Pex8696.
                  ArrayList<Integer> stationList = new ArrayList<Integer>();
                  stationList.add(STATIONS.STATION0.ordinal());
                  if(deviceKey.getPdeDevType().getDeviceId() > PdeDevice.PdeDeviceTypes.Pex8649.getDeviceId())
                  {
                      stationList.add(STATIONS.STATION1.ordinal());
                  }
                  if(deviceKey.getPdeDevType().getDeviceId() > PdeDevice.PdeDeviceTypes.Pex8664.getDeviceId())
                  {
                      stationList.add(STATIONS.STATION2.ordinal());
                  }
                  if(deviceKey.getPdeDevType().getDeviceId() == PdeDevice.PdeDeviceTypes.Pex8696.getDeviceId())
                  {
                      stationList.add(STATIONS.STATION3.ordinal());
                  }
                  stationList.add(STATIONS.STATION4.ordinal());
                  stationList.add(STATIONS.STATION5.ordinal());

                  for(int station : stationList )
                  {
                      // Example for station 4: shift = 8, and the mask 3 << 8 = 0x300. A value of
                      // 0x200 then gives 0x200 >> 8 = 2.
                      byte shift = (byte) (station * 2);
                      int portConfig = (int)(value & (mask << shift));
                      portConfig = portConfig >> shift;
                      // This Cygnus builder takes the config first and the station index as a
                      // byte, the reverse of the Vega and Deneb order.
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) station);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8625:
      case Pex8636:
      {
          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              if(value != INVALID_VALUE)
              {
                  ArrayList<Integer> stationList = new ArrayList<Integer>();
                  // All six STATIONS constants are added in ordinal order, so stations 0-5 are
                  // decoded at shifts 0, 2, 4, 6, 8 and 10.
                  for(STATIONS station : STATIONS.values())
                  {
                      stationList.add(station.ordinal());
                  }

                  int mask = 3;
                  for(int i = 0; i < stationList.size(); ++i )
                  {
                      // The per-station slicing matches the list-driven loop above. Example:
                      // station 5 uses mask 0xC00 and shift 10.
                      int station = stationList.get(i);
                      byte shift = (byte) (station * 2);
                      int portConfig = (int)(value & (mask << shift));
                      portConfig = portConfig >> shift;
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) station);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8700:
      {
          // Pex8700 decodes only station 0, from a 3-bit field.
          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              // The mask 7 covers 3 bits. Example: value 0x0D & 7 = 5.
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8408:
      case Pex8416:
      {
          // Pex8408 and Pex8416 share a layout of 3-bit fields, and only Pex8416 adds station 1.
          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);

                  // Station 1 is bits 3-5. Example: value 0x2C gives station 0 = 0x2C & 7 = 4, and
                  // station 1 = (0x2C & 0x38) >>> 3 = 5.
                  if(deviceKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.Pex8416)
                  {
                      /* Station 1 */
                      portConfig = (int) ((value & (mask << 3)) >>> 3);
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 1);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8713:
      case Pex8733:
      case Pex8749:
      case Pex8717:
      case Pex8725:
      case Pex87D0:
      {
          // Any PCI function at or above the DMA ordinal is refused here, a wider test than the
          // exact match used in the Sirius cases.
          if(deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  // Stations 0 and 1 are always decoded for these types, from bits 0-2 and 3-5.
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);

                  /* Station 1 */
                  portConfig = (int) ((value & (mask << 3)) >>> 3);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 1);

                  // Station 2 (bits 6-8, mask 0x1C0) depends on the numeric device ID being at
                  // least Pex8733's. It is not based on the enum order.
                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex8733.getDeviceId())
                  {
                      /* Station 2 */
                      portConfig = (int) ((value & (mask << 6)) >>> 6);
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 2);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8711:
      case Pex8714:
      case Pex8715:
      case Pex8718:
      case Pex8730:
      case Pex8734:
      case Pex8750:
      case Pex8763:
      case Pex8764:
      case Pex8779:
      case Pex8780:
      case Pex8795:
      case Pex8796:
      case Pex9712:
      case Pex9716:
      case Pex9717:
      case Pex9733:
      case Pex9749:
      case Pex9765:
      case Pex9781:
      case Pex9797:
      case Pex1006:
      case Pex1007:
      case Pex1008:
      case Pex1009:
      case Pex100A:
      {
          // Functions at or above the DMA ordinal are refused before the Cygnus object is built.
          if(deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  // For this family, station 0 is always decoded. Each later station k takes bits
                  // 3k to 3k+2, but only when the device ID reaches the threshold tested for it.
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);

                  // The thresholds climb one station at a time: 9733 for station 1, 9749 for
                  // station 2, 9765 for station 3, 9781 for station 4 and 9797 for station 5.
                  // Because the tests compare IDs, a device whose ID passes a higher threshold
                  // also passes the lower ones.
                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex9733.getDeviceId())
                  {
                      /* Station 1 */
                      portConfig = (int) ((value & (mask << 3)) >>> 3);
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 1);
                  }

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex9749.getDeviceId())
                  {
                      /* Station 2 */
                      portConfig = (int) ((value & (mask << 6)) >>> 6);
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 2);
                  }

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex9765.getDeviceId())
                  {
                      /* Station 3 */
                      portConfig = (int) ((value & (mask << 9)) >>> 9);
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 3);
                  }

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex9781.getDeviceId())
                  {
                      /* Station 4 */
                      portConfig = (int) ((value & (mask << 12)) >>> 12);
                      // Example for station 4: the mask 7 << 12 = 0x7000. A value of 0x3000 gives
                      // 0x3000 >>> 12 = 3.
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 4);
                  }

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex9797.getDeviceId())
                  {
                      /* Station 5 */
                      portConfig = (int) ((value & (mask << 15)) >>> 15);
                      // Station 5 uses the mask 7 << 15 = 0x38000, the highest field read in this
                      // family.
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 5);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case Pex8712:
      case Pex8716:
      case Pex8723:
      case Pex8724:
      case Pex8732:
      case Pex8747:
      case Pex8748:
      {
          // This path uses the same DMA refusal as the other Cygnus families.
          if(deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex8723.getDeviceId())
                  {
                      /* Station 1 */
                      portConfig = ((int) value & (mask << 3)) >> 3;
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 1);
                  }

                  if(deviceKey.getPdeDevType().getDeviceId() >= PdeDevice.PdeDeviceTypes.Pex8747.getDeviceId())
                  {
                      /* Station 2 */
                      portConfig = (int) (value & (mask << 6)) >> 6;
                      caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                              PdePortConfig.PecGenericPortConfig.values()[portConfig],
                              (byte) 2);
                  }
              }
          }
          factory = caseFactory;
          break;
      }

      case PexC010:
      case PexC012:
      case PexA024:
      case PexA032:
      case PexA048:
      case PexA064:
      case PexA080:
      case PexA096:
      case PexC030:
      case PexC034:
      {
          // These devices are refused for DMA functions the same way, before any read.
          if(deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
          {
              throw new PdeUnsupportedException("Lane Status unsupported for DMA device");
          }

          PdeCygnusLaneStatusFactory caseFactory = new PdeCygnusLaneStatusFactory();

          /* Get the correct port config for this device. */
          if(((PdeCygnusRemDevice) deviceProxy).isActiveMgmtPortEnabled()
              || ((PdeCygnusRemDevice) deviceProxy).isBaseMode())
          {
              try
              {
                  value =
                      deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
              }
              catch(PdeRegisterAccessException ex)
              {
                  value = INVALID_VALUE;
              }
              int mask = 7;
              if(value != INVALID_VALUE)
              {
                  /* Station 0 */
                  int portConfig = (int) (value & mask);
                  // All seven stations 0-6 are decoded without ID tests, each from a 3-bit field
                  // at shift 3 times the station.
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 0);

                  /* Station 1 */
                  portConfig = (int) ((value & (mask << 3)) >>> 3);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 1);

                  /* Station 2 */
                  portConfig = (int) ((value & (mask << 6)) >>> 6);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 2);

                  /* Station 3 */
                  portConfig = (int) ((value & (mask << 9)) >>> 9);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 3);

                  /* Station 4 */
                  portConfig = (int) ((value & (mask << 12)) >>> 12);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 4);

                  /* Station 5 */
                  portConfig = (int) ((value & (mask << 15)) >>> 15);
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 5);

                  /* Station 6 */
                  portConfig = (int) ((value & (mask << 18)) >>> 18);
                  // Station 6 uses the mask 7 << 18 = 0x1C0000. Because station indices are passed
                  // as plain bytes, this path needs no STATIONS constant for index 6.
                  caseFactory.constructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecGenericPortConfig.values()[portConfig],
                          (byte) 6);
              }
          }
          factory = caseFactory;
          break;
      }

      // Pex8603, 8605 and 2380 stack onto Pex3380, which falls through empty blocks into Pex3382.
      case Pex8603:
      case Pex8605:
      case Pex2380:
      case Pex3380:{}
      case Pex3381:{}
      case Pex3382:
      {
          PdeMiraLaneStatusFactory caseFactory = new PdeMiraLaneStatusFactory();

          /* Start port config. */
          try
          {
              // This register is at 0x574, the same offset as the Deneb config register. Its low 2
              // bits become a PecDenebPortConfig ordinal for station 0.
              value = deviceProxy.readMmapRegisterDirect(MIRA_PORT_CONFIG_REGISTER_ADDR);
          }
          catch(PdeRegisterAccessException ex)
          {
              value = INVALID_VALUE;
          }
          {

              if(value != INVALID_VALUE)
              {
                  int mask   = 0x00000003;
                  // Example: value 0x5 & 3 = 1, so ordinal 1 is passed with station byte 0.
                  int portConfig = (int) (value & mask);
                  caseFactory.ConstructPortWidthMap(deviceKey.getPdeDevType(),
                          PdePortConfig.PecDenebPortConfig.values()[portConfig],
                          (byte)0);
              }
          }
          factory = caseFactory;
          break;
      }

      // Device types not listed above end here without any register having been read, though the
      // proxy lookup has already happened.
      default:
      {
        // The key and PCI IDs are logged at FINE level before the throw, so the detail is visible
        // only when that log level is enabled.
        Constants.LOGGER.fine("Throw exception for device key : " +
            deviceKey + "\n  pci id = " + deviceKey.getPciDeviceId() +
            "\n  ven id = " + deviceKey.getPciVendorId());
        // The device and vendor IDs are printed in uppercase hexadecimal, left-justified in at
        // least four columns, one per line.
        throw new PdeUnknownDeviceException(String.format(
            "Lane status not supported for device. %nDevice Id: %-4X %nVendor Id: %-4X ",
            deviceKey.getPciDeviceId(), deviceKey.getPciVendorId()));
      }

    }
    // The factory returned here is one of the subclasses chosen above. Its width map may be empty
    // or partial if a read failed or the Cygnus gate was false.
    return factory;
  }

  /*** Class Wide Static Variables **/
  /** Link capability register address. */
  protected static int LINK_CAPABILITY_REG_ADDR = 0x74;
  /** Link status and control register address. */
  protected static int LINK_STATUS_AND_CONTROL_REG_ADDR = 0x78;
  /** Port config address for station 0.*/
  protected static int STATION0_PORT_CONFIG_REGISTER_ADDR = 0x224;
  /** Port config address for station 1. */
  protected static int STATION1_PORT_CONFIG_REGISTER_ADDR = 0x8224;
  /** Port config address for station 2. */
  protected static int STATION2_PORT_CONFIG_REGISTER_ADDR = 0xC224;
  /** Port config address for deneb device. */
  protected static int DENEB_PORT_CONFIG_REGISTER_ADDR    = 0x574;
  /** Port mode address for deneb device. */
  protected static int DENEB_PORT_MODE_REGISTER_ADDR      = 0x1D8;
  /** Port config address for cygnus device. */
  protected static int CYGNUS_PORT_CONFIG_REGISTER_ADDR   = 0x300;
  /** Port config address for mira device.*/
  protected static int MIRA_PORT_CONFIG_REGISTER_ADDR     = 0x574;
}
