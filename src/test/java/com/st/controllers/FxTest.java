package com.st.controllers;

import static org.junit.jupiter.api.Assertions.fail;

import com.st.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the main window as the start class does, on simulated hardware that each test writes to
 * the stand-in's file, and drives it as a user would
 */
abstract class FxTest {

	static final Path HARDWARE = Paths.get(System.getenv("PROGRAMMER_SIM_FILE"));
	static final String PROBES = "stlink SN-BRIDGE V3J7M2 3.25 1 2 0 24000,8000,3300 21333,16000\n"
			+ "stlink SN-PLAIN V2J37S7 3.22 0 0 0 4000,1800 9000,4500,2250\n";
	static final String PORTS = "uart /dev/ttyTEST0\nuart /dev/ttyTEST1\ndfu USB1 DFU-SN-1\n";
	static final String TARGET = "target 0x413 1024 0 MCU Cortex-M4 DEMO-F4\n";
	static final String BOARD = PROBES + PORTS + TARGET + "memory flash.bin\nob RDP 0xAA\nob WRP 0xFFF\n"
			+ "sector 0 0x08000000 0x4000\nsector 1 0x08004000 0x4000\n";

	Stage stage;

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void openMainWindow() throws Exception {
		hardware(BOARD);
		Files.write(HARDWARE.resolveSibling("flash.bin"), new byte[] { 0x12, 0x34, 0x56 });
		stage = fx(() -> {
			Stage s = new Stage();
			new Main().start(s);
			return s;
		});
	}

	@AfterEach
	void closeMainWindow() {
		if ("Disconnect".equals(text("connection")))
			fire("connection");
		// As a new start of the program would have them
		ExternalWindowController.externalLoaderPath = null;
		ConfigController.lastInterface = 0;
		fx(() -> {
			stage.close();
			return null;
		});
	}

	static void hardware(String text) throws Exception {
		Files.writeString(HARDWARE, text);
	}

	/** Runs on the FX thread and waits for the result */
	static <T> T fx(Callable<T> action) {
		FutureTask<T> task = new FutureTask<T>(action);
		try {
			if (Platform.isFxApplicationThread())
				return action.call();
			Platform.runLater(task);
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until value gives neither null nor false */
	static <T> T waitFor(Callable<T> value) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			T result = fx(value);
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return fail("timed out");
	}

	/** Answers the dialog that shows and gives its text */
	static String answer(ButtonType button) {
		DialogPane pane = waitFor(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
		return fx(() -> {
			((Button) pane.lookupButton(button)).fire();
			return pane.getContentText();
		});
	}

	@SuppressWarnings("unchecked")
	<T extends Node> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	String text(String id) {
		return fx(() -> ((Labeled) node(id)).getText());
	}

	boolean visible(String id) {
		return fx(() -> node(id).isVisible());
	}

	<T> void select(String id, T item) {
		fx(() -> {
			this.<ComboBox<T>>node(id).getSelectionModel().select(item);
			return null;
		});
	}

	void fire(String id) {
		fx(() -> {
			((ButtonBase) node(id)).fire();
			return null;
		});
	}

	/** Ticks Automatic mode in the programming view, so connections read the memory */
	void autoMode() {
		fire("prog");
		fx(() -> {
			this.<CheckBox>node("autoMode").setSelected(true);
			return null;
		});
	}

	/** Fires Connect and waits until the connection has ended, well or not */
	void connect() {
		fire("connection");
		waitFor(() -> !node("connection").isDisable());
	}
}
