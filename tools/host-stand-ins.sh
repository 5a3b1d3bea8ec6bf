#!/usr/bin/env bash
# Lays the phone's programs that the code names by path as links to this machine's own (needs root).
set -euo pipefail
mkdir -p /system/bin
ln -sfn /bin/sh /system/bin/sh
ln -sfn /bin/tar /system/bin/tar
for loader in /lib/ld-linux-aarch64.so.1 /lib64/ld-linux-x86-64.so.2; do
  [ -e "$loader" ] && { ln -sfn "$loader" /system/bin/linker64; break; }
done
