/*
 * Shows a modal dialog from inside its constructor that lets the user pick one conversion profile
 * from the ConversionConfig, with the chosen profile's details shown as HTML below the list. Each
 * profile becomes an Info holding its map key, its display name and its HTML text.
 * itemStateChanged keeps selected and the text pane in step with the combo box. The constructor
 * returns only after OK is pressed or the window is closed; isOk() then tells whether OK was
 * pressed, and getSelected() gives the chosen key.
 */
package com.belmevik.swingftpuploader.gui;

import com.belmevik.swingftpuploader.config.ConversionConfig;
import com.belmevik.swingftpuploader.config.ProfileData;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextPane;

public class SelectProfile implements ItemListener {
	private final JComboBox<Info> profiles;
	private final JTextPane prop = new JTextPane();
	private final Info[] info;
	private boolean ok = false;
	private Info selected = null;

	public SelectProfile(UploaderUI ui, ConversionConfig cc) {
		// Entries follow the profile map's iteration order; at least one profile is needed, since
		// info[0] is preselected below.
		info = cc.getProfiles().entrySet().stream()
				.map(e -> new Info(e.getKey(), e.getValue().getName(), toText(e.getValue().getList())))
				.collect(Collectors.toList()).toArray(new Info[0]);
		profiles = new JComboBox<>(info);
		profiles.addItemListener(this);
		JDialog diag = new JDialog(ui.getFrame(), "Please Select Conversion Profile", true);
		diag.setLayout(new BorderLayout());
		diag.add(profiles, BorderLayout.NORTH);
		prop.setContentType("text/html");
		prop.setEditable(false);
		// The listener was added after the box was filled, so the first entry's state is set here
		// by hand.
		selected = info[0];
		prop.setText(info[0].getText());
		diag.add(prop, BorderLayout.CENTER);
		JButton button = new JButton("OK");
		diag.add(button, BorderLayout.SOUTH);
		// Closing the window instead leaves ok false.
		button.addActionListener(e -> {
			ok = true;
			diag.setVisible(false);
			diag.dispose();
		});
		diag.pack();
		diag.setModal(true);
		// Blocks here until the dialog is hidden, because it is modal.
		diag.setVisible(true);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A change fires DESELECTED for the old item and SELECTED for the new one, and only the
		// latter is handled.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			int index = profiles.getSelectedIndex();
			selected = info[index];
			prop.setText(selected.getText());
		}
	}

	/**
	 * Profiles are separated by a blank line and newlines become breaks: profiles "a\nb" and "c"
	 * give "<html>a<br>b<br><br>c</html>".
	 */
	private String toText(List<ProfileData> list) {
		return "<html>"
				+ list.stream().map(ProfileData::toString).collect(Collectors.joining("<br><br>")).replaceAll("\n", "<br>")
				+ "</html>";
	}

	/**
	 * The combo box shows each Info by name through toString, and getSelected returns its id.
	 */
	private static class Info {
		private final String id;
		private final String name;
		private final String text;

		public Info(String id, String name, String text) {
			super();
			this.id = id;
			this.name = name;
			this.text = text;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getSelected() {
		return selected.getId();
	}

	public void setSelected(Info selected) {
		this.selected = selected;
	}
}
