/*
 * Groups enums that list port configuration choices, one enum for each family name. The constants
 * carry no values, so only their names and their ordinals, which follow declaration order, tell
 * them apart.
 */
package pde.device.lib;

public class PdePortConfig
{
    public enum PecGenericPortConfig
    {
        PortConfig0,
        PortConfig1,
        PortConfig2,
        PortConfig3,
        PortConfig4,
        PortConfig5,
        PortConfig6,
        PortConfig7,
        PortConfig8,
        PortConfig9,
        /**
         * Declared after PortConfig0 to PortConfig9, so its ordinal is 10 and values() lists it
         * last.
         */
        PortConfigInvalid;
    } 

    public enum PecAltairPortConfig
    {
        PortCfg0x844,
        PortCfg0x16,
        PortCfg0x88,
        PortCfgDefault1,
        PortCfgDefault2,
        PortCfgDefault3,
        PortCfgDefault4,
        PortCfgDefault5,
        PortCfgDefault6
    };
    
    public enum PecAltairXLPortConfig
    {
        PortCfg0,
        PortCfg1,
        PortCfg2,
        PortCfg3
    }
    public enum PecSiriusPortConfig
    {
        PortCfg0000,
        PortCfg0001,
        PortCfg0010,
        PortCfg0011,
        PortCfg0100,
        PortCfg0101,
        PortCfg0110,
        PortCfg0111,
        PortCfg1000
    }
    public enum PecDenebPortConfig
    {
        PortCfg00,
        PortCfg01,
        PortCfg10,
        PortCfg11
    }
}
