/*
 * Mutable box whose public field t holds one value of type T.
 */
package pde.utilities;

public class GenericHolder<T> {
        public T t;
    }
