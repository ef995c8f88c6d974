package com.st.ob;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Option bytes view: the connected device's option bytes, name and value. Built at each MCU
 * connection, it ends the connection's busy state once they are read.
 */
public class OptionBytesWindow extends VBox {

	public ListView<String> optionBytes = new ListView<String>();

	public OptionBytesWindow(ConfigController configController, MainWindowController mainController) {
		getChildren().addAll(new Label("Option bytes"), optionBytes);
		VBox.setVgrow(optionBytes, Priority.ALWAYS);

		IProgrammer.optionByte[] list = Programmer.getInstance().GetOptionBytes();
		if (list != null)
			for (IProgrammer.optionByte ob : list)
				optionBytes.getItems()
						.add(Programmer.byteArrayToString(ob.name) + " = 0x" + Integer.toHexString(ob.value).toUpperCase());

		if (configController.isConnected) {
			configController.disableConnection(false);
			mainController.setProgress(1);
		}
	}
}
