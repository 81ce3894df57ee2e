package pde;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Finds the program's own windows and controls, the way a user would see them.
 */
public final class GuiTestSupport {

	private GuiTestSupport() {}

	/** Waits up to the given seconds for the condition, failing with the message. */
	public static void waitFor(String message, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(200);
		}
		fail(message);
	}

	/** The first showing window of the type, or null. */
	public static <T extends Window> T showingWindow(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** The first button or menu item whose text is the given text, menus included. */
	public static AbstractButton button(Container root, String text) {
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Clicks the button on the event thread, without waiting for what it starts. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}
}
