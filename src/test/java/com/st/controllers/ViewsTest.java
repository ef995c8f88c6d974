/*
 * Drives the memory, sector, option bytes and external loader views through connect and disconnect
 * against the described hardware. chooseLoader writes a placeholder .stldr file beside HARDWARE
 * and enters its path the way pressing Enter would. readAt reads through the memory view's own
 * address field and Read button. Tests check the first memory line, the sector count, the option
 * bytes and a read at an external address. Others check MPU partitions over USB versus the last
 * TSV file kept in preferences, and the cleared state after disconnect.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.edition.EditionWindow;
import com.st.ob.OptionBytesWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** The memory, sector, option bytes and external loader views */
class ViewsTest extends FxTest {

	/**
	 * The singleton instance is the same view that the split pane shows, so its fields can be
	 * driven directly.
	 */
	private final EditionWindow memory = EditionWindow.getInstance();

	private List<String> memoryLines() {
		// The copy gives assertions a snapshot, not the live list the view keeps changing.
		return fx(() -> List.copyOf(memory.content.getItems()));
	}

	/** Reads the memory view at address, as its Read button does, then sets the flash start back */
	private String readAt(String address) {
		return fx(() -> {
			memory.address.setText(address);
			memory.read.fire();
			memory.address.setText("0x08000000");
			// Resetting the field changes only its text, so item 0 is still the line read at the
			// requested address.
			return memory.content.getItems().get(0);
		});
	}

	private void chooseLoader() throws Exception {
		Path loader = Files.writeString(HARDWARE.resolveSibling("Demo_Loader.stldr"), "loader");
		fire("el");
		fx(() -> {
			TextField path = node("loaderPath");
			path.setText(loader.toString());
			// An ActionEvent on the field runs its onAction handler, as pressing Enter would.
			path.fireEvent(new javafx.event.ActionEvent());
			return null;
		});
	}

	@Test
	void connectionFillsMemorySectorsOptionBytesAndAppliesLoader() throws Exception {
		chooseLoader();
		autoMode();
		connect();
		// Only the address and the first four bytes are compared; the rest of the line is ignored.
		assertEquals("0x08000000 : 12 34 56 FF", memoryLines().get(0).substring(0, 24));
		assertEquals(2, fx(() -> this.<TableView<?>>node("internalSectors").getItems().size()));
		fire("ob");
		assertEquals(List.of("RDP = 0xAA", "WRP = 0xFFF"),
				fx(() -> List.copyOf(((OptionBytesWindow) this.<SplitPane>node("splitPane").getItems().get(0)).optionBytes.getItems())));
		// This address can be read here only because the chosen loader was applied when
		// connecting.
		assertTrue(readAt("0x90000000").startsWith("0x90000000 : FF FF"));
	}

	@Test
	void mpuTargetShowsPartitionsOverUsbAndLastTsvOtherwise() throws Exception {
		// Replaces the target with an MPU that has two partitions, each given as id, size, option
		// and name.
		hardware(PROBES + PORTS + "target 0x500 0 0 MPU Cortex-A7 DEMO-MP1\npartition 1 256 KB P fsbl1\npartition 3 2 MB P ssbl\n");
		select("targetInterface", "USB");
		connect();
		// Each partition line becomes id, name, size and option joined by two spaces, so "1 256 KB
		// P fsbl1" shows as "1  fsbl1  256 KB  P".
		assertEquals(List.of("1  fsbl1  256 KB  P", "3  ssbl  2 MB  P"), memoryLines());
		assertFalse(visible("ob") || visible("prog") || visible("el") || visible("memEdit"));
		fire("connection");

		// User preferences outlive the test run, so any existing LAST_TSV is saved and restored in
		// the finally block.
		Preferences prefs = Preferences.userNodeForPackage(EditionWindow.class);
		String kept = prefs.get(EditionWindow.LAST_TSV, null);
		Path tsv = Files.writeString(HARDWARE.resolveSibling("layout.tsv"), "Opt\tId\tName\nP\t0x01\tfsbl1\n");
		prefs.put(EditionWindow.LAST_TSV, tsv.toString());
		try {
			select("targetInterface", "ST-LINK");
			connect();
			// Over ST-LINK the MPU target shows the stored TSV file's lines unchanged.
			assertEquals(List.of("Opt\tId\tName", "P\t0x01\tfsbl1"), memoryLines());
		} finally {
			if (kept == null)
				prefs.remove(EditionWindow.LAST_TSV);
			else
				prefs.put(EditionWindow.LAST_TSV, kept);
		}
	}

	@Test
	void disconnectClearsInfoAndMemoryAndRemovesLoader() throws Exception {
		chooseLoader();
		autoMode();
		connect();
		fire("connection");
		// After disconnect the device fields fall back to "_" placeholders.
		assertEquals(List.of("_", "_", "_", "Connect"), List.of(text("deviceName"), text("deviceId"), text("flashSize"), text("connection")));
		assertTrue(text("connectedLed").contains("Not connected"));
		assertFalse(fx(() -> node("stlinkConfig").isDisable() || node("stlinkRefresh").isDisable()));
		assertEquals(List.of(), memoryLines());

		select("targetInterface", "UART");
		connect();
		// The loader was removed on disconnect, so reading the external address over UART now
		// fails.
		assertTrue(readAt("0x90000000").startsWith("Cannot read"));
	}

	@Test
	void choosingALoaderShowsItsName() throws Exception {
		chooseLoader();
		assertEquals("Demo_Loader.stldr", text("selectedLoader"));
		// The chosen path is also kept in a static field of the controller.
		assertTrue(ExternalWindowController.externalLoaderPath.endsWith("Demo_Loader.stldr"));
	}
}
