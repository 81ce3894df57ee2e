/*
 * Provides a toolbar for finding registers: a combo picks the column to search, an editable combo
 * with auto-completion holds the search key and its history, and a Find Next button starts the
 * search. The button and the Enter key in the key editor both call findRegisterAction, which trims
 * the key, adds it to the history and passes it to the form manager's find method for the selected
 * column. Empty keys produce a UI message, and any exception from the search is logged to both the
 * file and the UI.
 */
package pde.controls;

import static pde.UIConstants.BLACK;
import static pde.UIConstants.BUTTON_FONT;
import static pde.UIConstants.LABEL_FONT;
import static pde.UIConstants.LIGHT_GRAY;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/**
 * Toolbar for searching registers by address or description.
 */

public class PecSearchTool extends JToolBar {

    private static final long serialVersionUID = -3302061968882512834L;

    /**
     * The columns that can be searched.
     */
    private enum SearchType {
        /**
         * Order here is the combo order, so index 0 is the memory-mapped address column.
         */
        MEMORY_MAPPED_ADDRESS("Memory Mapped Address"),
        EEPROM_ADDRESS("Eeprom Address"),
        DESCRIPTION("Description");

        private String desc;

        private SearchType(String msg) {
            this.desc = msg;
        }

        /**
         * Returns the display description of the search type.
         */
        @Override
        public String toString() {
            // The combo renders items with toString, so it shows these labels instead of the
            // constant names.
            return this.desc;
        }
    }

    private JComboBox<SearchType> searchTypeCombo = new JComboBox<SearchType>(SearchType.values());
    private JComboBox<String> searchStringCombo = new JComboBox<String>();
    private JButton searchButton;

    public PecSearchTool() {
        initComponents();
        // The layout is replaced after initComponents and before the three components are added in
        // left-to-right order.
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(searchTypeCombo);
        add(searchStringCombo);
        add(searchButton);
        addListeners();
        searchTypeCombo.setSelectedIndex(1);
        // Switching to index 1 and back leaves the memory-mapped address column selected when
        // construction ends.
        searchTypeCombo.setSelectedIndex(0);
    }

    @Override
    public boolean isFloatable() {
        // Keeps the toolbar from being dragged out of its container.
        return false;
    }

    private void initComponents() {
        final Color borderColor = BLACK;
        // Subclass: we need custom borders.
        searchButton = new JButton("Find Next") {

            @Override
            public Insets getInsets() {
                // Fixed padding of 2 pixels top and bottom and 5 left and right, whatever the look
                // and feel supplies.
                return new Insets(2, 5, 2, 5);
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                if (enabled) {
                    searchButton.setBorder(BorderFactory.createLineBorder(borderColor));
                } else {
                    searchButton.setBorder(BorderFactory.createLineBorder(LIGHT_GRAY));
                }
            }
        };

        searchButton.setName("searchButton");

        // Sets the enabled-state border directly, since the overridden setEnabled has not been
        // called yet.
        searchButton.setBorder(BorderFactory.createLineBorder(borderColor));
        searchButton.setFont(BUTTON_FONT);

        searchStringCombo.setFont(LABEL_FONT);
        searchTypeCombo.setFont(LABEL_FONT);

        // Built from the item selected when this runs, which is the first search type.
        searchTypeCombo.setToolTipText("Search in " + searchTypeCombo.getSelectedItem() + " column");
        searchStringCombo.setToolTipText("Search key");
        searchButton.setToolTipText("Search for next occurrence");
        // Auto-completion support
        searchStringCombo.setEditable(true);
        // Completes typed text from the items already in the combo, which are the previously
        // searched keys.
        AutoCompleteDecorator.decorate(searchStringCombo);
        searchStringCombo.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
        // A blank prototype fixes the combo's preferred width, so long history entries do not
        // widen the toolbar.
        searchStringCombo.setPrototypeDisplayValue("                                        ");
    }

    @Override
    public Insets getInsets() {
        // top, left, bottom, right
        return new Insets(-1, 2, -1, 10);
    }

    private void addListeners() {
        searchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findRegisterAction();
            }
        });

        searchStringCombo.addPopupMenuListener(new ComboBoxPopupMenuListener());

        // Listens on the editor component because typed keys go there, not to the combo itself.
        searchStringCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

            @Override
            public void keyTyped(KeyEvent e) {
                // Check for enter key press.
                if (e.getKeyChar() == '\n') {
                    PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Processing find...");
                    findRegisterAction();
                }
                super.keyTyped(e);
            }
        });
    }

    private void findRegisterAction() {
        // Null when nothing has been typed or chosen yet.
        if (searchStringCombo.getSelectedItem() == null) {
            return;
        }

        // Trims whitespace, so "  0x10 " is searched and stored as "0x10".
        String searchKey = searchStringCombo.getSelectedItem().toString().trim();

        if (searchKey != null && !searchKey.equals("")) {
            // The key enters the history before the search runs, so it is kept even if the search
            // throws.
            addSearchString(searchKey);

            try {
                switch ((SearchType) searchTypeCombo.getSelectedItem()) {
                    case MEMORY_MAPPED_ADDRESS:
                        PecFormManager.getMgr().findMemoryMappedAddress(searchKey);
                        break;
                    case EEPROM_ADDRESS:
                        PecFormManager.getMgr().findEepromAddress(searchKey);
                        break;
                    case DESCRIPTION:
                        PecFormManager.getMgr().findDescription(searchKey);
                        break;
                }
            } catch (Exception e) {
                // Every exception from the form manager is caught and its message logged, so the
                // toolbar stays usable.
                PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "PDE : Find Error", e.getMessage());
            }
            return;
        }
        // Reached only when the trimmed key is empty.
        PdeLogHandler.log(Level.INFO, LoggerMode.UI, "PDE : Find Error", "Enter a valid search string.");
    }

    /**
     * Keeps the history free of duplicates: an existing equal entry is selected instead of added
     * again, and the comparison is exact and case-sensitive.
     */
    private void addSearchString(String string) {
        if (string.trim().equals("")) {
            return;
        }
        for (int i = 0; i < searchStringCombo.getItemCount(); i++) {
            if (searchStringCombo.getItemAt(i).equals(string)) {
                searchStringCombo.setSelectedItem(string);
                return;
            }
        }
        searchStringCombo.addItem(string);
        searchStringCombo.setSelectedItem(string);
    }

    /**
     * Does not call super, so the toolbar's own enabled state is unchanged and only its three
     * components switch.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Calls the overridden setEnabled, which also swaps the button's border color.
        searchButton.setEnabled(enabled);
        searchStringCombo.setEnabled(enabled);
        searchTypeCombo.setEnabled(enabled);
    }
}
