/*
 * rar_ndk_interface.c - stand-in for the app's native RAR library (librar_ndk_interface.so).
 *
 * This is NOT the unrar library. It implements the JNI natives declared in
 * com.zalbevo.powernzb.RAR.Unrar on top of Debian's libarchive (rar and rar5 readers) so that the
 * app can list, test and extract RAR archives when it runs on a plain JVM (Robolectric).
 *
 * Differences from the real library worth knowing:
 *  - all volumes of a set (name.partN.rar or name.rar + name.r00, .r01 ...) are found and opened
 *    together when the archive is opened; a volume that is missing then is reported once through
 *    UCM_CHANGEVOLUME with P2 = RAR_VOL_ASK and the call fails with ERAR_EOPEN. The reply is not
 *    used to retry: a volume cannot be added afterwards.
 *  - after a fatal read error (missing volume, damaged header or data) the handle stays failed and
 *    RARReadHeader answers ERAR_BAD_DATA. An invalid handle (failed open) answers the same.
 *  - libarchive does not check the CRC of stored RAR 4 files, so the file headers are also read
 *    here (CRC and packed size); the CRC of every tested/extracted file is checked against them.
 *  - callback arguments: UserData and P1 are always 0; P2 is the chunk size (UCM_PROCESSDATA) or
 *    RAR_VOL_ASK / RAR_VOL_NOTIFY (UCM_CHANGEVOLUME). A callback returning -1 aborts the call.
 *  - encrypted entries are not supported: RARReadHeader sends UCM_NEEDPASSWORD and returns
 *    ERAR_BAD_DATA. RARHeaderData.Flags only uses 0x04 (encrypted) and 0x20 (directory).
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <ctype.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

enum { ERAR_END_ARCHIVE = 10, ERAR_NO_MEMORY, ERAR_BAD_DATA, ERAR_BAD_ARCHIVE, ERAR_UNKNOWN_FORMAT,
       ERAR_EOPEN, ERAR_ECREATE, ERAR_ECLOSE, ERAR_EREAD, ERAR_EWRITE, ERAR_SMALL_BUF, ERAR_UNKNOWN };
enum { RAR_SKIP, RAR_TEST, RAR_EXTRACT };
enum { UCM_CHANGEVOLUME, UCM_PROCESSDATA, UCM_NEEDPASSWORD };
enum { RAR_VOL_ASK, RAR_VOL_NOTIFY };
#define MAX_HANDLES 64
#define BUF_SIZE 65536

typedef struct { uint64_t pack, unp; uint32_t crc; int has_crc; } info_t;  /* from our header scan */

typedef struct {
    struct archive *a;
    char *arcname, **vols;      /* vols is NULL-terminated */
    int nvols, cur_vol;
    int64_t *vol_end, total;    /* cumulative volume sizes */
    info_t *info;
    int ninfo, entry;           /* entry: index of the current entry */
    int needs_next;             /* the last volume found says another one follows */
    int have, failed;           /* have: a header was read and not processed yet */
    struct archive_entry *e;
    unsigned char *buf;
    jobject cb;
    jmethodID mid;
} rar_t;

static rar_t *tab[MAX_HANDLES];
static pthread_mutex_t tab_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- helpers ---------------------------------------------------------------------------- */

static uint32_t crc_update(uint32_t c, const unsigned char *p, size_t n)
{
    static uint32_t t[256];
    if (!t[1])
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t v = i;
            for (int k = 0; k < 8; k++) v = v & 1 ? 0xEDB88320u ^ (v >> 1) : v >> 1;
            t[i] = v;
        }
    c = ~c;
    while (n--) c = t[(c ^ *p++) & 0xff] ^ (c >> 8);
    return ~c;
}

static uint64_t le(const unsigned char *p, int n) { uint64_t v = 0; while (n--) v = v << 8 | p[n]; return v; }

static int vint(const unsigned char **p, const unsigned char *end, uint64_t *v)
{
    *v = 0;
    for (int s = 0; *p < end && s < 64; s += 7) {
        unsigned char c = *(*p)++;
        *v |= (uint64_t)(c & 0x7f) << s;
        if (!(c & 0x80)) return 1;
    }
    return 0;
}

static int exists(const char *p) { struct stat st; return stat(p, &st) == 0 && S_ISREG(st.st_mode); }

static void add_vol(rar_t *h, const char *name)
{
    char **v = realloc(h->vols, (h->nvols + 2) * sizeof *v);
    if (!v) return;
    h->vols = v;
    v[h->nvols++] = strdup(name);
    v[h->nvols] = NULL;
}

/* name.partN.rar -> part1 (or N when part1 is absent), part2, ... while they exist;
 * name.rar -> name.rar, name.r00, name.r01 ... while they exist; anything else alone. */
static void find_volumes(rar_t *h, const char *name)
{
    size_t n = strlen(name);
    char buf[4096];
    const char *ext = n > 4 && !strcasecmp(name + n - 4, ".rar") ? name + n - 4 : NULL, *d = ext;
    if (ext) while (d > name && isdigit((unsigned char)d[-1])) d--;
    if (ext && d < ext && d - name >= 5 && !strncasecmp(d - 5, ".part", 5)) {
        int width = (int)(ext - d), k = 1;
        snprintf(buf, sizeof buf, "%.*s%0*d%s", (int)(d - name), name, width, 1, ext);
        if (!exists(buf)) k = atoi(d);
        for (;; k++) {
            snprintf(buf, sizeof buf, "%.*s%0*d%s", (int)(d - name), name, width, k, ext);
            if (!exists(buf)) break;
            add_vol(h, buf);
        }
    } else {
        add_vol(h, name);
        for (int k = 0; ext && k < 900; k++) {
            snprintf(buf, sizeof buf, "%.*s.%c%02d", (int)(n - 4), name, (ext[1] == 'R' ? 'R' : 'r') + k / 100, k % 100);
            if (!exists(buf)) break;
            add_vol(h, buf);
        }
    }
}

/* One part of a file header: a part not continued from the previous volume starts a new entry. */
static void add_part(rar_t *h, int first, uint64_t pack, uint64_t unp, int last, int has_crc, uint32_t crc)
{
    if (first || !h->ninfo) {
        info_t *i = realloc(h->info, (h->ninfo + 1) * sizeof *i);
        if (!i) return;
        h->info = i;
        memset(&i[h->ninfo++], 0, sizeof *i);
    }
    info_t *i = &h->info[h->ninfo - 1];
    i->pack += pack;
    i->unp = unp;
    if (last) { i->crc = crc; i->has_crc = has_crc; }
}

/* Walks the block headers of one volume (RAR 4 or RAR 5); stops at the first bad header. */
static void scan_volume(rar_t *h, const char *path)
{
    FILE *f = fopen(path, "rb");
    unsigned char *b = malloc(65536 + 16);
    h->needs_next = 0;
    if (f && b && fread(b, 1, 8, f) == 8 && !memcmp(b, "Rar!\x1a\x07", 6)) {
        if (b[6] == 0) {                                   /* RAR 4 */
            for (off_t pos = 7; fseeko(f, pos, SEEK_SET) == 0 && fread(b, 1, 7, f) == 7;) {
                unsigned type = b[2], fl = (unsigned)le(b + 3, 2), hs = (unsigned)le(b + 5, 2);
                uint64_t add = 0;
                if (hs < 7 || fread(b + 7, 1, hs - 7, f) != hs - 7 ||
                    (crc_update(0, b + 2, hs - 2) & 0xffff) != le(b, 2)) break;
                if ((fl & 0x8000) && hs >= 11) add = le(b + 7, 4);
                if ((type == 0x74 || type == 0x7a) && (fl & 0x100) && hs >= 36) add |= le(b + 32, 4) << 32;
                if (type == 0x74 && hs >= 32) {
                    uint64_t unp = le(b + 11, 4) | ((fl & 0x100) && hs >= 40 ? le(b + 36, 4) << 32 : 0);
                    add_part(h, !(fl & 1), add, unp, !(fl & 2), 1, (uint32_t)le(b + 16, 4));
                    h->needs_next = (fl & 2) != 0;
                } else if (type == 0x7b) {
                    h->needs_next = fl & 1;
                    break;
                }
                pos += hs + add;
            }
        } else if (b[6] == 1 && b[7] == 0) {               /* RAR 5 */
            for (off_t pos = 8; fseeko(f, pos, SEEK_SET) == 0 && fread(b, 1, 7, f) == 7;) {
                const unsigned char *p = b + 4, *end;
                uint64_t hs, type, hfl, x, data = 0, ffl, unp, crc = 0;
                if (!vint(&p, b + 7, &hs) || hs > 65536) break;
                size_t len = (size_t)(p - b) + hs;                /* crc + size field + header */
                if (len < 7 || fread(b + 7, 1, len - 7, f) != len - 7 || crc_update(0, b + 4, len - 4) != le(b, 4)) break;
                end = b + len;
                if (!vint(&p, end, &type) || !vint(&p, end, &hfl)) break;
                if (hfl & 1) vint(&p, end, &x);
                if (hfl & 2) vint(&p, end, &data);
                if (type == 2 && vint(&p, end, &ffl) && vint(&p, end, &unp) && vint(&p, end, &x)) {
                    if (ffl & 2) p += 4;
                    if ((ffl & 4) && p + 4 <= end) crc = le(p, 4);
                    add_part(h, !(hfl & 8), data, unp, !(hfl & 0x10), (ffl & 4) != 0, (uint32_t)crc);
                    h->needs_next = (hfl & 0x10) != 0;
                } else if (type == 5) {
                    h->needs_next = vint(&p, end, &x) && (x & 1);
                    break;
                } else if (type == 4) break;                     /* encrypted headers */
                pos += len + data;
            }
        }
    }
    if (f) fclose(f);
    free(b);
}

static void free_handle(rar_t *h)
{
    if (!h) return;
    if (h->a) archive_read_free(h->a);
    for (int i = 0; i < h->nvols; i++) free(h->vols[i]);
    free(h->vols); free(h->vol_end); free(h->info); free(h->buf); free(h->arcname);
    free(h);
}

static rar_t *get(jint hd)
{
    rar_t *h = NULL;
    pthread_mutex_lock(&tab_lock);
    if (hd > 0 && hd < MAX_HANDLES) h = tab[hd];
    pthread_mutex_unlock(&tab_lock);
    return h;
}

static int callback(JNIEnv *env, rar_t *h, int msg, jlong p2)
{
    if (!h->cb || !h->mid) return 1;
    jint r = (*env)->CallIntMethod(env, h->cb, h->mid, (jint)msg, (jlong)0, (jlong)0, p2);
    return (*env)->ExceptionCheck(env) ? -1 : r;
}

static int missing_volume(JNIEnv *env, rar_t *h)
{
    h->failed = 1;
    callback(env, h, UCM_CHANGEVOLUME, RAR_VOL_ASK);
    return ERAR_EOPEN;
}

/* A read failed: a missing volume if the volumes found are used up and the last one promised more. */
static int read_error(JNIEnv *env, rar_t *h)
{
    if (h->needs_next && archive_filter_bytes(h->a, -1) >= h->total) return missing_volume(env, h);
    h->failed = 1;
    return ERAR_BAD_DATA;
}

/* UCM_CHANGEVOLUME / RAR_VOL_NOTIFY for every volume boundary that reading has passed. */
static int notify_volumes(JNIEnv *env, rar_t *h)
{
    int64_t pos = archive_filter_bytes(h->a, -1);
    while (h->cur_vol + 1 < h->nvols && pos > h->vol_end[h->cur_vol]) {
        h->cur_vol++;
        if (callback(env, h, UCM_CHANGEVOLUME, RAR_VOL_NOTIFY) == -1) return -1;
    }
    return 0;
}

static void set_str(JNIEnv *env, jobject o, jclass c, const char *name, const char *v)
{
    jfieldID f = (*env)->GetFieldID(env, c, name, "Ljava/lang/String;");
    jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
    if (f) (*env)->SetObjectField(env, o, f, s);
    if (s) (*env)->DeleteLocalRef(env, s);
}

static void set_int(JNIEnv *env, jobject o, jclass c, const char *name, jint v)
{
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    if (f) (*env)->SetIntField(env, o, f, v);
}

static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Creates the directories of path (the last component too if last is set). */
static void mkdirs(char *path, int last)
{
    for (char *p = path + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(path, 0777); *p = '/'; }
    if (last) mkdir(path, 0777);
}

/* dest_name if given, else dest_path/entry; NULL for absolute or ".." entry names. */
static char *target(JNIEnv *env, jstring jpath, jstring jname, const char *entry)
{
    char *out = jstr(env, jname);
    if (out || !entry || entry[0] == '/') return out;
    for (const char *p = entry; *p;) {
        size_t n = strcspn(p, "/");
        if (n == 2 && p[0] == '.' && p[1] == '.') return NULL;
        p += n + (p[n] == '/');
    }
    char *dir = jstr(env, jpath);
    size_t n = (dir ? strlen(dir) : 1) + strlen(entry) + 2;
    if ((out = malloc(n))) {
        snprintf(out, n, "%s/%s", dir ? dir : ".", entry);
        for (size_t l = strlen(out); l > 1 && out[l - 1] == '/'; l--) out[l - 1] = 0;
    }
    free(dir);
    return out;
}

/* ---- natives ---------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_RAR_Unrar_RAROpenArchive(JNIEnv *env, jobject thiz, jobject d)
{
    jclass c = (*env)->GetObjectClass(env, d);
    jfieldID fn = (*env)->GetFieldID(env, c, "ArcName", "Ljava/lang/String;");
    rar_t *h = calloc(1, sizeof *h);
    int res = ERAR_EOPEN, slot = 0;
    (void)thiz;
    if (!h || !(h->buf = malloc(BUF_SIZE))) res = ERAR_NO_MEMORY;
    else if ((h->arcname = jstr(env, (*env)->GetObjectField(env, d, fn))) && exists(h->arcname)) {
        find_volumes(h, h->arcname);
        h->vol_end = calloc(h->nvols + 1, sizeof *h->vol_end);
        for (int i = 0; i < h->nvols && h->vol_end; i++) {
            struct stat st;
            h->total += stat(h->vols[i], &st) == 0 ? st.st_size : 0;
            h->vol_end[i] = h->total;
            scan_volume(h, h->vols[i]);
        }
        h->entry = -1;
        h->a = archive_read_new();
        if (!h->vol_end || !h->a) res = ERAR_NO_MEMORY;
        else {
            archive_read_support_format_rar(h->a);
            archive_read_support_format_rar5(h->a);
            if (archive_read_open_filenames(h->a, (const char **)h->vols, BUF_SIZE) == ARCHIVE_OK) res = 0;
            else {
                int en = archive_errno(h->a);
                res = en == ENOENT || en == EACCES || en == EPERM ? ERAR_EOPEN : ERAR_BAD_ARCHIVE;
            }
        }
    }
    if (!res) {
        pthread_mutex_lock(&tab_lock);
        for (slot = 1; slot < MAX_HANDLES && tab[slot]; slot++) ;
        if (slot < MAX_HANDLES) tab[slot] = h; else slot = 0;
        pthread_mutex_unlock(&tab_lock);
        if (!slot) res = ERAR_NO_MEMORY;
    }
    if (res) free_handle(h);
    set_int(env, d, c, "OpenResult", res);
    set_int(env, d, c, "CmtSize", 0);
    set_int(env, d, c, "CmtState", 0);
    return slot;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_RAR_Unrar_RARReadHeader(JNIEnv *env, jobject thiz, jint hd, jobject hdr)
{
    rar_t *h = get(hd);
    struct archive_entry *e;
    (void)thiz;
    if (!h || h->failed) return ERAR_BAD_DATA;
    h->have = 0;
    int r = archive_read_next_header(h->a, &e);
    if (r == ARCHIVE_EOF) return h->needs_next ? missing_volume(env, h) : ERAR_END_ARCHIVE;
    if (r != ARCHIVE_OK && r != ARCHIVE_WARN) return read_error(env, h);
    h->e = e;
    h->entry++;
    info_t *in = h->entry < h->ninfo ? &h->info[h->entry] : NULL;
    int64_t size = archive_entry_size(e);
    int enc = archive_entry_is_encrypted(e);
    const char *name = archive_entry_pathname_utf8(e);
    jclass c = (*env)->GetObjectClass(env, hdr);
    set_str(env, hdr, c, "ArcName", h->arcname);
    set_str(env, hdr, c, "FileName", name ? name : archive_entry_pathname(e));
    set_int(env, hdr, c, "Flags", (enc ? 0x04 : 0) | (archive_entry_filetype(e) == AE_IFDIR ? 0x20 : 0));
    set_int(env, hdr, c, "PackSize", (jint)(in ? (int64_t)in->pack : size));
    set_int(env, hdr, c, "UnpSize", (jint)size);
    (*env)->DeleteLocalRef(env, c);
    if (enc) {
        callback(env, h, UCM_NEEDPASSWORD, 0);
        return ERAR_BAD_DATA;
    }
    h->have = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_RAR_Unrar_RARProcessFile(JNIEnv *env, jobject thiz, jint hd, jint op,
                                                                        jstring jpath, jstring jname)
{
    rar_t *h = get(hd);
    (void)thiz;
    if (!h) return ERAR_BAD_ARCHIVE;
    if (h->failed) return ERAR_BAD_DATA;
    if (!h->have) return ERAR_UNKNOWN;
    h->have = 0;
    if (op != RAR_TEST && op != RAR_EXTRACT)
        return archive_read_data_skip(h->a) == ARCHIVE_OK ? 0 : read_error(env, h);

    struct archive_entry *e = h->e;
    info_t *in = h->entry < h->ninfo ? &h->info[h->entry] : NULL;
    char *out = NULL;
    FILE *f = NULL;
    int ret = 0, type = archive_entry_filetype(e);
    if (op == RAR_EXTRACT) {
        if (!(out = target(env, jpath, jname, archive_entry_pathname(e)))) return ERAR_ECREATE;
        mkdirs(out, type == AE_IFDIR);
        if (type == AE_IFDIR) {
            struct stat st;
            ret = stat(out, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : ERAR_ECREATE;
            free(out);
            return ret;
        }
        if (type == AE_IFREG && !(f = fopen(out, "wb"))) { free(out); return ERAR_ECREATE; }
    }
    uint32_t crc = 0;
    int64_t got = 0;
    for (;;) {
        la_ssize_t n = archive_read_data(h->a, h->buf, BUF_SIZE);
        if (n == 0 && archive_entry_size_is_set(e) && got < archive_entry_size(e)) n = -1;  /* cut short */
        if (n == 0) break;
        if (n < 0) { ret = read_error(env, h); break; }
        got += n;
        crc = crc_update(crc, h->buf, (size_t)n);
        if (f && fwrite(h->buf, 1, (size_t)n, f) != (size_t)n) { ret = ERAR_EWRITE; break; }
        if (callback(env, h, UCM_PROCESSDATA, n) == -1 || notify_volumes(env, h) == -1) { ret = ERAR_UNKNOWN; break; }
    }
    if (!ret && in && in->has_crc && (int64_t)in->unp == archive_entry_size(e) && crc != in->crc) ret = ERAR_BAD_DATA;
    if (f && fclose(f) != 0 && !ret) ret = ERAR_EWRITE;
    if (f && ret) unlink(out);
    free(out);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_RAR_Unrar_RARSetCallback(JNIEnv *env, jobject thiz, jint hd)
{
    rar_t *h = get(hd);
    if (!h) return ERAR_BAD_ARCHIVE;
    if (h->cb) (*env)->DeleteGlobalRef(env, h->cb);
    h->cb = (*env)->NewGlobalRef(env, thiz);
    jclass c = (*env)->GetObjectClass(env, thiz);
    h->mid = (*env)->GetMethodID(env, c, "callBack", "(IJJJ)I");
    (*env)->DeleteLocalRef(env, c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_RAR_Unrar_RARCloseArchive(JNIEnv *env, jobject thiz, jint hd)
{
    rar_t *h = NULL;
    (void)thiz;
    pthread_mutex_lock(&tab_lock);
    if (hd > 0 && hd < MAX_HANDLES) { h = tab[hd]; tab[hd] = NULL; }
    pthread_mutex_unlock(&tab_lock);
    if (!h) return ERAR_ECLOSE;
    if (h->cb) (*env)->DeleteGlobalRef(env, h->cb);
    free_handle(h);
    return 0;
}
