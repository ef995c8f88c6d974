package com.st.controllers;

import com.fazecast.jSerialComm.SerialPort;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * RF updater of an OTA session: opens the chosen COM port and shows it until the port is closed
 */
public class RFController {

	/** Opens and closes the updater's COM port */
	public ComPortController controller = new ComPortController();

	/** The COM port of the updater */
	public SerialPort comPortSelected;

	private Stage window = new Stage();

	public RFController(String comport) {
		comPortSelected = controller.openComPort(comport);
	}

	public class ComPortController {

		public SerialPort openComPort(String name) {
			SerialPort port = SerialPort.getCommPort(name);
			if (port.openPort()) {
				window.setTitle("RF updater");
				window.setScene(new Scene(new Label("  RF updater: " + name + " open  "), 320, 80));
				window.show();
			} else {
				Alert message = new Alert(Alert.AlertType.ERROR, "Cannot open " + name);
				message.setHeaderText(null);
				message.showAndWait();
			}
			return port;
		}

		public void closeComPort(SerialPort port) {
			port.closePort();
			window.close();
		}
	}
}
