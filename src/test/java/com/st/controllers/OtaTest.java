/*
 * Tests the OTA connection over a pseudo-terminal pair that socat creates before each test, with
 * links named ttyBoard and ttySilent beside the HARDWARE path. The setup waits for both links,
 * lists them as UART ports (only ttyBoard with the ota word), refreshes the ports and selects OTA.
 * Tests check the connect button text, whether the tools are disabled, the RF updater window, and
 * whether this process holds the board terminal open, found by scanning /proc/self/fd. After each
 * test socat is killed and every window except the main stage is hidden, so windows do not carry
 * over into the next test.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** OTA session, firmware upgrade tool and OTA updater, on a socat pseudo-terminal pair */
class OtaTest extends FxTest {

	private final Path board = HARDWARE.resolveSibling("ttyBoard");
	private final Path silent = HARDWARE.resolveSibling("ttySilent");
	private Process socat;

	@BeforeEach
	void openPseudoTerminals() throws Exception {
		// raw,echo=0 passes bytes through unchanged and echoes nothing back, and link= gives fixed
		// paths. socat creates the links after start returns, so the next line waits for them.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + board, "pty,raw,echo=0,link=" + silent).start();
		waitFor(() -> Files.exists(board) && Files.exists(silent));
		hardware("uart " + board + " ota\nuart " + silent + "\n" + TARGET);
		fire("uartRefresh");
		select("targetInterface", "OTA");
	}

	@AfterEach
	void closePseudoTerminals() {
		socat.destroy();
		fx(() -> {
			// The list is copied first because hiding a window removes it from the live getWindows
			// list that the stream would still be reading.
			List.copyOf(Window.getWindows()).stream().filter(w -> w != stage).forEach(Window::hide);
			return null;
		});
	}

	/** Whether this process holds the pseudo-terminal behind link open */
	private static boolean isOpen(Path link) throws Exception {
		// The link resolves to the real /dev/pts device, which is what the fd symlinks point at.
		Path device = link.toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.map(OtaTest::target).anyMatch(device::equals);
		}
	}

	private static Path target(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (IOException closed) {
			// An fd can close between the listing and this read, for example the directory
			// stream's own. Null never equals the device, so anyMatch skips it.
			return null;
		}
	}

	private boolean rfUpdaterShown() {
		return fx(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && w instanceof Stage && "RF updater".equals(((Stage) w).getTitle())));
	}

	@Test
	void otaSessionOpensThePortAndDisablesTools() throws Exception {
		select("port", board.toString());
		connect();
		assertEquals("Disconnect", text("connection"));
		assertTrue(fx(() -> node("massErase").isDisable() && node("memEdit").isDisable()));
		assertTrue(isOpen(board));
		assertTrue(rfUpdaterShown());

		fire("connection");
		assertFalse(fx(() -> node("massErase").isDisable() || node("memEdit").isDisable()));
		assertFalse(isOpen(board));

		// The silent terminal leaves the button at Connect and is not held open.
		select("port", silent.toString());
		connect();
		assertEquals("Connect", text("connection"));
		assertFalse(isOpen(silent));

		select("port", board.toString());
		connect();
		// Switching away from OTA while connected ends the session: the button reverts, the tools
		// are enabled again and the port is released.
		select("targetInterface", "UART");
		assertEquals("Connect", text("connection"));
		assertFalse(fx(() -> node("massErase").isDisable() || node("memEdit").isDisable()));
		assertFalse(isOpen(board));
	}

	@Test
	void upgradeWithoutTheToolSaysItIsNotFound() {
		// Sent with runLater so this thread does not wait for the click; the next line answers the
		// dialog it opens with OK and checks its text.
		Platform.runLater(() -> ((Button) node("upgrade")).fire());
		assertEquals("STLinkUpgrade.jar not found", answer(ButtonType.OK));
	}

	@Test
	void otaUpdaterOpensTheChosenPort() throws Exception {
		select("port", board.toString());
		fire("updaterOta");
		assertTrue(isOpen(board));
		assertTrue(rfUpdaterShown());
	}
}
