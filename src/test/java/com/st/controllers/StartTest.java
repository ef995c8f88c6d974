/*
 * Checks the main window right after start against the inherited hardware description: the
 * last-used interface, probe serial numbers, target voltage, serial ports and USB serial number.
 * It then checks that each tool button puts its own view first in the split pane. Other tests
 * switch interfaces to check which config pane shows, and that OTA forces parity to None and locks
 * it. They also check that the I2C speed mode sets the baud choices and the limits that typed
 * spinner text is clamped to.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.edition.EditionWindow;
import com.st.ob.OptionBytesWindow;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Start, choice of interface, I2C and CAN settings */
class StartTest extends FxTest {

	@Test
	void startShowsLastInterfaceAndScansAndToolViews() {
		assertEquals("ST-LINK", fx(() -> this.<ComboBox<String>>node("targetInterface").getValue()));
		assertEquals(List.of("SN-BRIDGE", "SN-PLAIN"), fx(() -> List.copyOf(this.<ComboBox<String>>node("serialNumber").getItems())));
		assertEquals("3.25 V", text("targetVoltage"));
		assertEquals(List.of("/dev/ttyTEST0", "/dev/ttyTEST1"), fx(() -> List.copyOf(this.<ComboBox<String>>node("port").getItems())));
		assertEquals("DFU-SN-1", text("usbSN"));

		SplitPane split = node("splitPane");
		fire("memEdit");
		// assertSame checks that the memory view is the singleton instance itself, not a copy.
		assertSame(EditionWindow.getInstance(), fx(() -> split.getItems().get(0)));
		fire("prog");
		// The program and loader views are identified by an id that can be looked up inside them.
		assertTrue(fx(() -> split.getItems().get(0).lookup("#internalSectors") != null));
		fire("el");
		assertTrue(fx(() -> split.getItems().get(0).lookup("#loaderPath") != null));
		fire("ob");
		assertTrue(fx(() -> split.getItems().get(0) instanceof OptionBytesWindow));
	}

	@Test
	void interfaceShowsOnlyItsPaneAndOtaLocksParity() {
		select("targetInterface", "UART");
		assertTrue(visible("uartConfig"));
		assertFalse(visible("stlinkConfig") || visible("usbConfig"));
		select("targetInterface", "USB");
		assertTrue(visible("usbConfig"));
		assertFalse(visible("stlinkConfig") || visible("uartConfig"));
		select("targetInterface", "OTA");
		assertTrue(visible("uartConfig"));
		assertEquals("None", fx(() -> this.<ComboBox<String>>node("parity").getValue()));
		assertTrue(fx(() -> node("parity").isDisable()));
		select("targetInterface", "UART");
		// Going back to UART unlocks parity again.
		assertFalse(fx(() -> node("parity").isDisable()));
		select("targetInterface", "ST-LINK");
		assertTrue(visible("stlinkConfig"));
	}

	@Test
	void i2cSpeedModesAndTypedValuesAreClamped() {
		select("speedMode", "Standard");
		assertEquals(List.of(100), fx(() -> List.copyOf(this.<ComboBox<Integer>>node("i2cBaudrate").getItems())));
		// In Standard mode the rise time limit is 1000, so typing 5000 below gives 1000, and fall
		// time 500 is cut to 300.
		assertEquals(1000, max("riseTime"));
		assertEquals("1000", type("riseTime", "5000"));
		assertEquals("300", type("fallTime", "500"));
		select("speedMode", "Fast");
		assertEquals(List.of(100, 400), fx(() -> List.copyOf(this.<ComboBox<Integer>>node("i2cBaudrate").getItems())));
		// In Fast mode the rise time limit drops to 300, so 500 becomes 300. Empty text reads back
		// as 0, and filter bank 20 is cut to 13.
		assertEquals("300", type("riseTime", "500"));
		assertEquals("0", type("fallTime", ""));
		assertEquals("13", type("filterBank", "20"));

		TextField address = node("i2cAddress");
		fx(() -> {
			// The trailing z and ! are dropped, leaving the hex text 0x3A.
			address.setText("0x3Az!");
			return null;
		});
		assertEquals("0x3A", fx(address::getText));
	}

	private int max(String spinner) {
		// The cast is needed because getMax exists only on the integer value factory, not on the
		// general SpinnerValueFactory.
		return fx(() -> ((IntegerSpinnerValueFactory) this.<Spinner<Integer>>node(spinner).getValueFactory()).getMax());
	}

	/** Types text into a spinner's editor and gives the text once clamped */
	private String type(String spinner, String text) {
		// The write and the read are separate FX-thread tasks, so the read sees the editor text
		// after the write has been handled.
		fx(() -> {
			this.<Spinner<Integer>>node(spinner).getEditor().setText(text);
			return null;
		});
		return fx(() -> this.<Spinner<Integer>>node(spinner).getEditor().getText());
	}
}
