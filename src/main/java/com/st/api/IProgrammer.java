/*
 * Maps the native programmer library through JNA: each method calls the native function of the
 * same name. Each Structure mirrors a C struct whose memory layout JNA builds from its @FieldOrder
 * list, its field types and its inline array sizes. Fixed byte arrays hold zero-terminated text,
 * which Programmer.byteArrayToString reads back. Programmer loads the library once, and for the
 * list functions it passes a contiguous array of MAX_ITEMS structures and keeps the first count
 * entries.
 */
package com.st.api;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA interface of the native programmer library and its structures
 */
public interface IProgrammer extends Library {

	/**
	 * Two inline tables of 16 ints, each followed by an int, so the struct takes 16*4 + 4 + 16*4 +
	 * 4 = 136 bytes; reordering fields or resizing an array shifts every later offset.
	 */
	@FieldOrder({ "swdFreq", "swdFreqNumber", "jtagFreq", "jtagFreqNumber" })
	public static class frequencies extends Structure {
		public int[] swdFreq = new int[16];
		public int swdFreqNumber;
		public int[] jtagFreq = new int[16];
		public int jtagFreqNumber;
	}

	/**
	 * freq is a Structure field, so JNA embeds it by value between the byte buffers and the ints,
	 * not as a pointer.
	 */
	@FieldOrder({ "serialNumber", "firmwareVersion", "targetVoltage", "freq", "isOldFirmware", "isBridge",
			"accessPortNumber", "frequency", "index", "accessPort", "connectionMode", "resetMode", "shared",
			"dbgPort" })
	public static class debugConnectParameters extends Structure {
		// 33 bytes leave room for 32 characters and the terminating zero; byteArrayToString stops
		// at the first zero or at the array end.
		public byte[] serialNumber = new byte[33];
		public byte[] firmwareVersion = new byte[20];
		public byte[] targetVoltage = new byte[8];
		public frequencies freq = new frequencies();
		public int isOldFirmware;
		public int isBridge;
		public int accessPortNumber;
		public int frequency;
		public int index;
		public int accessPort;
		public int connectionMode;
		public int resetMode;
		public int shared;
		public int dbgPort;
	}

	/**
	 * dataBits is one byte and stopBits a float, so JNA inserts padding after dataBits to align
	 * stopBits as the native compiler would.
	 */
	@FieldOrder({ "portName", "baudrate", "parity", "dataBits", "stopBits", "flowControl", "noinitBits" })
	public static class usartConnectParameters extends Structure {
		public byte[] portName = new byte[100];
		public int baudrate;
		public int parity;
		public byte dataBits;
		public float stopBits;
		public int flowControl;
		public int noinitBits;
	}

	@FieldOrder({ "usbIndex", "serialNumber" })
	public static class dfuDeviceInfo extends Structure {
		public byte[] usbIndex = new byte[10];
		public byte[] serialNumber = new byte[33];
	}

	@FieldOrder({ "baudrate", "nss", "nssPulse", "delay", "direction", "mode", "dataSize", "cpol", "cpha",
			"firstBit", "frameFormat", "crc", "crcPol" })
	public static class spiConnectParameters extends Structure {
		public int baudrate, nss, nssPulse, delay, direction, mode, dataSize, cpol, cpha, firstBit, frameFormat,
				crc, crcPol;
	}

	@FieldOrder({ "add", "br", "sm", "am", "af", "df", "dnf", "rt", "ft" })
	public static class i2cConnectParameters extends Structure {
		public int add, br, sm, am, af, df, dnf, rt, ft;
	}

	/**
	 * The struct ends on the byte fbn, so trailing padding rounds its size from 8*4 + 1 = 33 up to
	 * 36 bytes.
	 */
	@FieldOrder({ "br", "mode", "ide", "rtr", "fe", "fifo", "fm", "fs", "fbn" })
	public static class canConnectParameters extends Structure {
		public int br, mode, ide, rtr, fe, fifo, fm, fs;
		public byte fbn;
	}

	/**
	 * As a return type, JNA reads this struct from the pointer the native function returns; a null
	 * pointer gives null.
	 */
	@FieldOrder({ "deviceId", "flashSize", "name", "type", "cpu" })
	public static class generalInf extends Structure {
		public int deviceId;
		/** Flash size in KB */
		public int flashSize;
		public byte[] name = new byte[64];
		public byte[] type = new byte[16];
		public byte[] cpu = new byte[32];
	}

	@FieldOrder({ "partId", "partSize", "partitionName", "partSizeUnit", "accessRights" })
	public static class partitionInfo extends Structure {
		public static class ByReference extends partitionInfo implements Structure.ByReference {
		}

		public int partId;
		public int partSize;
		public Pointer partitionName;
		public Pointer partSizeUnit;
		public Pointer accessRights;
	}

	/**
	 * It has only a Pointer constructor, so it is built over existing native memory, and its
	 * fields hold values only after read(); partInfo is a pointer, not an inline struct.
	 */
	@FieldOrder({ "partitionsNumber", "partInfo" })
	public static class altSettingStructure extends Structure {
		public int partitionsNumber;
		public partitionInfo.ByReference partInfo;

		public altSettingStructure(Pointer p) {
			super(p);
		}
	}

	@FieldOrder({ "name", "value" })
	public static class optionByte extends Structure {
		public byte[] name = new byte[32];
		public int value;
	}

	@FieldOrder({ "index", "address", "size" })
	public static class sectorInfo extends Structure {
		public int index, address, size;
	}

	/** Each list fills at most max entries of a contiguous array and returns their count */
	int getStLinkList(debugConnectParameters[] list, int max, int shared);

	/**
	 * JNA passes a Structure array as a pointer to its first element, so the elements must be
	 * contiguous, as Structure.toArray makes them.
	 */
	int getUsartList(usartConnectParameters[] list, int max);

	int getDfuDeviceList(dfuDeviceInfo[] list, int max);

	/** Each connection returns 0 when connected, 1 for a protected target, negative on failure */
	int connectStLink(debugConnectParameters params);

	int connectSpiBootloader(spiConnectParameters params);

	int connectI2cBootloader(i2cConnectParameters params);

	int connectCanBootloader(canConnectParameters params);

	int connectUsartBootloader(usartConnectParameters params);

	int connectDfuBootloader(Pointer usbIndex);

	int isTransparentMode(usartConnectParameters params);

	int checkDeviceConnection();

	generalInf getDeviceGeneralInf();

	int readUnprotect();

	int massErase();

	void deleteInterface();

	void deleteLoaders();

	int setExternalLoaderPath(String path, PointerByReference loader);

	void removeExternalLoader(String path);

	/**
	 * JNA copies data to native memory for the call and back afterwards; Programmer.ReadMemory
	 * sizes it to exactly size bytes and treats 0 as success.
	 */
	int readMemory(int address, byte[] data, int size);

	int getOptionBytes(optionByte[] list, int max);

	int getSectors(sectorInfo[] list, int max);

	int getAltSetting(PointerByReference alt, Pointer usbIndex);
}
