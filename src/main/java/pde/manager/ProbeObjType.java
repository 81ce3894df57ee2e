/*
 * Three constants, OutSelect, StationSelect and ModuleSelect, with no fields or behaviour.
 */
package pde.manager;

public enum ProbeObjType
{
    OutSelect,
    StationSelect,
    ModuleSelect;
}
