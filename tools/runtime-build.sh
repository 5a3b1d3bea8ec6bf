#!/usr/bin/env bash
# Builds the stand-in runtimes from stubs/runtime, one per application id, laid out as RuntimeInstaller.validateRuntime
# demands: <targetdir>/assets/<appId>/runtime.payload (tar.gz) + runtime.sha256, and the AOT compiler stand-in
# <targetdir>/native/libbbrecomp.so from stubs/native/bbrecomp.c. Libraries and programs no code runs are empty.
# Args: <basedir> <targetdir>
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(mkdir -p "$2" && cd "$2" && pwd)
STUBS=$BASE/stubs/runtime
umask 022

mkdir -p "$T/native"
gcc -O2 -o "$T/native/libbbrecomp.so" "$BASE/stubs/native/bbrecomp.c"

# pack <appId> <manifest json>; stdin lists "<mode> <path> [stubs/runtime file]" (no file: empty) or "dir <path>"
pack() {
  local tree=$T/runtime-trees/$1 out=$T/assets/$1 mode path source
  rm -rf "$tree"; mkdir -p "$tree" "$out"
  printf '%s\n' "$2" > "$tree/runtime-manifest.json"
  while read -r mode path source; do
    if [ "$mode" = dir ]; then mkdir -p "$tree/$path"; continue; fi
    install -D -m "$mode" "${source:+$STUBS/}${source:-/dev/null}" "$tree/$path"
  done
  tar -C "$tree" --sort=name --mtime=@0 --owner=0 --group=0 --numeric-owner -cf - $(ls -A "$tree") \
    | gzip -9n > "$out/runtime.payload"
  sha256sum "$out/runtime.payload" | cut -c1-64 > "$out/runtime.sha256"
}

GOW3_BIN="755 gow3port/arm64/bin/orbis-pkg-util orbis-pkg-util
755 gow3port/arm64/bin/gow3-probe
755 gow3port/arm64/bin/kgsl-chip-id
644 gow3port/arm64/lib/libgow3cpu.so
644 gow3port/arm64/lib/libgow3gpu.so
644 gow3port/gow3.default.ini gow3.default.ini
dir home/gow3port"

pack com.welvelix.android '{"description": "stand-in runtime", "schema_version": 1, "application_id": "com.welvelix.android", "java_package": "ro.cymerel.fexdroid"}' <<EOF
$GOW3_BIN
755 gow3port/run.sh launch.sh
755 rootfs/bin/sh rootfs-sh
755 rootfs/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1 ld-linux-aarch64.so.1
755 rootfs/usr/bin/Xvfb
755 rootfs/usr/libexec/fxshmd
755 rootfs/usr/bin/FEX
755 rootfs/usr/bin/python3.13
EOF

pack com.welvelix.android.bionic '{"description": "stand-in runtime", "schema": 1, "runtime_backend": "bionic", "application_id": "com.welvelix.android.bionic", "java_package": "ro.cymerel.fexdroid"}' <<EOF
$GOW3_BIN
755 gow3port/run-bionic.sh launch.sh
755 gow3port/arm64/bin/gow3-prepare
755 gow3port/arm64/python/bin/python3.13
644 gow3port/arm64/lib/libgow3present.so
644 gow3port/arm64/lib/libc++_shared.so
644 gow3port/arm64/python/lib/libpython3.13.so
644 gow3port/arm64/drivers/gen8/libvulkan_freedreno.so
EOF

pack com.sotc.android.daedalus '{"description": "stand-in runtime", "schema": 1, "runtime_backend": "bionic", "application_id": "com.sotc.android.daedalus", "java_package": "ro.cymerel.fexdroid"}' <<EOF
755 sotcport/run-sotc-bionic.sh launch.sh
755 sotcport/arm64/bin/orbis-pkg-util orbis-pkg-util
755 sotcport/arm64/bin/sotc-probe
755 sotcport/arm64/python/bin/python3.13
644 sotcport/arm64/lib/libbbgpu.so
644 sotcport/arm64/lib/libgow3cpu.so
644 sotcport/arm64/lib/libgow3gpu.so
644 sotcport/arm64/lib/libgow3present.so
644 sotcport/arm64/lib/libc++_shared.so
644 sotcport/arm64/python/lib/libpython3.13.so
644 sotcport/arm64/drivers/gamehub-dd/libvulkan_freedreno.so
644 sotcport/scripts/sotc_prepare_game.py
644 sotcport/scripts/sotc-upstream/scripts/prepare.py
644 sotcport/sotc.default.ini sotc.default.ini
dir home/sotcport
EOF
