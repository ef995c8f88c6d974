package com.st.edition;

import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.files.PartitionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Memory view: the target's memory in hex, the partitions of an MPU target over USB, or the rows
 * of a flash-layout (TSV) file
 */
public class EditionWindow extends VBox {

	/** Preference key of the flash-layout file last used */
	public static final String LAST_TSV = "lastTsv";

	private static EditionWindow instance = null;

	public TextField address = new TextField("0x08000000");
	public TextField size = new TextField("0x400");
	public Button read = new Button("Read");
	public ListView<String> content = new ListView<String>();

	/** The connection panel, whose partition list is shown for MPU targets */
	public ConfigController configController;

	private EditionWindow() {
		read.setOnAction(event -> readMainMemory());
		HBox bar = new HBox(5, new Label("Address"), address, new Label("Size"), size, read);
		getChildren().addAll(bar, content);
		VBox.setVgrow(content, Priority.ALWAYS);
	}

	public static EditionWindow getInstance() {
		if (instance == null)
			instance = new EditionWindow();
		return instance;
	}

	/** Reads the memory at address and size, 16 bytes a line; the partitions of an MPU target over USB */
	public void readMainMemory() {
		Programmer programmer = Programmer.getInstance();
		content.getItems().clear();

		if (programmer.isMPU && ConfigController.isDFUInterface) {
			for (PartitionInfo p : configController.partitionInfoG)
				content.getItems().add(p.partId + "  " + p.partitionName + "  " + p.partSize + " " + p.partSizeUnit
						+ "  " + p.accessRights);
			return;
		}

		byte[] data;
		int start;
		try {
			start = Long.decode(address.getText().trim()).intValue();
			data = programmer.ReadMemory(start, Integer.decode(size.getText().trim()));
		} catch (NumberFormatException e) {
			content.getItems().add("Invalid address or size");
			return;
		}
		if (data == null) {
			content.getItems().add("Cannot read memory at " + address.getText());
			return;
		}
		for (int i = 0; i < data.length; i += 16) {
			StringBuilder line = new StringBuilder(String.format("0x%08X :", start + i));
			for (int j = i; j < i + 16 && j < data.length; j++)
				line.append(String.format(" %02X", data[j]));
			content.getItems().add(line.toString());
		}
	}

	public void clearMainMemory() {
		content.getItems().clear();
	}

	public void disableRead(boolean isDisabled) {
		read.setDisable(isDisabled);
	}

	/** Shows the rows of the flash-layout file last used; with none kept, asks for one and keeps it */
	public void openLastTsvDirectly() {
		Preferences prefs = Preferences.userNodeForPackage(EditionWindow.class);
		String last = prefs.get(LAST_TSV, null);
		File file = last == null ? null : new File(last);

		if (file == null || !file.exists()) {
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Open a flash layout");
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Flash layout (*.tsv)", "*.tsv"));
			file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
			if (file == null)
				return;
			prefs.put(LAST_TSV, file.getPath());
		}

		content.getItems().clear();
		try {
			content.getItems().addAll(Files.readAllLines(file.toPath()));
		} catch (IOException e) {
			content.getItems().add("Cannot read " + file);
		}
	}
}
