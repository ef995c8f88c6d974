/*
 * Starts the JavaFX application: start loads the main window's FXML layout, resolved next to this
 * class's package, and shows it in a 1150 by 720 scene.
 */
package com.st;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start class: shows the main window
 */
public class Main extends Application {

	@Override
	public void start(Stage stage) throws IOException {
		Parent root = FXMLLoader.load(Main.class.getResource("controllers/MainWindow.fxml"));
		stage.setTitle("Programmer");
		stage.setScene(new Scene(root, 1150, 720));
		stage.show();
	}

	public static void main(String[] args) {
		// launch calls start on the FX application thread.
		launch(args);
	}
}
