/*
 * Checks the connection panel end to end against simulated hardware. Each test starts from
 * FxTest's BOARD description, rewrites the hardware file to change what a scan or connection
 * finds, then fires buttons and reads nodes by fx:id. Results that arrive later are awaited
 * through connect, answer or waitFor rather than read at once.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.edition.EditionWindow;

import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Scans and connections through the stand-in library */
class ConnectionTest extends FxTest {

	/**
	 * Copies the combo's items on the FX thread, giving a snapshot that later UI changes can't
	 * alter.
	 */
	private List<Object> items(String id) {
		return fx(() -> List.copyOf(this.<ComboBox<Object>>node(id).getItems()));
	}

	@Test
	void probeScanListsProbesAndSkipsOldFirmwareDuplicates() throws Exception {
		// The expected firmware, voltage and single access port come from SN-PLAIN's line in
		// PROBES.
		select("serialNumber", "SN-PLAIN");
		assertEquals("V2J37S7", text("firmwareVersion"));
		assertEquals("3.22 V", text("targetVoltage"));
		assertEquals(List.of(0), items("accessPort"));

		select("shared", "Enabled");
		// Both probes now report the same old firmware, and each is listed under the same warning
		// text instead of its serial number.
		hardware("stlink OLD1 V2J21 3.20 0 0 1 4000 9000\nstlink OLD2 V2J21 3.20 0 0 1 4000 9000\n");
		fire("stlinkRefresh");
		assertEquals(List.of("Old ST-LINK firmware version", "Old ST-LINK firmware version"), items("serialNumber"));

		hardware("");
		fire("stlinkRefresh");
		assertEquals(List.of("No ST-LINK detected"), items("serialNumber"));
	}

	@Test
	void portsFollowTheProbeAndJtagSwdListItsFrequencies() {
		// SN-BRIDGE, the first probe, is chosen at start and offers the bridge ports; its JTAG
		// frequencies are the last list on its line.
		assertEquals(List.of("JTAG", "SWD", "SPI", "I2C", "CAN"), items("stlinkPort"));
		assertEquals(List.of(0, 1), items("accessPort"));
		select("stlinkPort", "JTAG");
		assertEquals(List.of(21333, 16000), items("frequency"));
		for (String[] pane : new String[][] { { "SPI", "spiConfig" }, { "I2C", "i2cConfig" }, { "CAN", "canConfig" } }) {
			select("stlinkPort", pane[0]);
			assertTrue(visible(pane[1]));
			assertFalse(visible("debugConfig"));
		}

		// A probe without a bridge keeps only JTAG and SWD, and the frequencies become SN-PLAIN's
		// first list.
		select("serialNumber", "SN-PLAIN");
		assertEquals(List.of("JTAG", "SWD"), items("stlinkPort"));
		assertTrue(visible("debugConfig"));
		assertEquals(List.of(4000, 1800), items("frequency"));
	}

	@Test
	void uartScanKeepsTheChosenPort() throws Exception {
		select("port", "/dev/ttyTEST1");
		fire("uartRefresh");
		assertEquals("/dev/ttyTEST1", fx(() -> this.<ComboBox<String>>node("port").getValue()));
		hardware("");
		fire("uartRefresh");
		assertEquals(List.of("No COM detected"), items("port"));
	}

	@Test
	void usbScanShowsTheSerialNumber() throws Exception {
		assertEquals(List.of("USB1"), items("usbPort"));
		hardware("");
		fire("usbRefresh");
		assertEquals(List.of("No DFU detected"), items("usbPort"));
		assertEquals("_", text("usbSN"));
	}

	@Test
	void stlinkConnectionShowsDeviceAndLocksPanes() {
		select("stlinkPort", "JTAG");
		connect();
		assertEquals("Disconnect", text("connection"));
		// TARGET's 1024 KB of flash shows as 1 MB.
		assertEquals(List.of("DEMO-F4", "MCU", "0x413", "Cortex-M4", "1 MB"),
				List.of(text("deviceName"), text("deviceType"), text("deviceId"), text("cpuType"), text("flashSize")));
		assertTrue(text("connectedLed").contains("Connected"));
		assertTrue(fx(() -> node("stlinkConfig").isDisable() && node("stlinkRefresh").isDisable()));
		// The monitor label is set through Platform.runLater, so it is polled.
		waitFor(() -> text("glitchesMonitor").equals("Connection monitor on"));
	}

	@Test
	void flashSizeNotWholeMegabytesShowsKilobytes() throws Exception {
		// 1536 KB is 1.5 MB, not a whole number of megabytes, so the size stays in KB.
		hardware(PROBES + "target 0x450 1536 0 MCU Cortex-M7 DEMO-H7\n");
		connect();
		assertEquals("1536 KB", text("flashSize"));
		assertEquals("0x450", text("deviceId"));
	}

	@Test
	void bridgeConnectsOverSpiI2cCanAndRejectsInvalidAddress() {
		setAddress("0x3A");
		// Each pass connects, then fires connection again to disconnect; the loop ends on I2C, so
		// the invalid address below is tried there.
		for (String port : List.of("SPI", "CAN", "I2C")) {
			select("stlinkPort", port);
			connect();
			assertEquals("DEMO-F4", text("deviceName"));
			fire("connection");
		}
		setAddress("x");
		connect();
		assertEquals("Invalid address", answer(ButtonType.OK));
		assertEquals("Connect", text("connection"));
	}

	private void setAddress(String address) {
		fx(() -> {
			this.<TextField>node("i2cAddress").setText(address);
			return null;
		});
	}

	@Test
	void uartConnectsAndNeedsAPort() throws Exception {
		select("targetInterface", "UART");
		connect();
		assertEquals("0x413", text("deviceId"));
		fire("connection");

		// With only the target left, the rescan finds no COM port and connecting reports it.
		hardware(TARGET);
		fire("uartRefresh");
		connect();
		assertEquals("No COM detected", answer(ButtonType.OK));
		assertEquals("Connect", text("connection"));
	}

	@Test
	void connectionFailsThroughAProbeNoLongerThere() throws Exception {
		hardware(TARGET);
		connect();
		assertEquals("Connect", text("connection"));
		assertEquals("_", text("deviceName"));

		// With probes present, an id of 0x999 makes connecting report a database error.
		hardware(PROBES + "target 0x999\n");
		fire("connection");
		assertEquals("Corrupted Data base", answer(ButtonType.OK));
		assertEquals("Connect", text("connection"));
	}

	@Test
	void protectedTargetIsUnprotectedOnOkAndDroppedOnCancel() throws Exception {
		// The target line differs from TARGET in one field, and connecting now asks about read-out
		// protection; Cancel and OK both end disconnected.
		hardware(BOARD.replace(TARGET, "target 0x413 1024 1 MCU Cortex-M4 DEMO-F4\n"));
		fire("connection");
		assertTrue(answer(ButtonType.CANCEL).startsWith("Device is under Read Out Protection"));
		waitFor(() -> !node("connection").isDisable());
		assertEquals("Connect", text("connection"));

		fire("connection");
		answer(ButtonType.OK);
		waitFor(() -> !node("connection").isDisable());
		assertEquals("Connect", text("connection"));

		autoMode();
		connect();
		// substring(0, 21) keeps the 12-character "0x08000000 :" prefix plus the first three
		// bytes, " FF FF FF".
		assertEquals("0x08000000 : FF FF FF", fx(() -> EditionWindow.getInstance().content.getItems().get(0).substring(0, 21)));
	}

	@Test
	void lostProbeDisconnectsAndRescans() throws Exception {
		select("serialNumber", "SN-PLAIN");
		connect();
		assertEquals("Disconnect", text("connection"));
		// Only PROBES' first line stays, so SN-PLAIN vanishes; the monitor disconnects and the
		// rescan lists SN-BRIDGE alone.
		hardware(PROBES.split("\n")[0] + "\n" + PORTS + TARGET);
		waitFor(() -> text("connection").equals("Connect") && items("serialNumber").equals(List.of("SN-BRIDGE")));
		assertEquals("_", text("deviceName"));
	}
}
