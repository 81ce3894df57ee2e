/*
 * Declares adding an object and fetching one by a key object.
 */
package pde.device.lib;

public interface IPdeObjectCollection {
    void addObject(Object rid);
    Object getOject(Object rid);
}
