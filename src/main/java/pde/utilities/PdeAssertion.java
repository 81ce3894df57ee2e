/*
 * Holds a static Assert method taking a condition and a message.
 */
package pde.utilities;

public class PdeAssertion {
    public static void Assert(boolean condition, String message) {
    }
}
