package pde.editor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Tool bar button bound to an Action. When the action has an icon only the icon is shown; the
 * action's short description becomes the tool tip.
 */
public class ToolBarButton extends JButton {
    /** Default serial version ID UID */
    private static final long serialVersionUID = 1L;

    public ToolBarButton(Action action) {
        super(action);
        // Actions without an icon, such as the start/stop server action, keep their text.
        setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        // Not focusable, so a click leaves keyboard focus where it was.
        setFocusable(false);
        setRolloverEnabled(true);
    }
}
