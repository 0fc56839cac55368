/*
 * Base for panels whose Swing content is built lazily on the first getContent call: build sets
 * content, which is wrapped in a scroll pane unless it already is one and given a centered blue
 * title border. unload only marks the panel stale, and the next getContent then calls load instead
 * of rebuilding. SizedPanel is a GridBagLayout panel whose minimum and preferred sizes never fall
 * below the owner's 300 by 400, and addComponent places children in such grids.
 */
package app.irc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

abstract class PanelBase {
	protected JComponent content = null;
	protected TreeItemNode treeNode = null;
	protected boolean needsRefresh = false;

	abstract String getTitle();
	abstract void build();
	abstract void load();
	abstract boolean validate();
	abstract void save();

	public JComponent getContent() {
		if(content == null) {
			// build must assign content; load is not called on first creation, so build also fills
			// in the initial values.
			build();

			// An already scrollable build result is used as is, avoiding nested scroll panes.
			if(!(content instanceof JScrollPane)) {
				content = new JScrollPane(content);
			}

			Font font = content.getFont();
			// The title font keeps the component's own style and is only 4 points larger.
			Font titleFont = new Font(font.getName(), font.getStyle(), font.getSize() + 4);

			content.setBorder(BorderFactory.createTitledBorder(BorderFactory.
																													createEmptyBorder(), getTitle(),
																													TitledBorder.CENTER, TitledBorder.ABOVE_TOP,
																													titleFont,
																													Color.blue));
			// A fresh build counts as loaded, so a refresh pending from an earlier unload is
			// dropped.
			needsRefresh = false;
		}
		else if(needsRefresh) {
			// After unload the existing component is reloaded rather than rebuilt.
			load();
			needsRefresh = false;
		}

		return content;
	}

	// returns the component without creating it;
	// meant to access the plain component not yet
	// added to a frame
	public JComponent getComponent() {
		return content;
	}

	public boolean isCreated() {
		return content != null;
	}

	public TreeItemNode getNode() {
		if(treeNode == null) {
			treeNode = new TreeItemNode(this);
		}

		return treeNode;
	}

	public void unload() {
		needsRefresh = true;
	}

	public void addComponent(JPanel parent, JComponent child, int x, int y, int width, int height) {
		// Default weights are 100 and 100; children are anchored west and fill only horizontally,
		// so they stretch in width but not in height.
		addComponent(parent, child, x, y, width, height, 100, 100);
	}

	public void addComponent(JPanel parent, JComponent child, int x, int y, int width, int height,
													 int weightx, int weighty) {
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		constraints.weightx = weightx;
		constraints.weighty = weighty;

		parent.add(child, constraints);
	}

	public int getFixedWidth() {
		return minWidth;
	}

	public int getFixedHeight() {
		return minHeight;
	}

	private int minWidth = 300;
	private int minHeight = 400;

	static class SizedPanel extends JPanel {
		private final PanelBase owner;

		public SizedPanel(PanelBase owner) {
			// require GridBagLayout for this
			super(new GridBagLayout());

			this.owner = owner;
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(owner.minWidth, owner.minHeight);
		}

		@Override
		public Dimension getPreferredSize() {
			// E.g. a layout wanting 250 by 500 reports 300 by 500.
			Dimension preferredSize = super.getPreferredSize();
			return new Dimension(Math.max(preferredSize.width,
																		owner.minWidth), Math.max(preferredSize.height,
																															owner.minHeight));
		}
	}
}
