/*
 * Drives the JavaFX connection panel: it fills the interface, debug-port, SPI, I2C, CAN, UART and
 * USB selectors, scans for probes, COM ports and DFU devices through the Programmer singleton, and
 * connects or disconnects the target. A Connect click disables the controls and runs
 * DeviceConnection on a daemon thread. Its call() copies the chosen settings into the Programmer
 * parameter structures and calls the matching connect routine, and its succeeded() then updates
 * the main window, option bytes and memory views on the FX thread. After a full connection,
 * ConnectionMonitor polls the device every second and runs disconnect() and a rescan when it
 * drops. Static fields keep the last interface, modes, baud rate and COM port, so a recreated
 * panel reselects them, and setMainController has to run before any disconnect or monitor call
 * because those use mainController.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.files.PartitionInfo;
import com.st.ob.OptionBytesWindow;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Controller of the connection configuration panel
 */
public class ConfigController implements Initializable {

	@FXML
	public VBox configPanel;
	@FXML
	private Label selectedLoader;
	@FXML
	private ImageView infoBubble;

	/*********************
	 * Connection Buttons
	 ************************/
	@FXML
	private Button connection;

	/*********************
	 * Target Interface
	 ************************/
	@FXML
	private ComboBox<String> targetInterface;

	/*********************
	 * Interface Settings
	 ************************/
	@FXML
	private VBox stlinkConfig;

	@FXML
	private VBox uartConfig;

	@FXML
	private VBox usbConfig;

	@FXML
	private VBox debugConfig;

	/***** SPI *****/
	@FXML
	private VBox spiConfig;

	/***** I2C ****/
	@FXML
	private VBox i2cConfig;

	/*********************
	 * CAN
	 ************************/
	@FXML
	private VBox canConfig;

	@FXML
	private VBox otaConfig;
	/*********************
	 * Refresh buttons
	 ************************/
	@FXML
	private ComboBox<String> stlinkPort;

	@FXML
	private Button stlinkRefresh;

	@FXML
	private Button uartRefresh;

	@FXML
	private Button usbRefresh;

	@FXML
	private Button updaterOta;

	/*********************
	 * ST-LINK Settings
	 ************************/
	@FXML
	private ComboBox<String> serialNumber;

	@FXML
	private ComboBox<Integer> frequency;

	@FXML
	private ComboBox<String> mode;

	@FXML
	private ComboBox<Integer> accessPort;

	@FXML
	private ComboBox<String> shared;

	@FXML
	private ComboBox<String> resetMode;

	@FXML
	private Label firmwareVersion;

	@FXML
	private Label targetVoltage;

	/*********************
	 * SPI Settings
	 ************************/
	@FXML
	private ComboBox<Integer> spiBaudrate;

	@FXML
	private ComboBox<String> nss;

	@FXML
	private ComboBox<String> nsspulse;

	@FXML
	private ComboBox<String> delay;

	@FXML
	private ComboBox<String> spiDirection;

	@FXML
	private TextField i2cAddress;

	@FXML
	private ComboBox<Integer> i2cBaudrate;

	@FXML
	private ComboBox<String> speedMode;

	@FXML
	private Spinner<Integer> riseTime;

	@FXML
	private Spinner<Integer> fallTime;

	/*****************************
	 * CAN Settings
	 ******************************/
	@FXML
	private ComboBox<Integer> canBaudrate;

	@FXML
	private ComboBox<String> canFifo;

	@FXML
	private ComboBox<String> filterMode;

	@FXML
	private ComboBox<String> filterScale;

	@FXML
	private Spinner<Integer> filterBank;

	/*********************
	 * UART Settings
	 ************************/
	@FXML
	private ComboBox<String> port;

	@FXML
	private ComboBox<Integer> baudrate;

	@FXML
	private ComboBox<String> parity;

	@FXML
	private ComboBox<Byte> dataBits;

	@FXML
	private ComboBox<Float> stopBits;

	@FXML
	private ComboBox<String> flowControl;

	/*********************
	 * USB Settings
	 ************************/
	@FXML
	private ComboBox<String> usbPort;

	@FXML
	private Label usbSN;

	/*********************
	 * Device Info
	 ************************/
	@FXML
	private Label deviceName;

	@FXML
	private Label deviceType;

	@FXML
	private Label deviceId;

	@FXML
	private Label cpuType;

	@FXML
	private Label flashSize;

	/********************
	 * Other Windows
	 ************************/
	private MainWindowController mainController;
	private ProgrammingWindowController programmingController;

	private ExternalWindowController externalController;
	/********************
	 * Flags
	 ************************/
	public static int cMode = 0;
	/**
	 * Last reset-mode index, stored and restored the same way as cMode.
	 */
	public static int rMode = 0;
	/**
	 * Last UART/OTA baud rate, written by the synchronize methods and selected by value in
	 * initialize; it is always taken from the baud list, so it is found there again.
	 */
	public static int bRate = 115200;

	/**
	 * Set by DeviceConnection for every interface; succeeded() reads it to decide whether an MPU
	 * target gets its partition table read over DFU.
	 */
	public static boolean isDFUInterface = false;
	/**
	 * Switches the Connect button between connect() and disconnect(). Only
	 * DeviceConnection.succeeded sets it to true, on the OTA and full-connection paths, and
	 * disconnect clears it.
	 */
	public volatile boolean isConnected = false;
	public volatile boolean connectionFinished = false;

	/************************
	 * Connected Devices Info
	 **************************/
	private String[] firmwareVersions;
	private String[] targetsVoltage;
	private int[] accessPortNumber;
	/**
	 * One row per probe, holding the frequencies reported by the scan; selectPort fills the
	 * frequency combo from the row at selectedIndex, and the rows are null when no probe was
	 * found.
	 */
	private int[][] swdFrequencies;
	private int[][] jtagFrequencies;
	/**
	 * Index of the probe whose frequency rows selectPort uses; updated by selectProbe.
	 */
	private int selectedIndex = 0;
	private int[] oldFirmwares;
	private int[] bridges;
	private String[] usbSerialNumbers;

	/**
	 * Static, so a new monitor is only started when no earlier one, from any controller instance,
	 * is still alive.
	 */
	private static Thread checkThread = null;

	private Programmer programmer = Programmer.getInstance();

	/**
	 * Probe index saved across a rescan, so refresh can reselect the same entry.
	 */
	private int lastIndex = 0;
	public String connectInterface = null;
	/**
	 * Index into targetInterface (0 probe, 1 UART, 2 USB, 3 OTA); disconnect takes its OTA branch
	 * when this is 3.
	 */
	public static int lastInterface = 0;

	/**
	 * Set to true once a full connection is established and before memory is read, and set back to
	 * false by disconnect, so listeners can follow the connection state.
	 */
	public static SimpleBooleanProperty waitForConnection = new SimpleBooleanProperty(false);

	/**
	 * Debug-port name kept across a rescan; selectProbe reselects it if the rebuilt list still has
	 * it.
	 */
	private String lastPort = null;
	/**
	 * Last chosen COM port, shared across instances and restored by refreshUart after a scan.
	 */
	public static String lastCOM = null;
	private String lastUSB = null;

	/**
	 * Created for an OTA session on the selected COM port; disconnect's OTA branch closes that
	 * port through it.
	 */
	private RFController rfController = null;


	/**
	 * Partition table of an MPU target reached over DFU, rebuilt by fillAltSettingInfo.
	 */
	public ArrayList<PartitionInfo> partitionInfoG = new ArrayList<PartitionInfo>();

	/*****************************
	 * Initialization functions
	 ******************************/

	/** {@inheritDoc} */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The item order matters: the selected index is the interface code used by
		// selectInterface, DeviceConnection and disconnect, where 3 means OTA.
		targetInterface.getItems().addAll("ST-LINK", "UART", "USB", "OTA");
		targetInterface.getSelectionModel().select(lastInterface);
		// Firing the action runs selectInterface, so the pane of the restored interface is shown.
		Event.fireEvent(targetInterface, new ActionEvent());

		// The debug-port list starts empty. Selecting index 1 on an empty list has no effect, and
		// selectProbe fills the list later.
		stlinkPort.getItems().clear();
		stlinkPort.getSelectionModel().select(1);

		// Placeholder access port 0 until a probe is selected and reports its count.
		accessPort.getItems().add(0);
		mode.getItems().addAll("Normal", "Hot plug", "Under reset");
		resetMode.getItems().addAll("Software reset", "Hardware reset", "Core reset");
		shared.getItems().addAll("Disabled", "Enabled");

		// SPI rates in list order; index 6, selected below, is 375.
		spiBaudrate.getItems().addAll(24000, 12000, 6000, 3000, 1500, 750, 375, 187);
		nss.getItems().addAll("Soft", "Hard");
		nsspulse.getItems().addAll("No Pulse", "Pulse");
		delay.getItems().addAll("No delay", "Few microsecs");
		spiDirection.getItems().addAll("Full duplex", "RX only", "1 line RX", "1 line TX");

		// Fast is selected and then fired so that selectSpeed installs the Integer value factories
		// that the rise- and fall-time listeners below cast to.
		speedMode.getItems().addAll("Standard", "Fast");
		speedMode.getSelectionModel().select(1);

		riseTime.setEditable(true);
		fallTime.setEditable(true);

		Event.fireEvent(speedMode, new ActionEvent());

		// Keeps the rise-time text a number inside the factory range: non-digits are stripped,
		// empty text becomes the minimum and out-of-range values are clamped. The work is deferred
		// with runLater, so it runs after the current text change has been notified, and each
		// correction fires this listener again with a valid value. In Fast mode (0..300), typing
		// 45a gives 45 and 999 gives 300. Parsing as Double lets a long run of digits such as
		// 99999999999 still compare and clamp to the maximum.
		riseTime.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						int minValue = ((IntegerSpinnerValueFactory) riseTime.getValueFactory()).getMin();
						int maxValue = ((IntegerSpinnerValueFactory) riseTime.getValueFactory()).getMax();

						if (!newValue.matches("[0-9]*")) {
							riseTime.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
						} else if (newValue.isEmpty()) {
							riseTime.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) < minValue) {
							riseTime.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) > maxValue) {
							riseTime.getEditor().setText(Integer.toString(maxValue));
						}
					}
				});
			}
		});

		// Same clamping as the rise time, against fallTime's own factory, which is 0..300 in both
		// speed modes.
		fallTime.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						int minValue = ((IntegerSpinnerValueFactory) fallTime.getValueFactory()).getMin();
						int maxValue = ((IntegerSpinnerValueFactory) fallTime.getValueFactory()).getMax();

						if (!newValue.matches("[0-9]*")) {
							fallTime.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
						} else if (newValue.isEmpty()) {
							fallTime.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) < minValue) {
							fallTime.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) > maxValue) {
							fallTime.getEditor().setText(Integer.toString(maxValue));
						}
					}
				});
			}
		});

		// Text with any character other than a hex digit is reduced to hex digits and 'x', so a 0x
		// prefix survives. For example, 0x3G becomes 0x3, and synchronizeI2cConfig later parses
		// that with Integer.decode.
		i2cAddress.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					i2cAddress.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});

		// CAN rates are in kHz; synchronizeCANConfig multiplies them by 1000, and index 2,
		// selected below, is 125.
		canBaudrate.getItems().addAll(500, 250, 125);
		canFifo.getItems().addAll("FIFO 0", "FIFO 1");
		filterMode.getItems().addAll("Mask", "List");
		filterScale.getItems().addAll("16 bits", "32 bits");
		// Filter bank numbers run from 0 to 13, which also keeps byteValue() in
		// synchronizeCANConfig exact.
		filterBank.setValueFactory(new IntegerSpinnerValueFactory(0, 13));
		filterBank.getValueFactory().setValue(0);
		filterBank.setEditable(true);
		canBaudrate.getSelectionModel().select(2);
		canFifo.getSelectionModel().select(0);
		filterMode.getSelectionModel().select(0);
		filterScale.getSelectionModel().select(1);

		// Same clamping as the timing spinners, against 0..13; for example, 20 becomes 13 and an
		// empty field becomes 0.
		filterBank.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						int minValue = ((IntegerSpinnerValueFactory) filterBank.getValueFactory()).getMin();
						int maxValue = ((IntegerSpinnerValueFactory) filterBank.getValueFactory()).getMax();

						if (!newValue.matches("[0-9]*")) {
							filterBank.getEditor().setText(newValue.replaceAll("[^0-9]", ""));
						} else if (newValue.isEmpty()) {
							filterBank.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) < minValue) {
							filterBank.getEditor().setText(Integer.toString(minValue));
						} else if (Double.valueOf(newValue) > maxValue) {
							filterBank.getEditor().setText(Integer.toString(maxValue));
						}
					}
				});
			}
		});

		accessPort.getSelectionModel().select(0);
		// Restores the connection and reset modes stored in the static fields by the last
		// synchronizeStlinkConfig.
		mode.getSelectionModel().select(cMode);
		resetMode.getSelectionModel().select(rMode);

		shared.getSelectionModel().select(0);
		spiBaudrate.getSelectionModel().select(6);
		nss.getSelectionModel().select(0);
		nsspulse.getSelectionModel().select(0);
		delay.getSelectionModel().select(0);
		spiDirection.getSelectionModel().select(0);
		// Locked on Full duplex, because synchronizeSPIConfig always sends direction 0 whatever is
		// shown.
		spiDirection.setDisable(true);

		baudrate.getItems().addAll(1200, 2400, 4800, 9600, 14400, 19200, 38400, 56000, 57600, 115200, 230400, 460800,
				921600);
		parity.getItems().addAll("Even", "Odd", "None");
		dataBits.getItems().addAll((byte) 6, (byte) 7, (byte) 8);
		stopBits.getItems().addAll((float) 1, (float) 1.5, (float) 2);
		flowControl.getItems().addAll("Off", "Hardware", "Software");

		port.getSelectionModel().select(lastCOM);
		baudrate.getSelectionModel().select(new Integer(bRate));
		// The defaults are Even parity, 8 data bits (index 2), 1 stop bit and no flow control.
		parity.getSelectionModel().select(0);
		dataBits.getSelectionModel().select(2);
		stopBits.getSelectionModel().select(0);
		flowControl.getSelectionModel().select(0);

		// Data bits, stop bits and flow control stay fixed at those defaults; only the baud rate
		// and parity remain editable, and OTA also locks parity.
		dataBits.setDisable(true);
		stopBits.setDisable(true);
		flowControl.setDisable(true);
		
		Tooltip tooltip = new Tooltip("Enable shared mode allowing connection of two "
				+ "or more instances of STM32CubeProgrammer or other debugger to the same ST-LINK probe\n"
				+ "Note: This operation is less performant");
		
		Tooltip.install(infoBubble, tooltip);
		// Runs last because the scans read the shared, debug-port and COM selections set up above.
		refreshAllInterfaces();
	}

	/**
	 * Set main controller for communication with Main Window
	 */
	void setMainController(MainWindowController controller) {
		this.mainController = controller;
	}

	/*****************************
	 * GUI functions
	 ******************************/

	/** Set target interface type [ST-LINK/UART/USB/OTA] */
	@FXML
	private void selectInterface(ActionEvent event) {
		// Changing the interface while connected first fires the Connect button. That runs
		// disconnect() while lastInterface still names the old interface, so an OTA session is
		// closed through its own branch before lastInterface is updated below.
		if (isConnected)
			connection.fire();

		switch (targetInterface.getSelectionModel().getSelectedIndex()) {
		case 0:
			showStlinkConfig();
			lastInterface = 0;
			break;

		case 1:
			showUartConfig();
			parity.setDisable(false);
			lastInterface = 1;
			break;

		case 2:
			showUsbConfig();
			lastInterface = 2;
			break;
		case 3:
			showOtaConfig();
			// OTA forces parity None (index 2) and locks it; choosing UART again unlocks parity.
			parity.getSelectionModel().select(2);
			parity.setDisable(true);
			lastInterface = 3;
			break;

		default:
			break;

		}
	}

	/** Event handler on "Connection" button */
	@FXML
	private void fireConnect(ActionEvent event) {
		if (!isConnected)
			connect();
		else
			disconnect();
	}

	/** Start a device connection thread */
	public void connect() {

		// The connect controls and memory reads are disabled before the worker starts, and
		// DeviceConnection.succeeded re-enables them on its failure paths. Task calls succeeded()
		// on the FX application thread once call() returns on this daemon thread.
		EditionWindow editWindow = EditionWindow.getInstance();

		if (programmingController != null && programmingController.isAutoMode)
			mainController.setProgress(-1);

		disableConnection(true);
		editWindow.disableRead(true);

		Thread deviceConnection = new Thread(new DeviceConnection(), "Device connection");
		deviceConnection.setDaemon(true);
		deviceConnection.start();

	}

	/** Disable connection and reset all variable and GUI fields */
	public void disconnect() {
		EditionWindow editWindow = EditionWindow.getInstance();

		// Empties the sector list of the programming view, if one is attached, before the device
		// state is cleared.
		if (programmingController != null)
			programmingController.internalSectors.getItems().clear();

		// Interrupts the monitor thread, which exits at its next loop check or sleep.
		stopConnectionMonitor();
		isConnected = false;

		// A configured external loader is unregistered on every disconnect; a probe connection
		// registers it again in succeeded().
		if (ExternalWindowController.externalLoaderPath != null)
			programmer.removeExternalLoader(ExternalWindowController.externalLoaderPath);
		
		resetDeviceInfo();
		
		// An OTA session keeps the interface and loaders. It only re-enables the tools disabled
		// when the session opened, and closes the COM port through rfController. lastInterface
		// still names the session's interface when choosing another one disconnects.
		if(lastInterface != 3){
		programmer.DeleteInterface();
		programmer.DeleteLoaders();		
		}else{
			updaterOta.setVisible(false);
			mainController.massErase.setDisable(false);
			mainController.prog.setDisable(false);
			mainController.ob.setDisable(false);
			mainController.memEdit.setDisable(false);
			mainController.el.setDisable(false);
			editWindow.disableRead(false);
			rfController.controller.closeComPort(rfController.comPortSelected);
		}
		// Clears the memory view and resets the button and LED, then unlocks the panes and refresh
		// buttons that succeeded() locked.
		editWindow.clearMainMemory();
		connection.setText("Connect");
		mainController.setConnectedLed(isConnected);

		stlinkConfig.setDisable(false);
		uartConfig.setDisable(false);
		usbConfig.setDisable(false);
		stlinkRefresh.setDisable(false);
		uartRefresh.setDisable(false);
		usbRefresh.setDisable(false);
		// Tells listeners that no connection is active any more.
		waitForConnection.set(false);
	}

	/** Select one debug port between JTAG/SWD/SPI/I2C/CAN modes */
	@FXML
	private void selectPort(ActionEvent event) {
		// Rebuilds the frequency list for the probe at selectedIndex. Index 0 (JTAG) uses
		// jtagFrequencies and indices 2 to 4 (SPI, I2C, CAN) show their own panes without
		// frequencies. Any other index, including SWD at 1 and no selection at -1, uses
		// swdFrequencies.
		frequency.getItems().clear();

		// An empty port list means no probe has been listed yet, so only the debug pane is shown.
		if (stlinkPort.getItems().isEmpty()) {
			showDebugConfig();
		}

		else {
			switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
			case 0:
				showDebugConfig();
				if (jtagFrequencies != null) {
					for (int i = 0; i < jtagFrequencies[selectedIndex].length; i++)
						frequency.getItems().add(jtagFrequencies[selectedIndex][i]);

					// The first reported frequency is the default; when the rows are null the list
					// stays empty and synchronizeStlinkConfig sends frequency 0.
					frequency.getSelectionModel().select(0);
				}
				break;

			case 2:
				showSPIConfig();
				break;

			case 3:
				showI2CConfig();
				break;

			case 4:
				showCANConfig();
				break;

			default:
				showDebugConfig();
				if (swdFrequencies != null) {
					for (int i = 0; i < swdFrequencies[selectedIndex].length; i++)
						frequency.getItems().add(swdFrequencies[selectedIndex][i]);

					frequency.getSelectionModel().select(0);
				}
				break;
			}
		}
	}

	/** Selected one probe (st-link/v2) from the generated list */
	@FXML
	private void selectProbe(ActionEvent event) {

		if (serialNumber.getItems().size() == 0) {
			firmwareVersion.setText("");
			targetVoltage.setText("");
			frequency.getItems().clear();
		}

		else {
			// The label arrays are indexed by the selected entry; refresh sizes them to the list,
			// including the single placeholder entry when no probe is found.
			firmwareVersion.setText(firmwareVersions[serialNumber.getSelectionModel().getSelectedIndex()]);
			targetVoltage.setText(targetsVoltage[serialNumber.getSelectionModel().getSelectedIndex()]);
			selectedIndex = serialNumber.getSelectionModel().getSelectedIndex();

			accessPort.getItems().clear();
			// A count of 0 still offers access port 0, and a count of n offers 0 to n-1; for
			// example, 3 gives 0, 1 and 2.
			if (accessPortNumber[serialNumber.getSelectionModel().getSelectedIndex()] == 0) {
				accessPort.getItems().add(0);
				accessPort.getSelectionModel().select(0);
			} else {
				for (int i = 0; i < accessPortNumber[serialNumber.getSelectionModel().getSelectedIndex()]; i++)
					accessPort.getItems().add(i);
				accessPort.getSelectionModel().select(0);
			}

			stlinkPort.getItems().clear();

			// A probe with a nonzero bridge flag also offers SPI, I2C and CAN. The list order
			// fixes the indices that selectPort and DeviceConnection switch on.
			if (bridges != null) {
				if (bridges[serialNumber.getSelectionModel().getSelectedIndex()] == 0) {
					stlinkPort.getItems().addAll("JTAG", "SWD");
				}

				else {
					stlinkPort.getItems().addAll("JTAG", "SWD", "SPI", "I2C", "CAN");					
				}
			}

			else {
				stlinkPort.getItems().addAll("JTAG", "SWD");
			}
			
			// Reselects the port chosen before the rescan, or SWD (index 1) when that port is
			// gone.
			if (stlinkPort.getItems().contains(lastPort)) {
				stlinkPort.getSelectionModel().select(lastPort);
			} else
				stlinkPort.getSelectionModel().select(1);
		}

		// Fired on every path so the frequency list and visible pane follow the new probe
		// selection.
		Event.fireEvent(stlinkPort, new ActionEvent());
	}

	/** Selected one DFU device from the generated list */
	@FXML
	private void selectDfu(ActionEvent event) {
		// With no entry, the serial label shows the placeholder; otherwise it shows the serial at
		// the same index, and refreshUsb also fills that array for its "No DFU detected" entry.
		if (usbPort.getItems().size() == 0) {
			usbSN.setText("_");
		} else
			usbSN.setText(usbSerialNumbers[usbPort.getSelectionModel().getSelectedIndex()]);
	}

	/** Clear all data and scan for connected probes */
	private void refresh() {
		
		// Saved before the probe list is rebuilt, because the rebuild resets the debug-port list.
		lastPort = stlinkPort.getSelectionModel().getSelectedItem();
		
		IProgrammer.debugConnectParameters[] dbg = null;
		// Shared mode set to Enabled (index 1) scans with argument 1, and Disabled scans with 0.
		if(shared.getSelectionModel().getSelectedIndex()==1){
		dbg = programmer.GetStLinkList(1);
		}else{
			dbg = programmer.GetStLinkList(0);
		}
		// Remembers the selected probe only if a list exists, since an empty list has no selection
		// to save.
		if(!serialNumber.getItems().isEmpty())
			lastIndex = serialNumber.getSelectionModel().getSelectedIndex();
		serialNumber.getItems().clear();

		// With no probe, every per-probe array gets one placeholder slot and the frequency and
		// bridge rows are null, so selectProbe and selectPort fall back to JTAG/SWD with no
		// frequencies.
		if (dbg == null) {
			
			firmwareVersions = new String[1];
			firmwareVersions[0] = "_";
			
			targetsVoltage = new String[1];
			targetsVoltage[0] = "_";
			
			swdFrequencies = null;
			jtagFrequencies = null;
			oldFirmwares = null;
			bridges = null;
	
			serialNumber.getItems().add("No ST-LINK detected");
			
			firmwareVersion.setText(firmwareVersions[0]);
			targetVoltage.setText(targetsVoltage[0]);
			
			accessPortNumber = new int[1];
			accessPortNumber[0] = 0;
		}

		else {
			firmwareVersions = new String[dbg.length];
	
			targetsVoltage = new String[dbg.length];
	
			swdFrequencies = new int[dbg.length][];
			jtagFrequencies = new int[dbg.length][];
	
			oldFirmwares = new int[dbg.length];
			bridges = new int[dbg.length];
	
			accessPortNumber = new int[dbg.length];

			for (int i = 0; i < dbg.length; i++) {
				String sn = Programmer.byteArrayToString(dbg[i].serialNumber);
				String fv = Programmer.byteArrayToString(dbg[i].firmwareVersion);
				String tv = Programmer.byteArrayToString(dbg[i].targetVoltage);
								
				serialNumber.getItems().add(sn);

				firmwareVersions[i] = fv;

				// Adds the volt unit to the reported text, so a reading of 3.25 is shown as "3.25
				// V".
				targetsVoltage[i] = tv + " V";

				// Copies only the first swdFreqNumber entries of the reported frequency array; the
				// JTAG row below is copied the same way.
				swdFrequencies[i] = new int[dbg[i].freq.swdFreqNumber];
				System.arraycopy(dbg[i].freq.swdFreq, 0, swdFrequencies[i], 0, swdFrequencies[i].length);

				jtagFrequencies[i] = new int[dbg[i].freq.jtagFreqNumber];
				System.arraycopy(dbg[i].freq.jtagFreq, 0, jtagFrequencies[i], 0, jtagFrequencies[i].length);

				oldFirmwares[i] = dbg[i].isOldFirmware;

				bridges[i] = dbg[i].isBridge;

				accessPortNumber[i] = dbg[i].accessPortNumber;
			}
			
			firmwareVersion.setText(firmwareVersions[0]);
			targetVoltage.setText(targetsVoltage[0]);
			
			ArrayList<String> list = new ArrayList<String>(serialNumber.getItems());
	
			// Rescan while the same serial number is listed more than once
			for (String sn : list) {
				// Entries with this label are exempt from the duplicate check, so several probes
				// reported this way do not cause a rescan.
				if (!sn.equals("Old ST-LINK firmware version"))
					if (serialNumber.getItems().indexOf(sn) != serialNumber.getItems().lastIndexOf(sn)) {					
						refresh();
					}
			}
		}
		
		// Reselects the saved probe if it is still in range, otherwise the first one. For example,
		// a saved index 2 with only two entries falls back to 0 and resets lastIndex.
		if(lastIndex < serialNumber.getItems().size() && lastIndex > 0)
		serialNumber.getSelectionModel().select(lastIndex);
		else{
			serialNumber.getSelectionModel().select(0);
			lastIndex = 0;	
		}		
		
		// Runs selectProbe so the labels, access ports and debug ports follow the selection.
		Event.fireEvent(serialNumber, new ActionEvent());
	}

	/** Scan for connected st-link/v2 probes */
	@FXML
	private void refreshSTLink(final ActionEvent event) {
		
		this.refresh();
	}
	
	/** Update lastCOM with the selected index */
	@FXML
	private void updateUartport() {		
		lastCOM = port.getSelectionModel().getSelectedItem();
	}
	
	/** Scan for connected uart ports */
	@FXML
	private void refreshUart(final ActionEvent event) {
		// The selection is read before the list is cleared, because clearing drops it. The name is
		// then reselected if the new scan still lists it, otherwise the first entry is selected.
		String lastCOMlocal = port.getSelectionModel().getSelectedItem();
		IProgrammer.usartConnectParameters[] usart = programmer.GetUsartList();
		port.getItems().clear();
		lastCOM = lastCOMlocal;

		if (usart == null) {
			// DeviceConnection compares the first item against this placeholder text to detect
			// that no port exists.
			port.getItems().add("No COM detected");
		}

		else {
			for (int i = 0; i < usart.length; i++) {
				String portName = Programmer.byteArrayToString(usart[i].portName);
				port.getItems().add(portName);
			}
		}
		
		if (port.getItems().contains(lastCOM))
			port.getSelectionModel().select(lastCOM);
		else
			port.getSelectionModel().select(0);	
	}

	/** Scan for connected DFU devices */
	@FXML
	private void refreshUsb(final ActionEvent event) {
		// Saved before clearing so the same DFU device can be reselected after the scan.
		lastUSB = usbPort.getSelectionModel().getSelectedItem();
		IProgrammer.dfuDeviceInfo[] dfu = programmer.GetDfuDeviceList();
		usbPort.getItems().clear();

		if (dfu == null) {
			// The placeholder entry gets a "_" serial, so selectDfu finds a value at index 0.
			usbPort.getItems().addAll("No DFU detected");
			usbSerialNumbers = new String[1];
			usbSerialNumbers[0] = "_";
		}

		else {
			usbSerialNumbers = new String[dfu.length];

			for (int i = 0; i < dfu.length; i++) {
				String usbIndex = Programmer.byteArrayToString(dfu[i].usbIndex);
				usbPort.getItems().add(usbIndex);

				usbSerialNumbers[i] = Programmer.byteArrayToString(dfu[i].serialNumber);
			}

		}
		
		 if (usbPort.getItems().contains(lastUSB))
             usbPort.getSelectionModel().select(lastUSB);
		 else
			 usbPort.getSelectionModel().select(0);
		 
		 // Runs selectDfu to update the serial label.
		 Event.fireEvent(usbPort, new ActionEvent());
	}

	/** Start STLinkUpgrade tool */
	@FXML
	private void upgradeFirmware(final ActionEvent event) {
		// A relative path, so it is resolved against the process working directory.
		File file = new File("../Drivers/FirmwareUpgrade/STLinkUpgrade.jar");
		String path = null;

		if (!file.exists()) {
			Alert message = new Alert(Alert.AlertType.ERROR, "STLinkUpgrade.jar not found");
			message.setHeaderText(null);
			message.initOwner(connection.getScene().getWindow());
			message.showAndWait();
			return;
		}

		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			System.out.println("Executable not found");
			return;
		}

		try {
			// Starts a separate JVM through the "java" command and does not wait for it or read
			// its output.
			new ProcessBuilder("java", "-jar", path).start();
		} catch (IOException e) {
			System.out.println("Java not found");
		}

	}

	/** Refresh all interfaces */
	private void refreshAllInterfaces() {
        // fire() does nothing on a disabled button. The monitor therefore calls disconnect(),
        // which unlocks the refresh buttons, before calling this method.
        stlinkRefresh.fire();
        uartRefresh.fire();
        usbRefresh.fire();
}

	/** I2C baudrate and timing configuration ([100 kHz] for Standard Mode ; [100/400 kHz] for Fast Mode) */
	@FXML
	private void selectSpeed(ActionEvent event) {
		// Standard mode allows only 100 kHz, with rise time 0..1000 and fall time 0..300. Fast
		// mode offers 100 or 400 kHz, selects 400, and limits both times to 0..300. Each new
		// factory also resets its spinner to 0.
		if (speedMode.getSelectionModel().getSelectedIndex() == 0) {
			i2cBaudrate.getItems().clear();
			i2cBaudrate.getItems().add(100);
			i2cBaudrate.getSelectionModel().select(0);

			riseTime.setValueFactory(new IntegerSpinnerValueFactory(0, 1000));
			riseTime.getValueFactory().setValue(0);
			fallTime.setValueFactory(new IntegerSpinnerValueFactory(0, 300));
			fallTime.getValueFactory().setValue(0);
		} else {
			i2cBaudrate.getItems().clear();
			i2cBaudrate.getItems().addAll(100, 400);
			i2cBaudrate.getSelectionModel().select(1);

			riseTime.setValueFactory(new IntegerSpinnerValueFactory(0, 300));
			riseTime.getValueFactory().setValue(0);
			fallTime.setValueFactory(new IntegerSpinnerValueFactory(0, 300));
			fallTime.getValueFactory().setValue(0);
		}

	}
	
	@FXML
	public void otaUpdater(ActionEvent event) {
		// Replaces any earlier RFController with one on the current COM port; disconnect closes
		// the port through whichever instance is stored last.
		String comport = port.getSelectionModel().getSelectedItem();
		rfController = new RFController(comport);	
		
	}
	
	/*****************************
	 * Interface configuration
	 ******************************/

	/** Only show ST-LINK pane */
	public void showStlinkConfig() {
		stlinkConfig.setVisible(true);
		uartConfig.setVisible(false);
		usbConfig.setVisible(false);
	}

	/** Only show UART pane */
	public void showUartConfig() {
		stlinkConfig.setVisible(false);
		uartConfig.setVisible(true);
		usbConfig.setVisible(false);
	}
	
	/** Only show UART pane, used for OTA */
	public void showOtaConfig() {
		// Hides every pane, including the SPI, I2C and CAN sub-panes, and then shows only the UART
		// pane, because OTA reuses the UART settings.
		stlinkConfig.setVisible(false);
		uartConfig.setVisible(false);
		usbConfig.setVisible(false);
		
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);
		uartConfig.setVisible(true);
		
		
		
	}

	/** Only show USB pane */
	public void showUsbConfig() {
		stlinkConfig.setVisible(false);
		uartConfig.setVisible(false);
		usbConfig.setVisible(true);
	}

	/*****************************
	 * ST-LINK configuration
	 ******************************/

	/** Only show debug selected port pane */
	private void showDebugConfig() {
		debugConfig.setVisible(true);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);

	}

	/** Only show SPI pane */
	private void showSPIConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(true);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);

	}

	/** Only show I2C pane */
	private void showI2CConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(true);
		canConfig.setVisible(false);
		
	}

	/** Only show CAN pane */
	private void showCANConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(true);
		
	}

	/** Update ST-LINK configuration var */
	public void synchronizeStlinkConfig() {

		// The whole serial buffer is zeroed first, so a shorter serial leaves no bytes from a
		// longer earlier one and ends in a 0 byte.
		String SN = serialNumber.getSelectionModel().getSelectedItem();
		for (int j = 0; j < programmer.dbgparams.serialNumber.length; j++)
			programmer.dbgparams.serialNumber[j] = 0;

		for (int i = 0; i < SN.getBytes().length; i++) {
			// Stores the low 8 bits of each character; for example, '0' becomes 0x30.
			programmer.dbgparams.serialNumber[i] = (byte) (SN.charAt(i) & 0xFF);
		}


		// The list is empty for SPI, I2C and CAN or when no probe was found, and frequency 0 is
		// sent then.
		if (!frequency.getItems().isEmpty())
			programmer.dbgparams.frequency = frequency.getSelectionModel().getSelectedItem();
		else
			programmer.dbgparams.frequency = 0;

		programmer.dbgparams.index = serialNumber.getSelectionModel().getSelectedIndex();
		programmer.dbgparams.accessPort = accessPort.getSelectionModel().getSelectedItem();
		programmer.dbgparams.connectionMode = mode.getSelectionModel().getSelectedIndex();
		programmer.dbgparams.resetMode = resetMode.getSelectionModel().getSelectedIndex();
		programmer.dbgparams.shared = shared.getSelectionModel().getSelectedIndex();

		// Kept in the static fields so a recreated panel selects the same modes in initialize.
		cMode = programmer.dbgparams.connectionMode;
		rMode = programmer.dbgparams.resetMode;

		// The old-firmware flags are null when the scan found nothing, and 0 is sent then.
		if (oldFirmwares != null)
			programmer.dbgparams.isOldFirmware = oldFirmwares[programmer.dbgparams.index];
		else
			programmer.dbgparams.isOldFirmware = 0;

		// The port index follows the list order built in selectProbe: 0 JTAG, 1 SWD, then SPI, I2C
		// and CAN.
		programmer.dbgparams.dbgPort = stlinkPort.getSelectionModel().getSelectedIndex();

	}

	/** Update UART configuration var */
	public void synchronizeUartConfig() {
		String portCOM = port.getSelectionModel().getSelectedItem();

		// Same zero-then-copy encoding as the serial number. The copy stops after 100 characters,
		// so "COM3" fills bytes 0 to 3 and the rest stay 0.
		for (int j = 0; j < programmer.usartparams.portName.length; j++) {
			programmer.usartparams.portName[j] = 0;
		}

		for (int i = 0; i < portCOM.getBytes().length && i < 100; i++) {
			programmer.usartparams.portName[i] = (byte) (portCOM.charAt(i) & 0xFF);
		}

		programmer.usartparams.baudrate = baudrate.getSelectionModel().getSelectedItem();
		// The parity index follows the list order: 0 Even, 1 Odd, 2 None.
		programmer.usartparams.parity = parity.getSelectionModel().getSelectedIndex();
		programmer.usartparams.dataBits = dataBits.getSelectionModel().getSelectedItem();
		programmer.usartparams.stopBits = stopBits.getSelectionModel().getSelectedItem();
		programmer.usartparams.flowControl = flowControl.getSelectionModel().getSelectedIndex();
		programmer.usartparams.noinitBits = 0;

		bRate = programmer.usartparams.baudrate;
	}

	/** Update OTA configuration var */
	public void synchronizeOtaConfig() {
		// Same encoding and fields as synchronizeUartConfig, written into the OTA parameter block
		// instead.
		String portCOM = port.getSelectionModel().getSelectedItem();

		for (int j = 0; j < programmer.otaparams.portName.length; j++) {
			programmer.otaparams.portName[j] = 0;
		}

		for (int i = 0; i < portCOM.getBytes().length && i < 100; i++) {
			programmer.otaparams.portName[i] = (byte) (portCOM.charAt(i) & 0xFF);
		}

		programmer.otaparams.baudrate = baudrate.getSelectionModel().getSelectedItem();
		programmer.otaparams.parity = parity.getSelectionModel().getSelectedIndex();
		programmer.otaparams.dataBits = dataBits.getSelectionModel().getSelectedItem();
		programmer.otaparams.stopBits = stopBits.getSelectionModel().getSelectedItem();
		programmer.otaparams.flowControl = flowControl.getSelectionModel().getSelectedIndex();
		programmer.otaparams.noinitBits = 0;

		bRate = programmer.otaparams.baudrate;
		
	}
	
	/** Update USB configuration var */
	public void synchronizeDfuConfig() {
		// A fresh 10-byte native buffer on each call. Up to 10 characters are copied and the rest
		// is zero-filled, so "USB1" gives bytes 0 to 3 followed by six 0 bytes; fillAltSettingInfo
		// later passes this buffer back to the library.
		programmer.usbIndex = new Memory(10);
		int i = 0;	
		for (; i < usbPort.getSelectionModel().getSelectedItem().getBytes().length && i < 10; i++) {
			programmer.usbIndex.setByte(i,
					(byte) (usbPort.getSelectionModel().getSelectedItem().charAt(i) & 0xFF));
		}
		for (; i < 10; i++) {
			programmer.usbIndex.setByte(i, (byte) 0);
		}
	}

	/** Update SPI configuration var */
	public void synchronizeSPIConfig() {
		// Only the rate, NSS, pulse and delay come from the panel; the remaining SPI fields below
		// are fixed values that the panel does not expose.
		programmer.spiparams.baudrate = spiBaudrate.getSelectionModel().getSelectedItem();
		programmer.spiparams.nss = nss.getSelectionModel().getSelectedIndex();
		programmer.spiparams.nssPulse = nsspulse.getSelectionModel().getSelectedIndex();
		programmer.spiparams.delay = delay.getSelectionModel().getSelectedIndex();

		programmer.spiparams.direction = 0;
		programmer.spiparams.mode = 1;
		programmer.spiparams.dataSize = 1;
		programmer.spiparams.cpol = 0;
		programmer.spiparams.cpha = 0;
		programmer.spiparams.firstBit = 1;
		programmer.spiparams.frameFormat = 0;
		programmer.spiparams.crc = 0;
		programmer.spiparams.crcPol = 0;

	}

	/** Update I2C configuration var */
	public boolean synchronizeI2cConfig() {
		int address = 0;
		
		try {
			// Integer.decode accepts decimal, 0x or # hex, and octal with a leading 0, so "56",
			// "0x38" and "070" all give 56. Empty text throws as well.
			address = Integer.decode(i2cAddress.getText());
		} catch (NumberFormatException e) {
			// This method runs on the DeviceConnection worker, and a JavaFX Alert must be created
			// and shown on the FX thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address");
					message.setHeaderText(null);
					message.initOwner(i2cAddress.getScene().getWindow());
					message.showAndWait();
				}
			});
			// false makes DeviceConnection return -1, which succeeded() handles as a failed
			// connection.
			return false;
		}

		programmer.i2cparams.add = address;
		programmer.i2cparams.br = i2cBaudrate.getSelectionModel().getSelectedItem();
		programmer.i2cparams.sm = speedMode.getSelectionModel().getSelectedIndex();

		programmer.i2cparams.am = 0;
		programmer.i2cparams.af = 1;
		programmer.i2cparams.df = 0;
		programmer.i2cparams.dnf = 0;

		programmer.i2cparams.rt = riseTime.getValue();
		programmer.i2cparams.ft = fallTime.getValue();

		return true;

	}

	/** Update CAN configuration var */
	public void synchronizeCANConfig() {
		// Converts kHz to the value sent, so 125 becomes 125000.
		programmer.canparams.br = canBaudrate.getSelectionModel().getSelectedItem() * 1000;

		programmer.canparams.mode = 0;
		programmer.canparams.ide = 0;
		programmer.canparams.rtr = 0;
		programmer.canparams.fe = 1;
		programmer.canparams.fifo = canFifo.getSelectionModel().getSelectedIndex();
		programmer.canparams.fm = filterMode.getSelectionModel().getSelectedIndex();
		programmer.canparams.fs = filterScale.getSelectionModel().getSelectedIndex();
		programmer.canparams.fbn = filterBank.getValue().byteValue();

	}

	/*****************************
	 * Device information
	 ******************************/

	/** Fill device information table */
	public boolean setDeviceInfo() {
		// A null structure makes this method return false, which succeeded() reports as a database
		// error.
		IProgrammer.generalInf info = programmer.GetDeviceStructure();
		if (info == null)
			return false;

		// A device id of 1280 marks the target as an MPU, which changes the view setup in
		// succeeded().
		if (info.deviceId == 1280)
			programmer.isMPU = true;
		else
			programmer.isMPU = false;

		String name = Programmer.byteArrayToString(info.name);
		String type = Programmer.byteArrayToString(info.type);
		String cpu = Programmer.byteArrayToString(info.cpu);

		deviceName.setText(name);
		deviceName.setTooltip(new Tooltip(name));
		deviceType.setText(type);
		cpuType.setText(cpu);

		// Shown as uppercase hex; for example, 1280 is shown as 0x500.
		deviceId.setText("0x" + Integer.toHexString(info.deviceId).toUpperCase());

		flashSize.setText(Integer.toString(info.flashSize));
		// The size is in KB. 0 shows "_", exact multiples of 1024 are shown in MB and everything
		// else in KB, so 2048 gives "2 MB" and 1536 gives "1536 KB".
		if (info.flashSize == 0)
			flashSize.setText("_");
		else if (info.flashSize >= 1024 && info.flashSize % 1024 == 0)
			flashSize.setText(Integer.toString(info.flashSize / 1024).concat(" MB"));
		else
			flashSize.setText(Integer.toString(info.flashSize).concat(" KB"));

		return true;
	}

	/**
	 * Puts the "_" placeholder back into every device label; disconnect calls it.
	 */
	public void resetDeviceInfo() {
		this.deviceName.setText("_");
		this.deviceType.setText("_");
		this.deviceId.setText("_");
		this.cpuType.setText("_");
		this.flashSize.setText("_");
	}
	
	/*****************************
	 * Tools
	 ******************************/

	public void disableConnection(boolean isDisabled) {
		// Toggles the Connect button, the interface selector and the three refresh buttons
		// together; succeeded() and disconnect lock and unlock the settings panes separately.
		connection.setDisable(isDisabled);
		targetInterface.setDisable(isDisabled);
		stlinkRefresh.setDisable(isDisabled);
		uartRefresh.setDisable(isDisabled);
		usbRefresh.setDisable(isDisabled);
	}

	/**
	 * May be left null; connect then skips the auto-mode progress, and succeeded() reads main
	 * memory directly.
	 */
	public void setProgrammingController(ProgrammingWindowController progController) {
		this.programmingController = progController;
	}

	public void setLoaderName(String name) {
		selectedLoader.setText(name);
		selectedLoader.setTooltip(new Tooltip(name));
	}

	public void startConnectionMonitor() {
		mainController.refreshGlitchesMonitor();

		// Starts a monitor only when none exists or the previous thread has ended.
		if (checkThread == null || !(checkThread.isAlive())) {
			checkThread = new Thread(new ConnectionMonitor(), "Connection monitor");
			checkThread.setDaemon(true);
			checkThread.start();
		}
	}

	public void stopConnectionMonitor() {
		mainController.refreshGlitchesMonitor();
		// Only requests the stop; the monitor thread notices the interrupt at its loop check or
		// during its sleep.
		if (checkThread != null)
			checkThread.interrupt();
	}

	/*****************************
	 * Threads
	 ******************************/
	public class DeviceConnection extends Task<Integer> {

		/**
		 * True only for JTAG/SWD probe connections; succeeded() registers the external loader only
		 * for those.
		 */
		boolean isSTLINKInterface = true;
		/**
		 * Private status, outside the codes the library returns in this class, used when the COM
		 * list holds only its placeholder.
		 */
		private static final int NO_COM_PORT = -20;
		private EditionWindow editWindow = EditionWindow.getInstance();

		@Override
		protected Integer call() throws Exception {
			int connectionStatus = 0;
			// 0 : ok; -1 : wrong address; -3 : no transparent mode; 2 : transparent mode
			switch (targetInterface.getSelectionModel().getSelectedIndex()) {
			case 0:
				// The debug-port index selects a bootloader connection instead of the probe: 2
				// SPI, 3 I2C, 4 CAN. JTAG, SWD and no selection (-1) use the debug connection.
				switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
				case 2:
					isSTLINKInterface = false;
					isDFUInterface = false;
					synchronizeSPIConfig();
					connectionStatus = programmer.ConnectSPIBootloader();
					break;

				case 3:
					isSTLINKInterface = false;
					isDFUInterface = false;
					if (!synchronizeI2cConfig())
						return -1;
					connectionStatus = programmer.ConnectI2CBootloader();
					break;

				case 4:
					isSTLINKInterface = false;
					isDFUInterface = false;
					synchronizeCANConfig();
					connectionStatus = programmer.ConnectCANBootloader();
					break;

				default:
					isSTLINKInterface = true;
					isDFUInterface = false;
					synchronizeStlinkConfig();
					connectionStatus = programmer.ConnectStLink();
					break;
				}

				break;

			case 1:
				isSTLINKInterface = false;
				isDFUInterface = false;
				// Compares against the placeholder that refreshUart inserts when no port is found.
				if (port.getItems().get(0) == "No COM detected")
					return NO_COM_PORT;
				synchronizeUartConfig();
				connectionStatus = programmer.ConnectUsartBootloader();
				break;
				
			case 2:
				isSTLINKInterface = false;
				isDFUInterface = true;
				synchronizeDfuConfig();
				connectionStatus = programmer.ConnectDfuBootloader();				
				break;

			case 3:
				isSTLINKInterface = false;
				isDFUInterface = false;
				if (port.getItems().get(0) == "No COM detected")
					return NO_COM_PORT;				
				synchronizeOtaConfig();
				// call() runs off the FX thread, so the button change is posted to it.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						updaterOta.setVisible(false);
					}
				});
				// Maps the transparent-mode result onto the codes listed above: 1 becomes 2, and
				// any other value becomes -3.
				connectionStatus = programmer.isTransparentMode();
				if(connectionStatus == 1)
					connectionStatus = 2;
				else
					connectionStatus = -3;
								
				break;

			// With no interface selected (index -1), a DFU connection is attempted.
			default:
				isSTLINKInterface = false;
				isDFUInterface = true;
				synchronizeDfuConfig();
				connectionStatus = programmer.ConnectDfuBootloader();
				break;
			}


			// isMPU is set here on the worker thread so succeeded() can rely on it; setDeviceInfo
			// reads the structure again there.
			if (connectionStatus == 0) {
				IProgrammer.generalInf info = programmer.GetDeviceStructure();

				if (info != null && info.deviceId == 1280)
					programmer.isMPU = true;
				else
					programmer.isMPU = false;
			}

			return connectionStatus;
		}

		protected void succeeded() {
			
			editWindow.disableRead(false);

			// No port was available, so the controls are unlocked, the progress is set to 2 and an
			// error is shown.
			if (getValue() == NO_COM_PORT) {
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2);

				Alert message = new Alert(AlertType.ERROR, "No COM detected");
				message.setHeaderText(null);
				message.initOwner(connection.getScene().getWindow());
				message.showAndWait();
				return;
			}
			
			else if (getValue() == -15){
				// Only moves the frequency selection to 8000. Unlike the other negative codes,
				// this one goes on to setDeviceInfo and the rest of the connection path.
				frequency.getSelectionModel().select((Integer)8000);
			}
			
			else if (getValue() < 0) {
				// Other negative codes unlock the controls and stop. For -13, the probes are
				// rescanned and a fresh connection attempt is started.
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2);

				if(getValue() == -13){
					refresh();
					connect();
				}
				return;
			}
		
			else if (getValue() == 1) {
				// Status 1: confirming starts read-unprotect on a daemon thread, and declining
				// drops the interface and loaders and unlocks the controls.
				Alert alert = new Alert(AlertType.CONFIRMATION, "Device is under Read Out Protection\n"
                        + "Do you want to disable it ?");
				alert.setHeaderText(null);
				alert.initOwner(connection.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get() == ButtonType.OK) {
					Thread rdu = new Thread(new DeviceRdu(), "Read unprotect");
					rdu.setDaemon(true);
					rdu.start();
				} else {
					
					programmer.DeleteInterface();
					programmer.DeleteLoaders();					
					mainController.setProgress(1);
					disableConnection(false);
					editWindow.disableRead(false);
				}
				
				return;
			}
			
			else if (getValue() == 2) {
				// Status 2 opens an OTA session: only the Connect button, interface selector, UART
				// pane, UART refresh and updater stay usable, and the memory tools are locked.
				// disconnect's OTA branch undoes these changes.
				connection.setText("Disconnect");
				isConnected = true;
				mainController.setConnectedLed(isConnected);
				
				stlinkConfig.setDisable(true);
				usbConfig.setDisable(true);
				stlinkRefresh.setDisable(true);
				usbRefresh.setDisable(true);
				
				connection.setDisable(false);
				targetInterface.setDisable(false);
				uartRefresh.setDisable(false);
				updaterOta.setDisable(false);
				uartConfig.setDisable(false);				
				
				mainController.massErase.setDisable(true);
				mainController.prog.setDisable(true);
				mainController.ob.setDisable(true);
				mainController.memEdit.setDisable(true);
				mainController.el.setDisable(true);
				
				editWindow.disableRead(true);
				mainController.progressBar.setProgress(1.);
				
				String comport = port.getSelectionModel().getSelectedItem();
				 rfController = new RFController(comport);
				 return;
			}

			// Every status not handled above reaches this point: 0, -15, and positive values other
			// than 1 and 2.
			if (!setDeviceInfo()) {
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2);

				Alert message = new Alert(AlertType.ERROR, "Corrupted Data base");
				message.setHeaderText(null);
				message.initOwner(connection.getScene().getWindow());
				message.showAndWait();
				programmer.DeleteInterface();
				programmer.DeleteLoaders();
				return;
			}
										
			isConnected = true;

			// The external loader is registered only for JTAG/SWD probe connections.
			if (isSTLINKInterface)
				 if (ExternalWindowController.externalLoaderPath != null)
				 programmer.setExternalLoaderPath(ExternalWindowController.externalLoaderPath, new
				 PointerByReference());

			if (programmingController != null) {
				// Non-MPU targets get a fresh sector table with no sectors selected.
				if (!programmer.isMPU) {
					programmingController.isSelected.clear();
					programmingController.nbrsectorSelected = 0;
					programmingController.fillSectorTable();
				}
			}

			OptionBytesWindow ob = null;
			// For a non-MPU target, a new option-bytes view replaces the one at split position 0,
			// but only if the old one is shown, and the divider is moved back to where it was. MPU
			// targets get the opposite visibility flags.
			if(!programmer.isMPU){
				ob = new OptionBytesWindow(ConfigController.this, mainController);
				if (mainController.splitPane.getItems().contains(mainController.optionBytes)) {
					double pos = mainController.splitPane.getDividers().get(0).getPosition();
					mainController.splitPane.getItems().set(0, ob);
					mainController.splitPane.getDividers().get(0).setPosition(pos);
				}
				
				mainController.optionBytes = ob;
				mainController.setObVisibility(false);
				mainController.setProgVisibility(false);
				mainController.setElVisibility(false);
				mainController.setMeVisibility(false);
			}else{
				mainController.setObVisibility(true);
				mainController.setProgVisibility(true);
				mainController.setElVisibility(true);
				mainController.setMeVisibility(true);
			}
			
		
			// Set before memory is read, so listeners see the connection first.
			waitForConnection.set(true);
			if (!programmer.isMPU) {

				// Main memory is read at once when no programming view is attached or auto mode is
				// on.
				if (programmingController == null)
					editWindow.readMainMemory();

				else if (programmingController.isAutoMode) {
					editWindow.readMainMemory();
				}

			}

			else {
				// An MPU over DFU gets its partition table filled before memory is read; MPUs on
				// other interfaces open the last TSV instead. The MPU path also unlocks the
				// connect controls here.
				if (isDFUInterface) {
					fillAltSettingInfo();
					editWindow.readMainMemory();
				}			
				else
					EditionWindow.getInstance().openLastTsvDirectly();

				disableConnection(false);
				mainController.setProgress(1);
			}

			// Locks every settings pane and refresh button while connected, then starts polling
			// the connection.
			connection.setText("Disconnect");
			mainController.setConnectedLed(isConnected);
			stlinkConfig.setDisable(true);
			uartConfig.setDisable(true);
			usbConfig.setDisable(true);
			stlinkRefresh.setDisable(true);
			uartRefresh.setDisable(true);
			usbRefresh.setDisable(true);
			startConnectionMonitor();			
			
		}

	}
	
	/**
	 * Runs read-unprotect on a worker thread. Its succeeded() then drops the interface and
	 * loaders, which leaves the panel disconnected with the controls unlocked.
	 */
	private class DeviceRdu extends Task<Void> {

		private EditionWindow editWindow = EditionWindow.getInstance();

		@Override
		protected Void call() throws Exception {
			programmer.ReadUnprotect();

			return null;
		}

		protected void succeeded() {
			disableConnection(false);
			editWindow.disableRead(false);
			mainController.setProgress(1);
			programmer.DeleteInterface();
			programmer.DeleteLoaders();
			
		}
	}
	
	/**
	 * Must run after synchronizeDfuConfig, because it passes the usbIndex buffer that method
	 * fills. The library sets alt to a native structure, read() copies it into Java fields, and
	 * toArray maps partitionsNumber consecutive partition records. Each string field is read from
	 * its native pointer at offset 0, and the previous list is cleared first.
	 */
	void fillAltSettingInfo() {
		PointerByReference alt = new PointerByReference();
		programmer.GetAltSetting(alt, programmer.usbIndex);

		Pointer ptr = alt.getValue();
		IProgrammer.altSettingStructure altSettingStructure = new IProgrammer.altSettingStructure(ptr);
		altSettingStructure.read();

		IProgrammer.partitionInfo[] partInfo = (IProgrammer.partitionInfo[]) altSettingStructure.partInfo
				.toArray(altSettingStructure.partitionsNumber);
		
		partitionInfoG.clear();
		
		for (int i = 0; i < altSettingStructure.partitionsNumber; ++i) {
			
			PartitionInfo pData = new PartitionInfo();
			
			pData.partId = partInfo[i].partId;
			
			pData.partSize = partInfo[i].partSize;
			
			pData.partitionName = partInfo[i].partitionName.getString(0);
			
			pData.partSizeUnit = partInfo[i].partSizeUnit.getString(0);
			
			pData.accessRights = partInfo[i].accessRights.getString(0);
			
			partitionInfoG.add(pData);
		}
	}

	private class ConnectionMonitor extends Task<Void> {

		@Override
		protected Void call() throws Exception {

			// Polls once per second until it is interrupted or the library reports 0.
			while (!Thread.interrupted()) {
				if (programmer.checkDeviceConnection() == 0) {
					// disconnect and the rescan touch UI controls, so they are posted to the FX
					// thread; the loop then stops.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {

							disconnect();
							refreshAllInterfaces();

						}
					});

					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Thread.sleep clears the interrupt flag when it throws, so the flag is
					// restored before the loop is left.
					Thread.currentThread().interrupt();
					break;
				}
			}
			return null;
		}

	}

}
