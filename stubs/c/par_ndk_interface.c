/*
 * Replacement for the app's native par2 library (libpar_ndk_interface) that hands on to the
 * par2 command (par2cmdline, /usr/bin/par2). initPar runs "par2 verify <file>", repair runs
 * "par2 repair <file>", both in the par2 file's folder; their output is parsed into the
 * callbacks Par.callBack(int event, String strP1, long longP2, long longP3) that ParService
 * reads:
 *   CALLBACK_STARTING_OP   (0) strP1 = operation as par2 prints it ("Loading", "Scanning",
 *                              "Verifying source files", "Repairing", ...), longP2/P3 = 0
 *   CALLBACK_PROGRESS      (1) longP2 = progress of the current operation out of 1000 (ParService
 *                              feeds it to a 0..1000 bar), strP1 = null, longP3 = 1000
 *   CALLBACK_GOT_PAR_FILE  (2) strP1 = par2 file name, longP2 = its recovery blocks, longP3 = 0
 *   CALLBACK_SRC_FILE_INFO (3) strP1 = source file name, longP2 = available blocks,
 *                              longP3 = total blocks (found: T,T; damaged: N,M; missing: 0,T)
 * A non-zero return from a callback kills par2 and the call returns eCancelled (9).
 * Block totals per file come from the FileDesc/Main packets of the par2 file itself.
 */
#define _GNU_SOURCE
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

enum { eSuccess = 0, eRepairNotPossible = 2, eInvalidArgs = 3, eLogicError = 7,
       eCancelled = 9, eRepairNotNeeded = 10 };
enum { CB_OP = 0, CB_PROGRESS = 1, CB_PARFILE = 2, CB_SRCFILE = 3 };

static const char *FIELDS[9] = { "recoverableFiles", "recoveryBlocks", "sourceBlocks",
	"availableBlocks", "missingBlocks", "completeFiles", "renamedFiles", "damagedFiles",
	"missingFiles" };
enum { RECOVERABLE, RECOVERY, SOURCE, AVAILABLE, MISSINGBLK, COMPLETE, RENAMED, DAMAGED, MISSING };
static int st[9];

static JNIEnv *g_env;          /* set on each native entry, used by callbacks on that thread */
static jobject g_obj;
static jmethodID g_cb;
static int g_cancel;

static char *g_path, *g_dir, *g_base;   /* from initPar, reused by repair */
static long long g_slice;               /* block size */
static struct srcfile { char *name; long long size; } *g_files;
static int g_nfiles;
static char **g_pars;                   /* par2 files already reported */
static int g_npars;
/* per run */
static char g_op[64], g_curpar[1024];
static int g_prog, g_recsum, g_haverec, g_after_repair, g_repaired;

/* ---- callbacks ---- */

static jstring jstr(JNIEnv *env, const char *s) /* UTF-8 (invalid bytes as Latin-1) to String */
{
	size_t n = strlen(s), i = 0, k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	jstring r;
	if (!u) return NULL;
	while (i < n) {
		unsigned char c = s[i];
		int len = c < 0x80 ? 1 : (c & 0xE0) == 0xC0 ? 2 : (c & 0xF0) == 0xE0 ? 3 : (c & 0xF8) == 0xF0 ? 4 : 0;
		unsigned long cp = len == 1 ? c : len == 2 ? (c & 0x1F) : len == 3 ? (c & 0x0F) : (c & 0x07);
		int j, ok = len > 0 && i + len <= n;
		for (j = 1; ok && j < len; j++) {
			if ((s[i + j] & 0xC0) != 0x80) ok = 0;
			else cp = (cp << 6) | (s[i + j] & 0x3F);
		}
		if (!ok) { u[k++] = c; i++; continue; }
		if (cp >= 0x10000) { cp -= 0x10000; u[k++] = 0xD800 + (cp >> 10); u[k++] = 0xDC00 + (cp & 0x3FF); }
		else u[k++] = (jchar)cp;
		i += len;
	}
	r = (*env)->NewString(env, u, (jsize)k);
	free(u);
	return r;
}

static void callback(int event, const char *s, long long p2, long long p3)
{
	JNIEnv *env = g_env;
	jstring js = NULL;
	jint r;
	if (g_cancel || !g_cb) return;
	if (s && !(js = jstr(env, s))) { g_cancel = 1; return; }
	r = (*env)->CallIntMethod(env, g_obj, g_cb, (jint)event, js, (jlong)p2, (jlong)p3);
	if ((*env)->ExceptionCheck(env)) g_cancel = 1; /* leave it pending for the Java caller */
	else if (r != 0) g_cancel = 1;
	if (js) (*env)->DeleteLocalRef(env, js);
}

static void set_op(const char *op)
{
	if (strcmp(op, g_op) == 0) return;
	snprintf(g_op, sizeof g_op, "%s", op);
	g_prog = -1;
	callback(CB_OP, g_op, 0, 0);
}

/* ---- par2 packets: block size and file sizes ---- */

static int le_u64(const unsigned char *p, long long *v)
{
	unsigned long long x = 0;
	int i;
	for (i = 7; i >= 0; i--) x = (x << 8) | p[i];
	*v = (long long)x;
	return x <= 0x7fffffffffffffffULL;
}

static void read_packets(const char *path)
{
	FILE *f = fopen(path, "rb");
	unsigned char h[64], body[56 + 1024];
	long long len, nwant = -1;
	if (!f) return;
	while (fread(h, 1, 64, f) == 64 && memcmp(h, "PAR2\0PKT", 8) == 0) {
		if (!le_u64(h + 8, &len) || len < 64 || (len & 3)) break;
		if (memcmp(h + 48, "PAR 2.0\0Main\0\0\0\0", 16) == 0 && len >= 76) {
			if (fread(body, 1, 12, f) != 12) break;
			le_u64(body, &g_slice);
			nwant = body[8] | body[9] << 8 | body[10] << 16 | (long long)body[11] << 24;
			len -= 12;
		} else if (memcmp(h + 48, "PAR 2.0\0FileDesc", 16) == 0 && len > 120 && len - 64 <= (long long)sizeof body) {
			size_t bl = (size_t)(len - 64), nl = bl - 56;
			char *name;
			int i;
			if (fread(body, 1, bl, f) != bl) break;
			len = 64;
			name = malloc(nl + 1);
			if (!name) break;
			memcpy(name, body + 56, nl);
			name[nl] = 0;
			for (i = 0; i < g_nfiles && strcmp(g_files[i].name, name); i++) ;
			if (i < g_nfiles) free(name);
			else {
				struct srcfile *nf = realloc(g_files, (g_nfiles + 1) * sizeof *nf);
				if (!nf) { free(name); break; }
				g_files = nf;
				g_files[g_nfiles].name = name;
				le_u64(body + 48, &g_files[g_nfiles++].size);
			}
		}
		if (nwant >= 0 && g_nfiles >= nwant) break;
		if (fseeko(f, len - 64, SEEK_CUR) != 0) break;
	}
	fclose(f);
}

static long long file_blocks(const char *name)
{
	long long size = -1;
	int i;
	struct stat sb;
	for (i = 0; i < g_nfiles; i++)
		if (strcmp(g_files[i].name, name) == 0) size = g_files[i].size;
	if (size < 0 && stat(name, &sb) == 0) size = sb.st_size; /* cwd is the par2 folder */
	if (size < 0 || g_slice <= 0) return 0;
	return (size + g_slice - 1) / g_slice;
}

/* ---- par2 output ---- */

static char *quoted(char *s, const char *end) /* text between s's first '"' and the first `end` */
{
	char *a = strchr(s, '"'), *b;
	if (!a || !(b = strstr(a + 1, end))) return NULL;
	*b = 0;
	return a + 1;
}

static void par_file_done(long long blocks, int only_new)
{
	int i;
	char **np;
	if (!g_curpar[0]) return;
	for (i = 0; i < g_npars && strcmp(g_pars[i], g_curpar); i++) ;
	if (i < g_npars && only_new) return;  /* loaded again: keep the count already reported */
	if (i == g_npars && (np = realloc(g_pars, (g_npars + 1) * sizeof *np))) {
		g_pars = np;
		if ((g_pars[g_npars] = strdup(g_curpar))) g_npars++;
	}
	callback(CB_PARFILE, g_curpar, blocks, 0);
}

/* whole-pattern matches: sscanf's count alone also accepts a line that only starts alike */
#define M1(fmt) (e = 0, sscanf(l, fmt "%n", &a, &e) == 1 && e)
#define M2(fmt) (e = 0, sscanf(l, fmt "%n", &a, &b, &e) == 2 && e)

static void parse_line(char *l)
{
	long long a, b;
	char *n, *c;
	int e;  /* set by %n only when the whole pattern matched */
	size_t len = strlen(l);
	if (!len) return;
	if (M2("Loaded %lld new packets including %lld recovery blocks")) {
		g_recsum += (int)b;
		par_file_done(b, 0);
	} else if (strncmp(l, "Loaded ", 7) == 0) par_file_done(0, 0);
	else if (strcmp(l, "No new packets found") == 0) par_file_done(0, 1);
	else if (strncmp(l, "Loading \"", 9) == 0) {
		if ((n = quoted(l, "\"."))) snprintf(g_curpar, sizeof g_curpar, "%s", n);
		set_op("Loading");
	} else if (M1("There are %lld recoverable files")) st[RECOVERABLE] = (int)a;
	else if (M1("The block size used was %lld bytes")) { if (g_slice <= 0) g_slice = a; }
	else if (M1("There are a total of %lld data blocks")) st[SOURCE] = (int)a;
	else if (strncmp(l, "Target: \"", 9) == 0 && (c = strstr(l, "\" - "))) {
		*c = 0;
		n = l + 9;
		c += 4;
		if (strncmp(c, "found", 5) == 0) {
			a = file_blocks(n);
			if (!g_after_repair) { st[COMPLETE]++; st[AVAILABLE] += (int)a; }
			callback(CB_SRCFILE, n, a, a);
		} else if (strncmp(c, "missing", 7) == 0) {
			if (!g_after_repair) st[MISSING]++;
			callback(CB_SRCFILE, n, 0, file_blocks(n));
		} else if ((e = 0, sscanf(c, "damaged. Found %lld of %lld data blocks%n", &a, &b, &e) == 2 && e)) {
			if (!g_after_repair) { st[DAMAGED]++; st[AVAILABLE] += (int)a; }
			callback(CB_SRCFILE, n, a, b);
		}
	} else if (strncmp(l, "File: \"", 7) == 0 && (c = strstr(l, "\" - is a match for \""))) {
		n = c + 20;
		if ((c = strstr(n, "\"."))) *c = 0;
		if (!g_after_repair) st[RENAMED]++;
		a = file_blocks(n);
		callback(CB_SRCFILE, n, a, a);
	} else if (strcmp(l, "Repair is required.") == 0) {
		/* the summary lines that follow give par2's own counts */
		st[COMPLETE] = st[RENAMED] = st[DAMAGED] = st[MISSING] = 0;
	} else if (M1("%lld file(s) have the wrong name")) st[RENAMED] = (int)a;
	else if (M1("%lld file(s) are missing")) st[MISSING] = (int)a;
	else if (M1("%lld file(s) exist but are damaged")) st[DAMAGED] = (int)a;
	else if (M1("%lld file(s) are ok")) st[COMPLETE] = (int)a;
	else if (M2("You have %lld out of %lld data blocks available")) {
		st[AVAILABLE] = (int)a; st[SOURCE] = (int)b;
	} else if (M1("You have %lld recovery blocks available")) {
		st[RECOVERY] = (int)a; g_haverec = 1;
	} else if (strcmp(l, "Repair complete.") == 0) g_repaired = 1;
	else if (!strchr(l, '"') && (c = strstr(l, ": ")) && c > l && !memchr(l, ' ', (size_t)(c - l))) {
		/* "Word: 12.3%" or "Word: done." */
		double v;
		*c = 0;
		set_op(l);
		if (strcmp(c + 2, "done.") == 0) v = 100.0;
		else if (sscanf(c + 2, "%lf%%", &v) != 1) return;
		a = (long long)(v * 10.0 + 0.5);
		if (a != g_prog) { g_prog = (int)a; callback(CB_PROGRESS, NULL, a, 1000); }
	} else if (l[len - 1] == ':' && !strchr(l, '"')) {
		/* section headings: "Verifying source files:", "Scanning extra files:", ... */
		l[len - 1] = 0;
		if (strcmp(l, "Verifying repaired files") == 0) g_after_repair = 1;
		set_op(l);
	} else if (strncmp(l, "Computing ", 10) == 0 || strncmp(l, "Writing ", 8) == 0) {
		if (l[len - 1] == '.') l[len - 1] = 0;
		set_op(l);
	}
}

/* ---- running par2 ---- */

static int run_par2(const char *cmd)
{
	int fd[2], status, used = 0;
	char buf[4096], line[4096];
	pid_t pid;
	ssize_t n;
	const char *argv[] = { "par2", cmd, g_base, NULL };

	if (pipe(fd) != 0) return eLogicError;
	pid = fork();
	if (pid < 0) { close(fd[0]); close(fd[1]); return eLogicError; }
	if (pid == 0) {
		int nul = open("/dev/null", O_RDONLY);
		sigset_t none;
		sigemptyset(&none);
		sigprocmask(SIG_SETMASK, &none, NULL);
		if (nul >= 0) dup2(nul, 0);
		dup2(fd[1], 1);
		close(fd[0]);
		close(fd[1]);
		if (chdir(g_dir) != 0) _exit(6);
		execvp("par2", (char *const *)argv);
		execv("/usr/bin/par2", (char *const *)argv);
		_exit(127);
	}
	close(fd[1]);
	g_op[0] = g_curpar[0] = 0;
	g_prog = -1;
	g_recsum = g_haverec = g_after_repair = g_repaired = 0;
	while (!g_cancel) {
		n = read(fd[0], buf, sizeof buf);
		if (n < 0 && errno == EINTR) continue;
		if (n <= 0) break;
		for (ssize_t i = 0; i < n && !g_cancel; i++) {
			if (buf[i] == '\n' || buf[i] == '\r') {
				line[used] = 0;
				parse_line(line);
				used = 0;
			} else if (used < (int)sizeof line - 1) line[used++] = buf[i];
		}
	}
	if (!g_cancel && used) { line[used] = 0; parse_line(line); }
	if (g_cancel) kill(pid, SIGKILL);
	close(fd[0]);
	while (waitpid(pid, &status, 0) < 0 && errno == EINTR) ;

	/* fill in what par2 only prints when something is wrong */
	if (!g_haverec) st[RECOVERY] = g_recsum;
	if (g_repaired || (!g_cancel && WIFEXITED(status) && WEXITSTATUS(status) == 0)) {
		st[COMPLETE] = st[RECOVERABLE];
		st[RENAMED] = st[DAMAGED] = st[MISSING] = 0;
		st[AVAILABLE] = st[SOURCE];
	}
	if (st[AVAILABLE] > st[SOURCE]) st[AVAILABLE] = st[SOURCE];
	st[MISSINGBLK] = st[SOURCE] - st[AVAILABLE];

	if (g_cancel) return eCancelled;
	if (!WIFEXITED(status)) return eLogicError;
	status = WEXITSTATUS(status);
	return status <= 8 ? status : eLogicError;
}

static void enter(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	g_env = env;
	g_obj = obj;
	g_cb = (*env)->GetMethodID(env, cls, "callBack", "(ILjava/lang/String;JJ)I");
	if (!g_cb) (*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	g_cancel = 0;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_parlib_Par_initPar(JNIEnv *env, jobject obj, jstring jpath)
{
	const char *p;
	char *slash;
	int i, r;

	enter(env, obj);
	memset(st, 0, sizeof st);
	for (i = 0; i < g_nfiles; i++) free(g_files[i].name);
	for (i = 0; i < g_npars; i++) free(g_pars[i]);
	free(g_files); free(g_pars); free(g_path); free(g_dir);
	g_files = NULL; g_pars = NULL; g_path = g_dir = g_base = NULL;
	g_nfiles = g_npars = 0;
	g_slice = 0;
	if (!jpath || !(p = (*env)->GetStringUTFChars(env, jpath, NULL))) return eInvalidArgs;
	g_path = strdup(p);
	(*env)->ReleaseStringUTFChars(env, jpath, p);
	if (!g_path || !*g_path) return eInvalidArgs;
	slash = strrchr(g_path, '/');
	g_dir = slash ? strndup(g_path, slash == g_path ? 1 : (size_t)(slash - g_path)) : strdup(".");
	g_base = slash ? slash + 1 : g_path;
	if (!g_dir || !*g_base) return eInvalidArgs;

	read_packets(g_path);
	r = run_par2("verify");
	if (r == 0) return eRepairNotNeeded;
	if (r == 1) return eSuccess;   /* repair possible: ParService moves on to repair */
	return r;                      /* 2 repair not possible, 3..8 errors, 9 cancelled */
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_parlib_Par_repair(JNIEnv *env, jobject obj)
{
	int saved[9], r;
	enter(env, obj);
	if (!g_path || !g_dir) return eInvalidArgs;
	memcpy(saved, st, sizeof st);
	memset(st, 0, sizeof st);
	r = run_par2("repair");
	if (r == eCancelled) memcpy(st, saved, sizeof st);  /* keep the verify result */
	return r;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_parlib_Par_getBlockStatus(JNIEnv *env, jobject obj, jobject stat)
{
	jclass cls;
	int i;
	(void)obj;
	if (!stat) return eInvalidArgs;
	cls = (*env)->GetObjectClass(env, stat);
	for (i = 0; i < 9; i++) {
		jfieldID f = (*env)->GetFieldID(env, cls, FIELDS[i], "I");
		if (!f) { (*env)->ExceptionClear(env); continue; }
		(*env)->SetIntField(env, stat, f, st[i]);
	}
	(*env)->DeleteLocalRef(env, cls);
	return eSuccess;
}
