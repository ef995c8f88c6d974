/*
 * Stand-in of the native programmer library (libProgrammer.so), loaded through JNA by
 * com.st.api.Programmer. It is not the maker's library and drives no hardware: it simulates
 * ST-LINK probes, UART ports, USB DFU devices and one target board, described in the text file
 * named by the environment variable PROGRAMMER_SIM_FILE (see stubs/hardware.txt). The file is
 * read again whenever it changes, so editing it plugs and unplugs hardware while the program runs.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_ITEMS 16
#define FLASH_START 0x08000000u
#define OLD_FIRMWARE "Old ST-LINK firmware version"

typedef struct {
	int swdFreq[16];
	int swdFreqNumber;
	int jtagFreq[16];
	int jtagFreqNumber;
} frequencies;

typedef struct {
	char serialNumber[33];
	char firmwareVersion[20];
	char targetVoltage[8];
	frequencies freq;
	int isOldFirmware, isBridge, accessPortNumber;
	int frequency, index, accessPort, connectionMode, resetMode, shared, dbgPort;
} debugConnectParameters;

typedef struct {
	char portName[100];
	int baudrate, parity;
	unsigned char dataBits;
	float stopBits;
	int flowControl, noinitBits;
} usartConnectParameters;

typedef struct {
	char usbIndex[10];
	char serialNumber[33];
} dfuDeviceInfo;

typedef struct {
	int deviceId, flashSize;
	char name[64];
	char type[16];
	char cpu[32];
} generalInf;

typedef struct {
	int partId, partSize;
	char *partitionName, *partSizeUnit, *accessRights;
} partitionInfo;

typedef struct {
	int partitionsNumber;
	partitionInfo *partInfo;
} altSettingStructure;

typedef struct {
	char name[32];
	int value;
} optionByte;

typedef struct {
	int index, address, size;
} sectorInfo;

/** One state of the simulated hardware, as read from the file */
typedef struct {
	debugConnectParameters probes[MAX_ITEMS];
	int nprobes;
	usartConnectParameters uarts[MAX_ITEMS];
	int ota[MAX_ITEMS];
	int nuarts;
	dfuDeviceInfo dfus[MAX_ITEMS];
	int ndfus;
	int hasTarget, described, protected, erased;
	generalInf target;
	optionByte obs[MAX_ITEMS];
	int nobs;
	sectorInfo sectors[64];
	int nsectors;
	partitionInfo parts[MAX_ITEMS];
	char partText[MAX_ITEMS][3][32];
	int nparts;
	unsigned char *memory;
	long memorySize;
} sim;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* Earlier states are never freed: another thread may still be reading one. */
static sim *current;
static struct stat seen;

/* What is connected: 0 nothing, 1 probe (debug or bridge), 2 UART port, 3 DFU device */
static int connectedKind;
static char connectedItem[100];
static char externalLoader[512];

static void readFrequencies(char *list, int *freq, int *count) {
	*count = 0;
	for (char *f = strtok(list, ","); f && *count < 16; f = strtok(NULL, ","))
		freq[(*count)++] = atoi(f);
}

static sim *parse(const char *path) {
	sim *s = calloc(1, sizeof(sim));
	FILE *file = fopen(path, "r");
	char line[512], key[16], memoryPath[512] = "";
	while (file && fgets(line, sizeof line, file)) {
		if (sscanf(line, "%15s", key) != 1 || key[0] == '#')
			continue;
		char *rest = strstr(line, key) + strlen(key);
		if (!strcmp(key, "stlink") && s->nprobes < MAX_ITEMS) {
			debugConnectParameters *p = &s->probes[s->nprobes];
			char swd[256] = "", jtag[256] = "";
			if (sscanf(rest, "%32s %19s %7s %d %d %d %255s %255s", p->serialNumber, p->firmwareVersion,
					p->targetVoltage, &p->isBridge, &p->accessPortNumber, &p->isOldFirmware, swd, jtag) < 6)
				continue;
			if (p->isOldFirmware)
				strcpy(p->serialNumber, OLD_FIRMWARE);
			readFrequencies(swd, p->freq.swdFreq, &p->freq.swdFreqNumber);
			readFrequencies(jtag, p->freq.jtagFreq, &p->freq.jtagFreqNumber);
			s->nprobes++;
		} else if (!strcmp(key, "uart") && s->nuarts < MAX_ITEMS) {
			char mode[8] = "";
			if (sscanf(rest, "%99s %7s", s->uarts[s->nuarts].portName, mode) >= 1)
				s->ota[s->nuarts++] = !strcmp(mode, "ota");
		} else if (!strcmp(key, "dfu") && s->ndfus < MAX_ITEMS) {
			if (sscanf(rest, "%9s %32s", s->dfus[s->ndfus].usbIndex, s->dfus[s->ndfus].serialNumber) == 2)
				s->ndfus++;
		} else if (!strcmp(key, "target")) {
			generalInf *t = &s->target;
			/* A target given by its id alone answers, but the device data does not describe it */
			int fields = sscanf(rest, "%i %d %d %15s %31s %63[^\n]", &t->deviceId, &t->flashSize,
					&s->protected, t->type, t->cpu, t->name);
			s->hasTarget = fields >= 1;
			s->described = fields == 6;
		} else if (!strcmp(key, "memory")) {
			sscanf(rest, "%511s", memoryPath);
		} else if (!strcmp(key, "ob") && s->nobs < MAX_ITEMS) {
			if (sscanf(rest, "%31s %i", s->obs[s->nobs].name, &s->obs[s->nobs].value) == 2)
				s->nobs++;
		} else if (!strcmp(key, "sector") && s->nsectors < 64) {
			sectorInfo *c = &s->sectors[s->nsectors];
			if (sscanf(rest, "%i %i %i", &c->index, &c->address, &c->size) == 3)
				s->nsectors++;
		} else if (!strcmp(key, "partition") && s->nparts < MAX_ITEMS) {
			partitionInfo *p = &s->parts[s->nparts];
			char (*text)[32] = s->partText[s->nparts];
			if (sscanf(rest, "%i %i %31s %31s %31s", &p->partId, &p->partSize, text[0], text[1], text[2]) == 5) {
				p->partSizeUnit = text[0];
				p->accessRights = text[1];
				p->partitionName = text[2];
				s->nparts++;
			}
		}
	}
	if (file)
		fclose(file);
	/* The memory content file is found beside the hardware file when its path is relative */
	char full[1100];
	const char *slash = strrchr(path, '/');
	snprintf(full, sizeof full, "%.*s%s", memoryPath[0] == '/' || !slash ? 0 : (int) (slash - path + 1), path,
			memoryPath);
	FILE *content = memoryPath[0] ? fopen(full, "rb") : NULL;
	if (content) {
		fseek(content, 0, SEEK_END);
		s->memorySize = ftell(content);
		s->memory = malloc(s->memorySize ? s->memorySize : 1);
		rewind(content);
		s->memorySize = fread(s->memory, 1, s->memorySize, content);
		fclose(content);
	}
	return s;
}

/** The current simulated hardware, read again when the file has changed */
static sim *hardware(void) {
	const char *path = getenv("PROGRAMMER_SIM_FILE");
	struct stat st;
	pthread_mutex_lock(&lock);
	if (!path || stat(path, &st) != 0)
		memset(&st, 0, sizeof st);
	if (!current || st.st_mtim.tv_sec != seen.st_mtim.tv_sec || st.st_mtim.tv_nsec != seen.st_mtim.tv_nsec
			|| st.st_size != seen.st_size || st.st_ino != seen.st_ino) {
		current = parse(path ? path : "");
		seen = st;
	}
	sim *s = current;
	pthread_mutex_unlock(&lock);
	return s;
}

static int findProbe(sim *s, const char *serial, int bridgeOnly) {
	for (int i = 0; i < s->nprobes; i++)
		if ((!serial || !strcmp(s->probes[i].serialNumber, serial)) && (!bridgeOnly || s->probes[i].isBridge))
			return i;
	return -1;
}

static int findUart(sim *s, const char *port) {
	for (int i = 0; i < s->nuarts; i++)
		if (!strncmp(s->uarts[i].portName, port, 100))
			return i;
	return -1;
}

static int findDfu(sim *s, const char *index) {
	for (int i = 0; i < s->ndfus; i++)
		if (!strncmp(s->dfus[i].usbIndex, index, 10))
			return i;
	return -1;
}

/** Opens the session once the interface is found: 1 for a protected target, -2 with no target */
static int openSession(sim *s, int kind, const char *item) {
	if (!s->hasTarget)
		return -2;
	connectedKind = kind;
	snprintf(connectedItem, sizeof connectedItem, "%.99s", item);
	return s->protected ? 1 : 0;
}

int getStLinkList(debugConnectParameters *list, int max, int shared) {
	sim *s = hardware();
	int n = s->nprobes < max ? s->nprobes : max;
	for (int i = 0; i < n; i++) {
		list[i] = s->probes[i];
		list[i].shared = shared;
	}
	return n;
}

int getUsartList(usartConnectParameters *list, int max) {
	sim *s = hardware();
	int n = s->nuarts < max ? s->nuarts : max;
	memcpy(list, s->uarts, n * sizeof *list);
	return n;
}

int getDfuDeviceList(dfuDeviceInfo *list, int max) {
	sim *s = hardware();
	int n = s->ndfus < max ? s->ndfus : max;
	memcpy(list, s->dfus, n * sizeof *list);
	return n;
}

int connectStLink(debugConnectParameters *params) {
	sim *s = hardware();
	params->serialNumber[32] = 0;
	return findProbe(s, params->serialNumber, 0) < 0 ? -1 : openSession(s, 1, params->serialNumber);
}

static int connectBridge(void) {
	sim *s = hardware();
	int i = findProbe(s, NULL, 1);
	return i < 0 ? -1 : openSession(s, 1, s->probes[i].serialNumber);
}

int connectSpiBootloader(void *params) {
	return connectBridge();
}

int connectI2cBootloader(void *params) {
	return connectBridge();
}

int connectCanBootloader(void *params) {
	return connectBridge();
}

int connectUsartBootloader(usartConnectParameters *params) {
	sim *s = hardware();
	return findUart(s, params->portName) < 0 ? -1 : openSession(s, 2, params->portName);
}

int connectDfuBootloader(const char *usbIndex) {
	sim *s = hardware();
	return findDfu(s, usbIndex) < 0 ? -1 : openSession(s, 3, usbIndex);
}

/** 1 when a board in transparent mode answers on the port */
int isTransparentMode(usartConnectParameters *params) {
	sim *s = hardware();
	int i = findUart(s, params->portName);
	return i >= 0 && s->ota[i];
}

/** 0 once the connected probe, port or DFU device, or the target, is gone */
int checkDeviceConnection(void) {
	sim *s = hardware();
	if (!connectedKind || !s->hasTarget)
		return 0;
	if (connectedKind == 1)
		return findProbe(s, connectedItem, 0) >= 0;
	if (connectedKind == 2)
		return findUart(s, connectedItem) >= 0;
	return findDfu(s, connectedItem) >= 0;
}

generalInf *getDeviceGeneralInf(void) {
	sim *s = hardware();
	return connectedKind && s->described ? &s->target : NULL;
}

int readUnprotect(void) {
	sim *s = hardware();
	if (!connectedKind || !s->hasTarget)
		return -1;
	s->protected = 0;
	s->erased = 1;
	return 0;
}

int massErase(void) {
	sim *s = hardware();
	if (!connectedKind || !s->hasTarget)
		return -1;
	s->erased = 1;
	return 0;
}

void deleteInterface(void) {
	connectedKind = 0;
}

void deleteLoaders(void) {
	externalLoader[0] = 0;
}

int setExternalLoaderPath(const char *path, char **loader) {
	FILE *file = fopen(path, "rb");
	if (!file)
		return -1;
	fclose(file);
	snprintf(externalLoader, sizeof externalLoader, "%s", path);
	*loader = externalLoader;
	return 0;
}

void removeExternalLoader(const char *path) {
	if (!strcmp(externalLoader, path))
		externalLoader[0] = 0;
}

/**
 * Reads the target's memory: the flash from its content file (erased past its end), and any
 * other address only through an external loader, as erased external memory.
 */
int readMemory(unsigned int address, unsigned char *data, int size) {
	sim *s = hardware();
	if (!connectedKind || !s->hasTarget)
		return -1;
	for (int i = 0; i < size; i++) {
		unsigned long offset = (unsigned long) address + i - FLASH_START;
		if (address + i >= FLASH_START && offset < (unsigned long) s->target.flashSize * 1024)
			data[i] = !s->erased && offset < (unsigned long) s->memorySize ? s->memory[offset] : 0xFF;
		else if (externalLoader[0])
			data[i] = 0xFF;
		else
			return -1;
	}
	return 0;
}

int getOptionBytes(optionByte *list, int max) {
	sim *s = hardware();
	int n = !connectedKind || !s->hasTarget ? 0 : s->nobs < max ? s->nobs : max;
	memcpy(list, s->obs, n * sizeof *list);
	return n;
}

int getSectors(sectorInfo *list, int max) {
	sim *s = hardware();
	int n = !connectedKind || !s->hasTarget ? 0 : s->nsectors < max ? s->nsectors : max;
	memcpy(list, s->sectors, n * sizeof *list);
	return n;
}

int getAltSetting(altSettingStructure **alt, const char *usbIndex) {
	static altSettingStructure result;
	sim *s = hardware();
	result.partitionsNumber = s->hasTarget && findDfu(s, usbIndex) >= 0 ? s->nparts : 0;
	result.partInfo = s->parts;
	*alt = &result;
	return result.partitionsNumber ? 0 : -1;
}
