/*
 * Holds the colours, fonts and screen size that the editor's views read as static constants, so
 * every view draws with the same values. The role colours further down reuse the named colour
 * objects instead of building new ones, so changing how a role looks means pointing it at another
 * named constant. Every value here is built once, when the class is first loaded. Only getAppWidth
 * is computed on each call: it asks the main frame for its current width and falls back to the
 * screen size that was read at load time.
 */
package pde;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import pde.editor.PexDeviceEditor;

/**
 * Colours, fonts and screen sizes shared by the editor's views.
 * The named colours carry the CSS colour values of their names.
 */
public final class UIConstants {

	/**
	 * The class holds only static members, so the constructor is private and no instance is ever
	 * made.
	 */
	private UIConstants() {}

	// named colours
	public static final Color ALICE_BLUE = new Color(240, 248, 255);
	public static final Color AQUA = new Color(0, 255, 255);
	public static final Color AZURE = new Color(240, 255, 255);
	public static final Color BEIGE = new Color(245, 245, 220);
	public static final Color BISQUE = new Color(255, 228, 196);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color BLUE = new Color(0, 0, 255);
	public static final Color BLUE_VIOLET = new Color(138, 43, 226);
	public static final Color BROWN = new Color(165, 42, 42);
	public static final Color BURLYWOOD = new Color(222, 184, 135);
	public static final Color CADET_BLUE = new Color(95, 158, 160);
	public static final Color CHOCOLATE = new Color(210, 105, 30);
	public static final Color CORNFLOWER_BLUE = new Color(100, 149, 237);
	public static final Color CRIMSON = new Color(220, 20, 60);
	public static final Color DARK_BLUE = new Color(0, 0, 139);
	/**
	 * DARK_GRAY (169) is lighter than GRAY (128), as its name's CSS value sets it, so picking a
	 * grey by name alone gives the opposite shade from what the word suggests.
	 */
	public static final Color DARK_GRAY = new Color(169, 169, 169);
	public static final Color DARK_GREEN = new Color(0, 100, 0);
	public static final Color DARK_KHAKI = new Color(189, 183, 107);
	public static final Color DARK_ORANGE = new Color(255, 140, 0);
	public static final Color DARK_SLATE_GRAY = new Color(47, 79, 79);
	public static final Color DEEP_PINK = new Color(255, 20, 147);
	public static final Color DIM_GRAY = new Color(105, 105, 105);
	public static final Color DODGER_BLUE = new Color(30, 144, 255);
	public static final Color FIRE_BRICK = new Color(178, 34, 34);
	public static final Color FOREST_GREEN = new Color(34, 139, 34);
	public static final Color FUCHSIA = new Color(255, 0, 255);
	public static final Color GAINSBORO = new Color(220, 220, 220);
	public static final Color GHOST_WHITE = new Color(248, 248, 255);
	public static final Color GOLD = new Color(255, 215, 0);
	public static final Color GOLDENROD = new Color(218, 165, 32);
	public static final Color GRAY = new Color(128, 128, 128);
	/**
	 * GREEN is half intensity (0, 128, 0); a fully saturated green in this list is only reached
	 * through LAWN_GREEN or LIME_GREEN.
	 */
	public static final Color GREEN = new Color(0, 128, 0);
	public static final Color INDIAN_RED = new Color(205, 92, 92);
	public static final Color IVORY = new Color(255, 255, 240);
	public static final Color LAWN_GREEN = new Color(124, 252, 0);
	public static final Color LEMON_CHIFFON = new Color(255, 250, 205);
	public static final Color LIGHT_BLUE = new Color(173, 216, 230);
	public static final Color LIGHT_CORAL = new Color(240, 128, 128);
	public static final Color LIGHT_GOLDENROD_YELLOW = new Color(250, 250, 210);
	public static final Color LIGHT_GRAY = new Color(211, 211, 211);
	public static final Color LIGHT_GREEN = new Color(144, 238, 144);
	public static final Color LIGHT_SALMON = new Color(255, 160, 122);
	public static final Color LIGHT_SKY_BLUE = new Color(135, 206, 250);
	public static final Color LIGHT_STEEL_BLUE = new Color(176, 196, 222);
	public static final Color LIME_GREEN = new Color(50, 205, 50);
	public static final Color MAROON = new Color(128, 0, 0);
	public static final Color MEDIUM_AQUAMARINE = new Color(102, 205, 170);
	public static final Color MEDIUM_ORCHID = new Color(186, 85, 211);
	public static final Color NAVAJO_WHITE = new Color(255, 222, 173);
	public static final Color NAVY = new Color(0, 0, 128);
	public static final Color OLIVE_DRAB = new Color(107, 142, 35);
	public static final Color PALE_GREEN = new Color(152, 251, 152);
	public static final Color PALE_TURQUOISE = new Color(175, 238, 238);
	public static final Color PEACH_PUFF = new Color(255, 218, 185);
	public static final Color PERU = new Color(205, 133, 63);
	public static final Color RED = new Color(255, 0, 0);
	public static final Color ROYAL_BLUE = new Color(65, 105, 225);
	public static final Color SADDLE_BROWN = new Color(139, 69, 19);
	public static final Color SALMON = new Color(250, 128, 114);
	public static final Color SANDY_BROWN = new Color(244, 164, 96);
	public static final Color SIENNA = new Color(160, 82, 45);
	public static final Color SILVER = new Color(192, 192, 192);
	public static final Color SKY_BLUE = new Color(135, 206, 235);
	public static final Color STEEL_BLUE = new Color(70, 130, 180);
	public static final Color TAN = new Color(210, 180, 140);
	public static final Color WHEAT = new Color(245, 222, 179);
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color WHITE_SMOKE = new Color(245, 245, 245);

	// colours by role
	public static final Color DEVICE_KEY_TABLE_SELECTION_BACKGROUND = LIGHT_SKY_BLUE;
	public static final Color EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND = LIGHT_STEEL_BLUE;
	public static final Color I2C_ADDRESS_FIELD_ENABLED_BACKGROUND = LEMON_CHIFFON;
	/**
	 * The active and inactive column foregrounds differ only in hue (DARK_GREEN against GRAY), so
	 * the lane grid marks active columns by text colour alone.
	 */
	public static final Color LANE_STATUS_GRID_ACTIVE_COLUMN_FOREGROUND_COLOR = DARK_GREEN;
	/**
	 * Cells are WHITE while the grid lines are LIGHT_GRAY, so the lines stay visible against the
	 * cells without being dark.
	 */
	public static final Color LANE_STATUS_GRID_CELL_COLOR = WHITE;
	public static final Color LANE_STATUS_GRID_COLOR = LIGHT_GRAY;
	public static final Color LANE_STATUS_GRID_HEADER_BACKGROUND_COLOR = LIGHT_STEEL_BLUE;
	public static final Color LANE_STATUS_GRID_HEADER_FOREGROUND_COLOR = BLACK;
	public static final Color LANE_STATUS_GRID_INACTIVE_COLUMN_FOREGROUND_COLOR = GRAY;
	public static final Color LANE_STATUS_GRID_LINK_SPEED_COLUMN_FOREGROUND_COLOR = BLUE;
	/**
	 * The port column sits on WHITE_SMOKE rather than the WHITE of the other cells, so it stands
	 * apart from the data columns.
	 */
	public static final Color LANE_STATUS_GRID_PORT_COLUMN_BACKGROUND_COLOR = WHITE_SMOKE;
	public static final Color LANE_STATUS_GRID_PORT_COLUMN_FOREGROUND_COLOR = BLACK;
	public static final Color LANE_STATUS_POLL_CHECKBOX_BACKGROUND_COLOR = WHITE;
	/**
	 * The refresh button cycles through three backgrounds: GAINSBORO at rest, LIGHT_SKY_BLUE under
	 * the mouse, LIGHT_STEEL_BLUE while pressed.
	 */
	public static final Color LANE_STATUS_REFRESH_BUTTON_BACKGROUND_COLOR = GAINSBORO;
	public static final Color LANE_STATUS_REFRESH_BUTTON_BORDER_COLOR = STEEL_BLUE;
	public static final Color LANE_STATUS_REFRESH_BUTTON_MOUSEOVER_BACKGROUND_COLOR = LIGHT_SKY_BLUE;
	public static final Color LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR = LIGHT_STEEL_BLUE;
	public static final Color MMAP_EDITOR_TABLE_GRID_COLOR = GAINSBORO;
	public static final Color MMAP_EDITOR_TABLE_NORMAL_BACKGROUND = WHITE;
	/**
	 * The memory map and EEPROM editor tables share LIGHT_STEEL_BLUE for their selection, so a
	 * selection looks the same in both.
	 */
	public static final Color MMAP_EDITOR_TABLE_SELECTION_BACKGROUND = LIGHT_STEEL_BLUE;
	public static final Color PEC_DEVICE_SELECTOR_COMBO_BACKGROUND = WHITE;
	public static final Color PEC_DEVICE_SELECTOR_LABEL_BACKGROUND = WHITE_SMOKE;
	public static final Color PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR = LIGHT_CORAL;
	public static final Color PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR = LIGHT_GREEN;
	public static final Color TABLE_ADD_BUTTON_BACKGROUND = WHITE_SMOKE;
	public static final Color TABLE_ADD_BUTTON_FOREGROUND = DARK_GREEN;
	public static final Color TABLE_ADD_BUTTON_INNER_BORDER_COLOR = STEEL_BLUE;
	public static final Color TABLE_ADD_BUTTON_OUTER_BORDER_COLOR = WHITE;
	/**
	 * Clean, dirty and modified cells go BLACK, RED and BLUE; the fonts TABLE_CLEAN_FONT,
	 * TABLE_DIRTY_FONT and TABLE_MODIFIED_FONT below add bold to the latter two.
	 */
	public static final Color TABLE_CLEAN_FOREGROUND = BLACK;
	public static final Color TABLE_DIRTY_FOREGROUND = RED;
	public static final Color TABLE_MODIFIED_FOREGROUND = BLUE;
	public static final Color TABLE_READ_BUTTON_BACKGROUND = GAINSBORO;
	public static final Color TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND = CRIMSON;
	public static final Color TABLE_ROW_EXPAND_BUTTON_BACKGROUND = WHITE;
	public static final Color TABLE_ROW_EXPAND_BUTTON_FOREGROUND = DARK_GREEN;
	public static final Color TABLE_ROW_INDEX_BACKGROUND = WHITE_SMOKE;
	public static final Color TABLE_URL_FOREGROUND = BLUE;
	public static final Color TOOL_WINDOW_HEADER_LABEL_BACKGROUND = LIGHT_STEEL_BLUE;
	public static final Color TOOL_WINDOW_HEADER_LABEL_FOREGROUND = BLACK;

	// fonts
	public static final Font ABOUT_HEADER_FONT = new Font("Dialog", Font.BOLD, 16);
	public static final Font ABOUT_MSG_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font AHB_TITLE_FONT = new Font("Dialog", Font.BOLD, 14);
	/**
	 * The data font of the EEPROM diff is monospaced, so hex bytes line up in columns, while its
	 * labels and messages use the proportional Dialog font.
	 */
	public static final Font ALTAIR_EEPROM_DIFF_DATA_FONT = new Font("Monospaced", Font.PLAIN, 12);
	public static final Font ALTAIR_EEPROM_DIFF_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font ALTAIR_EEPROM_DIFF_MSG_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font ALTAIR_EEPROM_DIFF_PARAM_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font BUSY_MSG_FONT = new Font("Dialog", Font.PLAIN, 14);
	public static final Font BUTTON_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font CHIP_VIEW_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font CHIP_VIEW_HEADER_FONT = new Font("Dialog", Font.BOLD, 14);
	public static final Font ERROR_TABLE_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font GLOBAL_ERRORS_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font GRAPH_TITLE_FONT = new Font("Dialog", Font.BOLD, 14);
	public static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font LANE_STATUS_GRID_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font LANE_STATUS_GRID_HEADER_FONT = new Font("Dialog", Font.BOLD, 12);
	public static final Font LANE_STATUS_REFRESH_BUTTON_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font MESSAGEBOX_STATUS_FONT = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * These two fonts are the same now, but they are separate constants, so either can be changed
	 * without touching the other.
	 */
	public static final Font PEC_DEVICE_DIFF_MSG_LABEL_FONT_1 = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_DEVICE_DIFF_MSG_LABEL_FONT_2 = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_DEVICE_SELECTOR_BUTTON_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_DEVICE_SELECTOR_COMBO_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_DEVICE_SELECTOR_LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_EEPROM_BROWSER_BUTTON_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PEC_EEPROM_BROWSER_HEADER_FONT = new Font("Dialog", Font.BOLD, 12);
	public static final Font PROBE_COMBOBOX_FONT_1 = new Font("Dialog", Font.PLAIN, 12);
	public static final Font PROBE_TRIGGER_CHANGE_FONT = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * The only italic font here, at the smaller 11 point size that the status and small button
	 * fonts also use.
	 */
	public static final Font PROBE_USAGE_HINT_FONT = new Font("Dialog", Font.ITALIC, 11);
	public static final Font SERDES_EYE_FONT_1 = new Font("Dialog", Font.PLAIN, 12);
	public static final Font SERDES_EYE_FONT_2 = new Font("Dialog", Font.PLAIN, 12);
	public static final Font SERDES_EYE_PLOT_ANNOTATION_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font SERDES_EYE_PLOT_AXIS_LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font SMALL_BUTTON_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font SPLASH_FONT = new Font("Dialog", Font.BOLD, 16);
	public static final Font STATUS_FONT = new Font("Dialog", Font.PLAIN, 11);
	/**
	 * All three cell-state fonts are Monospaced 12, so a cell's digits stay aligned whatever its
	 * state; only the style changes to bold for dirty and modified cells.
	 */
	public static final Font TABLE_CLEAN_FONT = new Font("Monospaced", Font.PLAIN, 12);
	public static final Font TABLE_DIRTY_FONT = new Font("Monospaced", Font.BOLD, 12);
	public static final Font TABLE_HEADER_FONT = new Font("Dialog", Font.BOLD, 12);
	public static final Font TABLE_MODIFIED_FONT = new Font("Monospaced", Font.BOLD, 12);
	public static final Font TABLE_ROW_EXPAND_BUTTON_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font TABLE_URL_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font TOOL_WINDOW_HEADER_LABEL_FONT = new Font("Dialog", Font.BOLD, 12);
	public static final Font TREE_VIEW_FONT = new Font("Dialog", Font.PLAIN, 12);

	// screen
	public static final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Copied into ints at load time, so SCREEN_WIDTH and SCREEN_HEIGHT keep the values read when
	 * the class was first loaded.
	 */
	public static final int SCREEN_WIDTH = screenDimension.width;
	public static final int SCREEN_HEIGHT = screenDimension.height;

	/**
	 * Width of the main frame once it exists, else the screen width; table models size their
	 * columns in hundredths of it.
	 */
	public static int getAppWidth() {
		// The main frame can be null before it is created, and its width is 0 until it has been
		// sized, so both cases give 0 here.
		final int width = PexDeviceEditor.mainFrame != null ? PexDeviceEditor.mainFrame.getWidth() : 0;
		// For example, a frame not yet laid out gives 0, so a 1920-pixel screen width is returned;
		// a frame 1200 pixels wide returns 1200, so a column sized at 5 hundredths gets 60 pixels.
		return width > 0 ? width : SCREEN_WIDTH;
	}
}
