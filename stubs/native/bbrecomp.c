/* Stand-in for the SotC on-device AOT compiler (libbbrecomp.so, run as a program from the app's native library
 * dir). `profile` prints the build profile: a 64-bit FNV-1a of $SOTC_GAME_DIR/eboot.bin's bytes and the settings
 * SOTC_RENDER, SOTC_MODES, SOTC_CVARS, SOTC_BACHATA_PERF. `compile <outdir>` prints BBR-PROGRESS lines and writes
 * <outdir>/libSotcAot.so (a placeholder module) and <outdir>/profile. */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static uint64_t fnv(uint64_t hash, const void *data, size_t size) {
    const unsigned char *byte = data;
    while (size--) hash = (hash ^ *byte++) * 0x100000001b3ULL;
    return hash;
}

static int profile(char out[17]) {
    static const char *settings[] = {"SOTC_RENDER", "SOTC_MODES", "SOTC_CVARS", "SOTC_BACHATA_PERF"};
    char path[4096];
    unsigned char buffer[65536];
    uint64_t hash = 0xcbf29ce484222325ULL;
    size_t count;
    const char *game = getenv("SOTC_GAME_DIR");
    snprintf(path, sizeof path, "%s/eboot.bin", game ? game : "");
    FILE *eboot = fopen(path, "rb");
    if (!eboot) {
        printf("BBR-ERROR cannot read %s: %s\n", path, strerror(errno));
        return -1;
    }
    while ((count = fread(buffer, 1, sizeof buffer, eboot)) > 0) hash = fnv(hash, buffer, count);
    fclose(eboot);
    for (int i = 0; i < 4; i++) {
        const char *value = getenv(settings[i]);
        hash = fnv(hash, settings[i], strlen(settings[i]) + 1);
        hash = fnv(hash, value ? value : "", value ? strlen(value) + 1 : 1);
    }
    snprintf(out, 17, "%016llx", (unsigned long long) hash);
    return 0;
}

static int write_file(const char *dir, const char *name, const char *text) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    FILE *file = fopen(path, "w");
    int failed = !file || fputs(text, file) < 0;
    if ((file && fclose(file) != 0) || failed) {
        printf("BBR-ERROR cannot write %s: %s\n", path, strerror(errno));
        return -1;
    }
    return 0;
}

int main(int argc, char **argv) {
    static const char *phases[] = {"scan", "translate", "link"};
    char hash[17], path[4096], text[128];
    setvbuf(stdout, NULL, _IOLBF, 0);
    if (argc == 2 && strcmp(argv[1], "profile") == 0) {
        if (profile(hash)) return 1;
        puts(hash);
        return 0;
    }
    if (argc != 3 || strcmp(argv[1], "compile") != 0) {
        fprintf(stderr, "usage: %s profile | compile <outdir>\n", argv[0]);
        return 2;
    }
    if (profile(hash)) return 1;
    snprintf(path, sizeof path, "%s", argv[2]);
    for (char *slash = path + 1; *slash; slash++)
        if (*slash == '/') { *slash = 0; mkdir(path, 0755); *slash = '/'; }
    if (mkdir(path, 0755) != 0 && errno != EEXIST) {
        printf("BBR-ERROR cannot create %s: %s\n", path, strerror(errno));
        return 1;
    }
    for (int phase = 0; phase < 3; phase++)
        for (int done = 0; done <= 4; done++) printf("BBR-PROGRESS %s %d 4\n", phases[phase], done);
    snprintf(text, sizeof text, "stand-in SotC AOT module for profile %s\n", hash);
    if (write_file(path, "libSotcAot.so", text)) return 1;
    snprintf(text, sizeof text, "%s\n", hash);
    return write_file(path, "profile", text) ? 1 : 0;
}
