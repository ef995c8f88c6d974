package com.st.api;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;

/**
 * Singleton wrapper of the native programmer library, holding the connection parameters of each
 * interface
 */
public class Programmer {

	/** Most entries a scan or a table lists */
	private static final int MAX_ITEMS = 64;

	private static Programmer instance = null;

	private final IProgrammer lib;

	public IProgrammer.debugConnectParameters dbgparams = new IProgrammer.debugConnectParameters();
	public IProgrammer.usartConnectParameters usartparams = new IProgrammer.usartConnectParameters();
	public IProgrammer.usartConnectParameters otaparams = new IProgrammer.usartConnectParameters();
	public IProgrammer.spiConnectParameters spiparams = new IProgrammer.spiConnectParameters();
	public IProgrammer.i2cConnectParameters i2cparams = new IProgrammer.i2cConnectParameters();
	public IProgrammer.canConnectParameters canparams = new IProgrammer.canConnectParameters();
	/** Index of the chosen DFU device, a C string */
	public Pointer usbIndex = null;
	public boolean isMPU = false;

	private Programmer() {
		lib = Native.load("Programmer", IProgrammer.class);
	}

	/** Loads the native library once */
	public static synchronized Programmer getInstance() {
		if (instance == null)
			instance = new Programmer();
		return instance;
	}

	/** The bytes up to the first 0, as a String */
	public static String byteArrayToString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length);
	}

	/** A contiguous native array of MAX_ITEMS structures like first */
	@SuppressWarnings("unchecked")
	private static <T extends Structure> T[] array(T first) {
		return (T[]) first.toArray(MAX_ITEMS);
	}

	/** The first count entries, or null when there are none */
	private static <T> T[] found(T[] list, int count) {
		return count > 0 ? Arrays.copyOf(list, count) : null;
	}

	/*****************************
	 * Scans
	 ******************************/

	public IProgrammer.debugConnectParameters[] GetStLinkList(int shared) {
		IProgrammer.debugConnectParameters[] list = array(new IProgrammer.debugConnectParameters());
		return found(list, lib.getStLinkList(list, MAX_ITEMS, shared));
	}

	public IProgrammer.usartConnectParameters[] GetUsartList() {
		IProgrammer.usartConnectParameters[] list = array(new IProgrammer.usartConnectParameters());
		return found(list, lib.getUsartList(list, MAX_ITEMS));
	}

	public IProgrammer.dfuDeviceInfo[] GetDfuDeviceList() {
		IProgrammer.dfuDeviceInfo[] list = array(new IProgrammer.dfuDeviceInfo());
		return found(list, lib.getDfuDeviceList(list, MAX_ITEMS));
	}

	/*****************************
	 * Connections
	 ******************************/

	public int ConnectStLink() {
		return lib.connectStLink(dbgparams);
	}

	public int ConnectSPIBootloader() {
		return lib.connectSpiBootloader(spiparams);
	}

	public int ConnectI2CBootloader() {
		return lib.connectI2cBootloader(i2cparams);
	}

	public int ConnectCANBootloader() {
		return lib.connectCanBootloader(canparams);
	}

	public int ConnectUsartBootloader() {
		return lib.connectUsartBootloader(usartparams);
	}

	public int ConnectDfuBootloader() {
		return lib.connectDfuBootloader(usbIndex);
	}

	/** 1 when a board in transparent mode answers on the OTA port */
	public int isTransparentMode() {
		return lib.isTransparentMode(otaparams);
	}

	/** 0 once the connected device is lost */
	public int checkDeviceConnection() {
		return lib.checkDeviceConnection();
	}

	public void DeleteInterface() {
		lib.deleteInterface();
	}

	public void DeleteLoaders() {
		lib.deleteLoaders();
	}

	/*****************************
	 * Device
	 ******************************/

	/** The connected device's information, or null */
	public IProgrammer.generalInf GetDeviceStructure() {
		return lib.getDeviceGeneralInf();
	}

	public int ReadUnprotect() {
		return lib.readUnprotect();
	}

	public int MassErase() {
		return lib.massErase();
	}

	/** size bytes of memory from address, or null when they can't be read */
	public byte[] ReadMemory(int address, int size) {
		byte[] data = new byte[size];
		return lib.readMemory(address, data, size) == 0 ? data : null;
	}

	public IProgrammer.optionByte[] GetOptionBytes() {
		IProgrammer.optionByte[] list = array(new IProgrammer.optionByte());
		return found(list, lib.getOptionBytes(list, MAX_ITEMS));
	}

	public IProgrammer.sectorInfo[] GetSectors() {
		IProgrammer.sectorInfo[] list = array(new IProgrammer.sectorInfo());
		return found(list, lib.getSectors(list, MAX_ITEMS));
	}

	public int GetAltSetting(PointerByReference alt, Pointer usbIndex) {
		return lib.getAltSetting(alt, usbIndex);
	}

	/*****************************
	 * External loaders
	 ******************************/

	public int setExternalLoaderPath(String path, PointerByReference loader) {
		return lib.setExternalLoaderPath(path, loader);
	}

	public void removeExternalLoader(String path) {
		lib.removeExternalLoader(path);
	}
}
