package com.st.controllers;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Controller of the external loader view: the loader applied at each ST-LINK connection
 */
public class ExternalWindowController {

	/** Path of the chosen external loader, or null */
	public static String externalLoaderPath = null;

	/** The connection panel, which shows the loader's name */
	public ConfigController configController;

	@FXML
	private TextField loaderPath;

	/** Chooses the loader file typed in loaderPath */
	@FXML
	private void selectLoader() {
		File file = new File(loaderPath.getText().trim());
		if (!file.isFile()) {
			Alert message = new Alert(Alert.AlertType.ERROR, "Loader not found: " + file);
			message.setHeaderText(null);
			message.initOwner(loaderPath.getScene().getWindow());
			message.showAndWait();
			return;
		}
		externalLoaderPath = file.getAbsolutePath();
		configController.setLoaderName(file.getName());
	}

	@FXML
	private void browseLoader() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Choose an external loader");
		File file = chooser.showOpenDialog(loaderPath.getScene().getWindow());
		if (file != null) {
			loaderPath.setText(file.getPath());
			selectLoader();
		}
	}
}
