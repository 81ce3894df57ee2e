package pde.controls;

import javax.swing.JTree;

/**
 * A JTree control representing device operations.
 */
public class PecDeviceOperationTreeView extends JTree {

	/**
	 * This is a JTree with no added behavior.
	 */
	private static final long serialVersionUID = -1025275265166431031L;
	
}
