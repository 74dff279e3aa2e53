#!/usr/bin/env bash
# Makes the examples' inputs in the folder given (default: target/inputs):
#   target.elf   an ELF whose .data (counter, levels, name) lies at 0x20000000
#   target.raw   a dump of that .data, in the format MemoryImage(String) reads:
#                per section a big-endian address and length, then the bytes
#   C:/coredump/normal/stairstep.xe674.raw  the dump MemoryImage.main reads:
#                2048 bytes at 0xC301CE40, the first word 0x12345678
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/inputs}
mkdir -p "$out" && cd "$out"
be32() { printf "\\\\x%02x\\\\x%02x\\\\x%02x\\\\x%02x" $(($1>>24&255)) $(($1>>16&255)) $(($1>>8&255)) $(($1&255)); }
gcc -c -O0 -fno-pic -fno-common "$here/target.c" -o target.o
ld -static -e 0 -Tdata=0x20000000 target.o -o target.elf
objcopy -O binary -j .data target.elf data.bin
{ printf "$(be32 0x20000000)$(be32 "$(stat -c%s data.bin)")"; cat data.bin; } > target.raw
mkdir -p C:/coredump/normal
{ printf "$(be32 0xC301CE40)$(be32 2048)\\x78\\x56\\x34\\x12"; head -c 2044 /dev/zero; } > C:/coredump/normal/stairstep.xe674.raw
echo "made $(pwd)/target.elf, target.raw and C:/coredump/normal/stairstep.xe674.raw"
