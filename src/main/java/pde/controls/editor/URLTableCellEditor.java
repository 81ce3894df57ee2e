/*
 * Shows a table cell's text as a link-styled button on a left-aligned panel. Clicking the button
 * sets a flag, true only when the text contains "html", and stops editing so the table reads that
 * Boolean from getCellEditorValue.
 */
package pde.controls.editor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

public class URLTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long	serialVersionUID	= -1925288208132457187L;

	/**
	 * Keeps the result of the last click until the next click replaces it.
	 */
	private boolean						showDocs					= false;
	private JPanel										urlPanel					= new JPanel();
	private JButton										urlButton					= new JButton();

	/**
	 * initialize
	 */
	public URLTableCellEditor() {
		this.urlButton.setBorder(null);
		this.urlButton.setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		this.urlButton.setFont(UIConstants.TABLE_URL_FONT);		
		this.urlButton.setOpaque(false);
		this.urlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.urlPanel.setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);		
		this.urlPanel.add(this.urlButton);
		this.urlButton.addActionListener(this);
	}

	@Override
	public Object getCellEditorValue() {
		return this.showDocs;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cell value must be a String, or this cast throws ClassCastException.
		this.urlButton.setText((String) value);
		return this.urlPanel;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A plain substring test, e.g. "guide.html" gives true and "guide.pdf" gives false.
		if(this.urlButton.getText().contains("html"))
			this.showDocs = true;
		else
			this.showDocs = false;
		this.stopCellEditing();
	}
}
