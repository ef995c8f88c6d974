package com.st.controllers;

import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.ob.OptionBytesWindow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;

/**
 * Controller of the main window: the tool buttons, the current tool view and the connection panel
 */
public class MainWindowController implements Initializable {

	@FXML
	public Button memEdit;
	@FXML
	public Button prog;
	@FXML
	public Button ob;
	@FXML
	public Button el;
	@FXML
	public Button massErase;

	/** Item 0 the current tool view, item 1 the connection panel */
	@FXML
	public SplitPane splitPane;

	@FXML
	public ProgressBar progressBar;

	@FXML
	private Label connectedLed;

	@FXML
	private Label glitchesMonitor;

	/** Controller of the included connection panel (fx:id configPanel) */
	@FXML
	private ConfigController configPanelController;

	public OptionBytesWindow optionBytes;

	private Node programmingView;
	private Node externalView;

	/** {@inheritDoc} */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		FXMLLoader progLoader = new FXMLLoader(getClass().getResource("ProgrammingWindow.fxml"));
		FXMLLoader externalLoader = new FXMLLoader(getClass().getResource("ExternalWindow.fxml"));
		try {
			programmingView = progLoader.load();
			externalView = externalLoader.load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ExternalWindowController externalController = externalLoader.getController();
		externalController.configController = configPanelController;
		EditionWindow.getInstance().configController = configPanelController;
		configPanelController.setMainController(this);
		configPanelController.setProgrammingController(progLoader.getController());

		optionBytes = new OptionBytesWindow(configPanelController, this);
		splitPane.getItems().add(0, optionBytes);
		splitPane.setDividerPositions(0.55);

		memEdit.setOnAction(event -> showTool(EditionWindow.getInstance()));
		prog.setOnAction(event -> showTool(programmingView));
		ob.setOnAction(event -> showTool(optionBytes));
		el.setOnAction(event -> showTool(externalView));
		massErase.setOnAction(event -> {
			Programmer.getInstance().MassErase();
			EditionWindow.getInstance().readMainMemory();
		});
		setConnectedLed(false);
	}

	/** Shows a tool view at item 0 of splitPane, keeping the divider */
	private void showTool(Node view) {
		double pos = splitPane.getDividers().get(0).getPosition();
		splitPane.getItems().set(0, view);
		splitPane.getDividers().get(0).setPosition(pos);
	}

	/** -1 connecting (indeterminate), 1 done, 2 failed */
	public void setProgress(int state) {
		progressBar.setStyle(state == 2 ? "-fx-accent: red;" : "");
		progressBar.setProgress(state == 2 ? 1 : state);
	}

	public void setConnectedLed(boolean isConnected) {
		connectedLed.setText(isConnected ? "\u25CF Connected" : "\u25CF Not connected");
		connectedLed.setStyle(isConnected ? "-fx-text-fill: green;" : "-fx-text-fill: gray;");
	}

	/** true hides the option bytes button; those tools serve MCU targets */
	public void setObVisibility(boolean isHidden) {
		ob.setVisible(!isHidden);
	}

	public void setProgVisibility(boolean isHidden) {
		prog.setVisible(!isHidden);
	}

	public void setElVisibility(boolean isHidden) {
		el.setVisible(!isHidden);
	}

	public void setMeVisibility(boolean isHidden) {
		memEdit.setVisible(!isHidden);
	}

	/**
	 * Shows whether the connection monitor watches the device for glitches, once the start or stop
	 * of the monitor that calls this is over
	 */
	public void refreshGlitchesMonitor() {
		Platform.runLater(() -> glitchesMonitor
				.setText(configPanelController.isConnected ? "Connection monitor on" : "Connection monitor off"));
	}
}
