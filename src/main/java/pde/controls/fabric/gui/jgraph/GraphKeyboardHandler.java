package pde.controls.fabric.gui.jgraph;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.handler.mxKeyboardHandler;

/**
 * Keyboard bindings of the fabric graph: the JGraphX defaults of mxKeyboardHandler, installed on
 * the given graph component.
 */
public class GraphKeyboardHandler extends mxKeyboardHandler {

	public GraphKeyboardHandler(mxGraphComponent graphComponent) {
		// The mxKeyboardHandler constructor installs its default key bindings on graphComponent;
		// nothing is added or removed here.
		super(graphComponent);
	}
}
