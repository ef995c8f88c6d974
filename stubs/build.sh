# Builds the stand-ins of stubs/ into the folder given (target/): the native programmer library
# into native/, and the firmware upgrade tool into Drivers/FirmwareUpgrade/STLinkUpgrade.jar.
set -e
out=$1
mkdir -p "$out/native" "$out/upgrade" "$out/Drivers/FirmwareUpgrade"
gcc -shared -fPIC -O2 -Wall -o "$out/native/libProgrammer.so" stubs/programmer.c -lpthread
javac -d "$out/upgrade" stubs/STLinkUpgrade.java
jar cfe "$out/Drivers/FirmwareUpgrade/STLinkUpgrade.jar" STLinkUpgrade -C "$out/upgrade" .
