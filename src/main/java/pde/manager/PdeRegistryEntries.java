/*
 * Two constants, PATH and INVALID, with no fields or behaviour.
 */
package pde.manager;

public enum PdeRegistryEntries
{
    PATH,
    INVALID;
}
