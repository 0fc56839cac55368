package app.irc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import app.ui.OkCancelDialog;
import app.value.MutableInt;

/**
 * Dialog that picks a foreground and a background index into a color array shown as a near-square
 * grid. It is its own table model, cell renderer and selection listener.
 */
public class ColorChooser
	extends OkCancelDialog
	implements TableModel, TableCellRenderer, ListSelectionListener
{
	private Color colors[];
	private MutableInt foregroundSetting;
	private MutableInt backgroundSetting;
	private int rowCount;
	private int columnCount;
	int foregroundIndex;
	int backgroundIndex;

	private JTable colorTable;
	private JLabel sampleLabel;
	private JRadioButton foregroundButton;
	private JRadioButton backgroundButton;

	private final int cellWidth = 30;
	private final int cellHeight = 30;
	private final int gridSpacing = 4;
	private final int outerBorderWidth = 2;
	private final int innerBorderWidth = 1;

	//
	//	Constructors
	//

	public ColorChooser (Frame parent, boolean modal, Color colors[],
		MutableInt foregroundSetting, MutableInt backgroundSetting)
	{
		super(parent, "Select Colors", modal, false);
		this.colors = colors;
		this.foregroundSetting = foregroundSetting;
		this.backgroundSetting = backgroundSetting;

		// Figure out the layout for the colors.

		rowCount = (int) Math.sqrt(colors.length);
		// Rows are floor(sqrt(n)) and columns are n/rows, rounded up. For example, 16 colors give
		// 4x4, and 10 colors give 3 rows by 4 columns with two empty cells at the end. An empty
		// array makes rowCount 0, so this division throws.
		columnCount = colors.length / rowCount;
		if (rowCount * columnCount < colors.length) columnCount++;

		// Build the content for the dialog.

		buildLayout();
	}

	/**
	 * Linear search using equals. Returns -1 when the color is absent; a null entry in colors
	 * throws.
	 */
	public static int indexOf (Color colors[], Color value)
	{
		for (int i = 0; i < colors.length; i++)
		{
			if (colors[i].equals(value)) return i;
		}
		return -1;
	}

	//
	//	Components
	//

	protected Component createContent ()
	{
		Container parent = getContentPane();

		// Get the current foreground and background colors.

		foregroundIndex = foregroundSetting.getIntValue();
		// Either setting may be the -1 left by cancel; then the sample label keeps its own color
		// and no cell is selected.
		backgroundIndex = backgroundSetting.getIntValue();

		// Create a panel for the Control buttons at the top.

		Container controls = new JPanel(new FlowLayout());
		foregroundButton = new JRadioButton("Foreground", true);
		backgroundButton = new JRadioButton("Background", false);

		ButtonGroup buttonGroup = new ButtonGroup();
		foregroundButton.setMnemonic('f');
		foregroundButton.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				// Moves the grid selection to the stored index so it shows the color of the mode
				// just chosen.
				selectIndex(foregroundIndex);
			}
		});
		controls.add(foregroundButton);
		buttonGroup.add(foregroundButton);
		backgroundButton.setMnemonic('b');
		backgroundButton.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent evt)
			{
				selectIndex(backgroundIndex);
			}
		});
		controls.add(backgroundButton);
		buttonGroup.add(backgroundButton);
		parent.add("North", controls);

		// Create a JTable to display the table of colors.

		Container main = new JPanel(new BorderLayout());
		colorTable = new JTable(rowCount, columnCount);
		// rowCount and columnCount are already set by the constructor, so the model reports the
		// real grid size.
		colorTable.setModel(this);
		colorTable.setShowGrid(true);
		colorTable.setColumnSelectionAllowed(false);
		colorTable.setRowSelectionAllowed(false);
		colorTable.setCellSelectionEnabled(true);
		colorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		colorTable.setRowHeight(cellHeight);
		colorTable.setIntercellSpacing(new Dimension(gridSpacing, gridSpacing));

		// Listen for when the user selects another cell.

		colorTable.getSelectionModel().addListSelectionListener(this);

		// Configure all of the columns to render the colors.

		TableColumnModel columnModel = colorTable.getColumnModel();
		int columnCount = columnModel.getColumnCount();
		// Column moves fire on the column model's selection, not the table's row selection.
		// Listening to both catches a move in either direction.
		columnModel.getSelectionModel().addListSelectionListener(this);
		for (int i = 0; i < columnCount; i++)
		{
			TableColumn column = columnModel.getColumn(i);
			column.setCellRenderer(this);
			column.setPreferredWidth(cellWidth);
		}

		// Add the color table to the content.

		main.add("Center", colorTable);

		// Add a sample display of the selected foreground and
		// background colors.

		sampleLabel = new JLabel("This is a text");
		if (foregroundIndex != -1) sampleLabel.setForeground(colors[foregroundIndex]);
		if (backgroundIndex != -1) sampleLabel.setBackground(colors[backgroundIndex]);
		sampleLabel.setOpaque(true);
		sampleLabel.setFont(new Font("Monospaced", Font.PLAIN, 24));
		sampleLabel.setPreferredSize(new Dimension(100, 65));
		// Must come after sampleLabel exists, since selecting fires valueChanged, which writes to
		// the label. Foreground is selected here, so the index is written back unchanged.
		selectIndex(foregroundIndex);
		main.add("South", sampleLabel);

		// Add the main panel to the dialog.

		parent.add("Center", main);

		return null;
	}

	protected boolean confirm ()
	{
		if (super.confirm())
		{
			// Copy over the selected forground and background colors.

			foregroundSetting.setValue(foregroundIndex);
			backgroundSetting.setValue(backgroundIndex);
			return true;
		}
		return false;
	}

	protected boolean cancel ()
	{
		if (super.cancel())
		{
			// Disable any colors that might have been defined.

			foregroundSetting.setValue(-1);
			backgroundSetting.setValue(-1);
			return true;
		}
		return false;
	}

	//
	//	Actions
	//

	void selectIndex (int index)
	{
		// Row-major layout. With 4 columns, index 7 is column 3, row 1. The column is set before
		// the row, so one event may pair the new column with the old row; the row change that
		// follows sets the final index. The -1 of no color clears the selection.
		if (index == -1) colorTable.clearSelection();
		else selectCell(index % columnCount, index / columnCount);
	}

	private void selectCell (int column, int row)
	{
		colorTable.setColumnSelectionInterval(column, column);
		colorTable.setRowSelectionInterval(row, row);
	}

	//
	//	TableModel Interface
	//

	public int getRowCount ()
	{
		return rowCount;
	}

	public int getColumnCount ()
	{
		return columnCount;
	}

	public String getColumnName (int index)
	{
		return null;
	}

	public Class getColumnClass (int index)
	{
		return Color.red.getClass();
	}

	public boolean isCellEditable (int rowIndex, int columnIndex)
	{
		return false;
	}

	public Object getValueAt (int rowIndex, int columnIndex)
	{
		int index = rowIndex * columnCount + columnIndex;
		// Cells past the end of colors return null, and the renderer leaves them as plain panels.
		return index < colors.length ? colors[index] : null;
	}

	public void setValueAt (Object value, int rowIndex, int columnIndex)
	{
		/* No-op */
	}

	/**
	 * This model fires no change events, so listeners are not kept.
	 */
	public void addTableModelListener (TableModelListener listener)
	{
		/* No-op */
	}

	public void removeTableModelListener (TableModelListener listener)
	{
		/* No-op */
	}

	//
	//	TableCellRenderer Interface
	//

	public Component getTableCellRendererComponent (JTable table,
		Object value, boolean isSelected, boolean hasFocus,
		int row, int col)
	{
		// We will just return a normal JPanel to use to render
		// the individual cells.

		JComponent component = new JPanel();

		if (value != null)
		{
			// Set the background color of this panel.

			Color color = (Color) value;
			component.setBackground(color);

			// Follow these with a compound border of a wide outer
			// border and a narrow inner border.

			if (isSelected)
			{
				// The color for the outer border is the inverse
				// of the normal cell color.

				int red = color.getRed() ^ 0xFF;
				int green = color.getGreen() ^ 0xFF;
				int blue = color.getBlue() ^ 0xFF;
				component.setBorder(
					new CompoundBorder(
					BorderFactory.createLineBorder(
					new Color(red, green, blue), outerBorderWidth),
					BorderFactory.createLineBorder(Color.white, innerBorderWidth)));
			}
		}

		// Return the panel as the component for the cell.

		return component;
	}

	//
	//	ListSelectionListener Interface
	//

	public void valueChanged (ListSelectionEvent evt)
	{
		// Get the row and column where the user just clicked.

		int rowIndex = colorTable.getSelectedRow();
		int columnIndex = colorTable.getSelectedColumn();
		// -1 means nothing is selected in that direction, which happens between the column and row
		// updates.
		if (rowIndex != -1 && columnIndex != -1)
		{
			// Get the color that we have selected.

			int index = rowIndex * columnCount + columnIndex;

			// Empty cells at the end of the grid hold no color.

			if (index >= colors.length) return;
			// The selected radio button decides which index a click changes.
			if (foregroundButton.isSelected())
			{
				foregroundIndex = index;
				sampleLabel.setForeground(colors[index]);
			}
			else
			{
				backgroundIndex = index;
				sampleLabel.setBackground(colors[index]);
			}
		}
	}

	//
	//	Test Code
	//

	public static void main (String argv[])
	{
		// Get the default color scheme.

		MessageRenderer.initColors();

		// Create the color chooser.

		new ColorChooser(null, false, MessageRenderer.mircColors,
			new MutableInt(1), new MutableInt(0));
	}
}
