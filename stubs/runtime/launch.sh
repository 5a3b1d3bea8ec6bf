# Stand-in for the runtime's scripts gow3port/run.sh, gow3port/run-bionic.sh and sotcport/run-sotc-bionic.sh.
# Modes `verify` and `compile` are the SotC AOT build (run with PATH=/system/bin: shell builtins and
# $SOTC_AOT_COMPILER_BINARY only); anything else launches the game: prints the game folder and the
# environment, writes a burst of silent 16-bit stereo PCM to the audio FIFO, and exits 0.
case $0 in */*) here=${0%/*} ;; *) here=. ;; esac
aot=$here/user/aot

fail() { echo "BBR-ERROR $*"; exit 1; }

preflight() {
  [ -f "$SOTC_GAME_DIR/eboot.bin" ] || fail "eboot.bin missing in '$SOTC_GAME_DIR'"
  [ -x "$SOTC_AOT_COMPILER_BINARY" ] || fail "compiler not executable: '$SOTC_AOT_COMPILER_BINARY'"
}

case $1 in
  verify)
    preflight
    current=$("$SOTC_AOT_COMPILER_BINARY" profile) || fail "cannot compute the AOT profile"
    [ -f "$aot/libSotcAot.so" ] && [ -f "$aot/profile" ] || { echo "AOT verify: nothing compiled yet"; exit 1; }
    IFS= read -r recorded < "$aot/profile"
    [ "$recorded" = "$current" ] || { echo "AOT verify: profile $recorded is stale, now $current"; exit 1; }
    echo "AOT verify: profile $current is ready"
    ;;
  compile)
    preflight
    "$SOTC_AOT_COMPILER_BINARY" compile "$aot" || fail "compiler exited with status $?"
    echo SOTC_AOT_READY
    ;;
  *)
    echo "game dir: $GOW3_GAME_DIR"
    export -p
    if [ -p "$GOW3_AUDIO_FIFO" ]; then
      i=0
      while [ $i -lt 64 ]; do
        printf '\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0'
        i=$((i + 1))
      done > "$GOW3_AUDIO_FIFO"
    fi
    exit 0
    ;;
esac
