/*
 * native_download.c - turbo download path of com.zalbevo.powernzb.NNTP.NativeNNTPConnection
 *
 * Fetches article bodies over NNTP (plain TCP or OpenSSL) and decodes yEnc/UU
 * segments straight into the output file. Every download thread owns one slot,
 * selected by the thread number passed from Java: its server settings, its
 * connection and the buffer holding the last article body.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

#define MAX_THREADS 32
#define IO_TIMEOUT 60			/* seconds, same as the Java path's default timeout */
#define QUIT_TIMEOUT 5
#define MAX_ARTICLE (32 * 1024 * 1024)

struct buf {
	char *data;
	size_t len, cap;
};

struct slot {
	pthread_mutex_t lock;
	char *host, *user, *pass;
	int port, ssl, ignore_cert, login;
	int fd;
	SSL_CTX *ctx;
	SSL *conn;
	char in[16384];			/* socket read buffer */
	size_t in_pos, in_len;
	struct buf line;		/* last status line */
	struct buf body;		/* last article body, dot-stuffing undone */
	char err[512];
};

static struct slot slots[MAX_THREADS];
/* threads may write segments of the same file, one write at a time */
static pthread_mutex_t write_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	int i;

	for (i = 0; i < MAX_THREADS; i++) {
		pthread_mutex_init(&slots[i].lock, NULL);
		slots[i].fd = -1;
	}
	OPENSSL_init_ssl(0, NULL);
	return JNI_VERSION_1_6;
}

/* ---- Java glue ---- */

static void set_int(JNIEnv *env, jobject o, const char *name, int v)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
	(*env)->DeleteLocalRef(env, c);
}

/* Bytes are taken as ISO-8859-1, like the Java path reads the article */
static void set_detail(JNIEnv *env, jobject o, const char *s, size_t n)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	jstring str = NULL;
	size_t i;

	if (chars) {
		for (i = 0; i < n; i++)
			chars[i] = (unsigned char)s[i];
		str = (*env)->NewString(env, chars, (jsize)n);
		free(chars);
	}
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "detail", "Ljava/lang/String;"), str);
	if (str)
		(*env)->DeleteLocalRef(env, str);
	(*env)->DeleteLocalRef(env, c);
}

static void set_resp(JNIEnv *env, jobject resp, int isOK, int response, int error, const char *detail)
{
	set_int(env, resp, "isOK", isOK);
	set_int(env, resp, "response", response);
	set_int(env, resp, "error", error);
	set_detail(env, resp, detail, strlen(detail));
}

static struct slot *get_slot(JNIEnv *env, jobject resp, int thread)
{
	if (thread >= 0 && thread < MAX_THREADS)
		return &slots[thread];
	if (resp)
		set_resp(env, resp, 0, 0, 1, "Thread number out of range");
	return NULL;
}

/* Getters of ServerCredentials; once one has thrown, the rest are skipped */
static char *get_string(JNIEnv *env, jobject o, const char *getter)
{
	jclass c;
	jstring s;
	const char *u;
	char *r;

	if ((*env)->ExceptionCheck(env))
		return NULL;
	c = (*env)->GetObjectClass(env, o);
	s = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, getter, "()Ljava/lang/String;"));
	(*env)->DeleteLocalRef(env, c);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (!s)
		return strdup("");
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(u ? u : "");
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

static int get_int(JNIEnv *env, jobject o, const char *getter, const char *sig)
{
	jclass c;
	jmethodID m;
	int r;

	if ((*env)->ExceptionCheck(env))
		return 0;
	c = (*env)->GetObjectClass(env, o);
	m = (*env)->GetMethodID(env, c, getter, sig);
	(*env)->DeleteLocalRef(env, c);
	r = sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, o, m) : (*env)->CallIntMethod(env, o, m);
	return (*env)->ExceptionCheck(env) ? 0 : r;
}

/* ---- network ---- */

static void set_err(struct slot *s, const char *fmt, ...)
{
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(s->err, sizeof(s->err), fmt, ap);
	va_end(ap);
}

static void drop(struct slot *s)
{
	if (s->conn)
		SSL_free(s->conn);
	if (s->ctx)
		SSL_CTX_free(s->ctx);
	if (s->fd >= 0)
		close(s->fd);
	s->conn = NULL;
	s->ctx = NULL;
	s->fd = -1;
	s->in_pos = s->in_len = 0;
}

static void io_error(struct slot *s, int r)
{
	unsigned long e;

	if (r == 0)
		set_err(s, "Connection closed by server");
	else if (s->conn && (e = ERR_get_error()) != 0)
		set_err(s, "SSL error: %s", ERR_error_string(e, NULL));
	else if (errno == EAGAIN || errno == EWOULDBLOCK)
		set_err(s, "Read timed out");
	else
		set_err(s, "Connection error: %s", strerror(errno));
}

/* The VM ignores SIGPIPE, send() is told so explicitly anyway */
static int net_write(struct slot *s, const char *p, size_t n)
{
	int r;

	while (n > 0) {
		ERR_clear_error();
		r = s->conn ? SSL_write(s->conn, p, (int)n) : (int)send(s->fd, p, n, MSG_NOSIGNAL);
		if (r < 0 && !s->conn && errno == EINTR)
			continue;
		if (r <= 0) {
			io_error(s, r);
			return -1;
		}
		p += r;
		n -= r;
	}
	return 0;
}

static int fill(struct slot *s)
{
	int r;

	do {
		ERR_clear_error();
		r = s->conn ? SSL_read(s->conn, s->in, sizeof(s->in)) : (int)recv(s->fd, s->in, sizeof(s->in), 0);
	} while (r < 0 && !s->conn && errno == EINTR);
	if (r <= 0) {
		io_error(s, r);
		return -1;
	}
	s->in_pos = 0;
	s->in_len = r;
	return 0;
}

static int buf_add(struct buf *b, const char *p, size_t n)
{
	size_t cap = b->cap ? b->cap : 1024 * 1024;
	char *d;

	while (b->len + n > cap)
		cap *= 2;
	if (cap > b->cap) {
		if (cap > MAX_ARTICLE || !(d = realloc(b->data, cap)))
			return -1;
		b->data = d;
		b->cap = cap;
	}
	memcpy(b->data + b->len, p, n);
	b->len += n;
	return 0;
}

/* Append one line, line ending included, to b. Returns its length or -1 */
static long read_line(struct slot *s, struct buf *b)
{
	size_t start = b->len, n;
	char *p, *nl;

	for (;;) {
		if (s->in_pos == s->in_len && fill(s))
			return -1;
		p = s->in + s->in_pos;
		nl = memchr(p, '\n', s->in_len - s->in_pos);
		n = nl ? (size_t)(nl - p) + 1 : s->in_len - s->in_pos;
		if (buf_add(b, p, n)) {
			set_err(s, "Article too large");
			return -1;
		}
		s->in_pos += n;
		if (nl)
			return (long)(b->len - start);
	}
}

static int reply(struct slot *s)
{
	char *l;

	s->line.len = 0;
	if (read_line(s, &s->line) < 0)
		return -1;
	while (s->line.len && (s->line.data[s->line.len - 1] == '\n' || s->line.data[s->line.len - 1] == '\r'))
		s->line.len--;
	l = s->line.data;
	l[s->line.len] = 0;	/* the line ending was there, so there is room */
	if (s->line.len < 3 || l[0] < '1' || l[0] > '5' || l[1] < '0' || l[1] > '9' || l[2] < '0' || l[2] > '9') {
		set_err(s, "Bad reply from server: %.200s", l);
		return -1;
	}
	return atoi(l);
}

static int command(struct slot *s, const char *cmd, const char *arg)
{
	char out[1024];
	int n;

	if (strpbrk(arg, "\r\n")) {
		set_err(s, "Line break in %s argument", cmd);
		return -1;
	}
	n = snprintf(out, sizeof(out), "%s %s\r\n", cmd, arg);
	if (n >= (int)sizeof(out)) {
		set_err(s, "%s argument too long", cmd);
		return -1;
	}
	if (net_write(s, out, n))
		return -1;
	return reply(s);
}

static int start_ssl(struct slot *s)
{
	unsigned long e;
	long v;

	if (!(s->ctx = SSL_CTX_new(TLS_client_method())))
		goto fail;
	if (s->ignore_cert) {
		SSL_CTX_set_verify(s->ctx, SSL_VERIFY_NONE, NULL);
	} else {
		SSL_CTX_set_default_verify_paths(s->ctx);
		SSL_CTX_set_verify(s->ctx, SSL_VERIFY_PEER, NULL);
	}
	if (!(s->conn = SSL_new(s->ctx)) || !SSL_set_fd(s->conn, s->fd))
		goto fail;
	SSL_set_tlsext_host_name(s->conn, s->host);
	if (!s->ignore_cert)
		SSL_set1_host(s->conn, s->host);
	ERR_clear_error();
	if (SSL_connect(s->conn) == 1)
		return 0;
	v = SSL_get_verify_result(s->conn);
	if (!s->ignore_cert && v != X509_V_OK) {
		set_err(s, "SSL certificate rejected: %s", X509_verify_cert_error_string(v));
		return -1;
	}
fail:
	e = ERR_get_error();
	set_err(s, "SSL handshake failed: %s", e ? ERR_error_string(e, NULL) : strerror(errno));
	return -1;
}

static int do_connect(struct slot *s)
{
	struct addrinfo hints, *res, *ai;
	struct timeval tv = { IO_TIMEOUT, 0 };
	char port[16];
	int rc, code;

	if (!s->host || !*s->host) {
		set_err(s, "No server set");
		return -1;
	}
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(port, sizeof(port), "%d", s->port);
	rc = getaddrinfo(s->host, port, &hints, &res);
	if (rc) {
		set_err(s, "Unknown host %s: %s", s->host, gai_strerror(rc));
		return -1;
	}
	rc = 0;
	for (ai = res; ai; ai = ai->ai_next) {
		if ((s->fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) < 0) {
			rc = errno;
			continue;
		}
		/* SO_SNDTIMEO also bounds connect() on Linux */
		setsockopt(s->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(s->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
		if (connect(s->fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		rc = errno;
		close(s->fd);
		s->fd = -1;
	}
	freeaddrinfo(res);
	if (s->fd < 0) {
		set_err(s, "Could not connect to %s:%d: %s", s->host, s->port, strerror(rc));
		return -1;
	}
	if (s->ssl && start_ssl(s))
		goto fail;
	if ((code = reply(s)) < 0)
		goto fail;
	if (code != 200 && code != 201)
		goto refused;
	if (s->login) {
		code = command(s, "AUTHINFO USER", s->user);
		if (code == 381)
			code = command(s, "AUTHINFO PASS", s->pass);
		if (code < 0)
			goto fail;
		if (code != 281)
			goto refused;
	}
	return 0;
refused:
	set_err(s, "Server said: %.200s", s->line.data);
fail:
	drop(s);
	return -1;
}

/* ---- decoding ---- */

static const char *next_line(const char *p, const char *end, size_t *len)
{
	const char *nl = memchr(p, '\n', end - p);
	const char *e = nl ? nl : end;

	*len = e - p;
	while (*len && p[*len - 1] == '\r')
		(*len)--;
	return nl ? nl + 1 : end;
}

static int starts(const char *l, size_t len, const char *prefix)
{
	size_t n = strlen(prefix);

	return len >= n && memcmp(l, prefix, n) == 0;
}

/* UU header "begin <octal mode> <name>", returns the offset of the name or 0 */
static size_t uu_begin(const char *l, size_t len)
{
	size_t i = 6;

	if (!starts(l, len, "begin "))
		return 0;
	while (i < len && l[i] >= '0' && l[i] <= '7')
		i++;
	if (i == 6 || i >= len || l[i] != ' ')
		return 0;
	return i + 1 < len ? i + 1 : 0;
}

/*
 * yEnc: data between =ybegin (and =ypart) and =yend, escapes and CR/LF removed.
 * *offset is where the part goes in the file (=ypart begin - 1), or -1 when there is no =ypart.
 */
static size_t yenc_decode(const char *p, const char *end, unsigned char *out, long *offset)
{
	const char *l, *q;
	size_t n = 0, len;

	*offset = -1;

	for (q = p; q < end;) {		/* data starts after =ybegin, if there is one */
		l = q;
		q = next_line(q, end, &len);
		if (starts(l, len, "=ybegin ")) {
			p = q;
			break;
		}
	}
	while (p < end) {
		l = p;
		p = next_line(p, end, &len);
		if (starts(l, len, "=yend"))
			break;
		if (starts(l, len, "=ypart ") && (q = memmem(l, len, " begin=", 7)) != NULL)
			*offset = strtol(q + 7, NULL, 10) - 1;
		if (starts(l, len, "=ypart ") || starts(l, len, "=ybegin "))
			continue;
		for (q = l; q < l + len; q++) {
			if (*q == '\r')
				continue;
			if (*q == '=') {
				if (++q == l + len)
					break;
				out[n++] = (unsigned char)(*q - 64 - 42);
			} else {
				out[n++] = (unsigned char)(*q - 42);
			}
		}
	}
	return n;
}

#define UU(c) (((c) - 32) & 63)

/* UU: the first part starts after the begin line, every part stops at "end" */
static size_t uu_decode(const char *p, const char *end, unsigned char *out, int first)
{
	const char *l;
	size_t n = 0, len, i;
	int started = !first, cnt;
	unsigned a, b, c, d;

	while (p < end) {
		l = p;
		p = next_line(p, end, &len);
		if (uu_begin(l, len)) {
			started = 1;
			continue;
		}
		if (!started || len == 0)
			continue;
		if (len == 3 && memcmp(l, "end", 3) == 0)
			break;
		cnt = UU(l[0]);
		/* missing trailing characters count as zero bits */
		for (i = 1; cnt > 0 && i < len; i += 4) {
			a = UU(l[i]);
			b = i + 1 < len ? UU(l[i + 1]) : 0;
			c = i + 2 < len ? UU(l[i + 2]) : 0;
			d = i + 3 < len ? UU(l[i + 3]) : 0;
			out[n++] = (unsigned char)(a << 2 | b >> 4);
			if (--cnt == 0)
				break;
			out[n++] = (unsigned char)(b << 4 | c >> 2);
			if (--cnt == 0)
				break;
			out[n++] = (unsigned char)(c << 6 | d);
			cnt--;
		}
	}
	return n;
}

/* ---- natives ---- */

/* Takes the server settings from a ServerCredentials; the caller holds the slot's lock */
static void load_server(JNIEnv *env, struct slot *s, jobject server)
{
	free(s->host);
	free(s->user);
	free(s->pass);
	s->host = get_string(env, server, "getServer");
	s->user = get_string(env, server, "getUsername");
	s->pass = get_string(env, server, "getPassword");
	s->port = get_int(env, server, "getPort", "()I");
	s->ssl = get_int(env, server, "isSSL", "()Z");
	s->ignore_cert = get_int(env, server, "isIgnoreSSLCert", "()Z");
	s->login = get_int(env, server, "isLogin", "()Z");
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_NNTP_NativeNNTPConnection_init(JNIEnv *env, jobject obj,
		jint thread, jobject server)
{
	struct slot *s = get_slot(env, NULL, thread);

	if (!s || !server)
		return -1;
	pthread_mutex_lock(&s->lock);
	drop(s);
	load_server(env, s, server);
	pthread_mutex_unlock(&s->lock);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_NNTP_NativeNNTPConnection_downloadSegmentNative(JNIEnv *env,
		jobject obj, jint thread, jobject resp, jstring jgroup, jstring jid)
{
	struct slot *s = get_slot(env, resp, thread);
	const char *group, *id;
	char msgid[1024], *l;
	size_t start;
	long n;
	int code, ret = -1;

	if (!s)
		return -1;
	group = (*env)->GetStringUTFChars(env, jgroup, NULL);
	id = (*env)->GetStringUTFChars(env, jid, NULL);
	/* NZB files give the message id without the angle brackets */
	snprintf(msgid, sizeof(msgid), id[0] == '<' ? "%s" : "<%s>", id);

	pthread_mutex_lock(&s->lock);
	s->body.len = 0;
	if (s->fd < 0 && do_connect(s))
		goto fail;
	/* a missing group is not fatal, BODY will say whether the article is there */
	if ((code = command(s, "GROUP", group)) < 0)
		goto fail;
	if (code == 400)
		goto closed;
	if ((code = command(s, "BODY", msgid)) < 0)
		goto fail;
	if (code == 400)
		goto closed;
	if (code != 222) {
		/* 430 no such article, 423, 412, 480 ... */
		set_resp(env, resp, 0, 0, 0, s->line.data);
		ret = 0;
		goto out;
	}
	for (;;) {
		start = s->body.len;
		if ((n = read_line(s, &s->body)) < 0)
			goto fail;
		l = s->body.data + start;
		if (l[0] != '.')
			continue;
		if ((n == 2 && l[1] == '\n') || (n == 3 && l[1] == '\r' && l[2] == '\n')) {
			s->body.len = start;
			break;
		}
		memmove(l, l + 1, n - 1);	/* undo dot-stuffing */
		s->body.len--;
	}
	set_resp(env, resp, 1, (int)s->body.len, 0, s->line.data);
	ret = 0;
	goto out;
closed:
	set_err(s, "Server closed connection: %.200s", s->line.data);
fail:
	drop(s);
	s->body.len = 0;
	set_resp(env, resp, 0, 0, 1, s->err);
out:
	pthread_mutex_unlock(&s->lock);
	(*env)->ReleaseStringUTFChars(env, jgroup, group);
	(*env)->ReleaseStringUTFChars(env, jid, id);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_NNTP_NativeNNTPConnection_getFilename(JNIEnv *env, jobject obj,
		jint thread, jobject resp)
{
	struct slot *s = get_slot(env, resp, thread);
	const char *p, *end, *l, *name;
	size_t len, off;
	int ret = -1;

	if (!s)
		return -1;
	pthread_mutex_lock(&s->lock);
	p = s->body.data;
	end = p + s->body.len;
	while (p && p < end) {
		l = p;
		p = next_line(p, end, &len);
		if (starts(l, len, "=ybegin ") && (name = memmem(l, len, " name=", 6)) != NULL) {
			name += 6;
			set_detail(env, resp, name, l + len - name);
			set_int(env, resp, "response", 0);
			ret = 0;
			break;
		}
		if ((off = uu_begin(l, len)) != 0) {
			set_detail(env, resp, l + off, len - off);
			set_int(env, resp, "response", 1);
			ret = 0;
			break;
		}
	}
	pthread_mutex_unlock(&s->lock);
	if (ret == 0) {
		set_int(env, resp, "isOK", 1);
		set_int(env, resp, "error", 0);
	} else {
		set_resp(env, resp, 0, -1, 0, "No filename found");
	}
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_NNTP_NativeNNTPConnection_decode(JNIEnv *env, jobject obj,
		jint thread, jobject resp, jstring jname, jint coding, jint segNbr)
{
	struct slot *s = get_slot(env, resp, thread);
	const char *name;
	unsigned char *out;
	size_t n = 0;
	long off = -1;
	char err[512];
	int fd;

	if (!s)
		return -1;
	if (coding != 0 && coding != 1) {
		set_resp(env, resp, 0, 0, 1, "Unknown encoding");
		return -1;
	}
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	pthread_mutex_lock(&s->lock);
	err[0] = 0;
	if (!(out = malloc(s->body.len + 4))) {
		snprintf(err, sizeof(err), "Out of memory");
	} else {
		if (coding == 0)
			n = yenc_decode(s->body.data, s->body.data + s->body.len, out, &off);
		else
			n = uu_decode(s->body.data, s->body.data + s->body.len, out, segNbr == 0);
		/*
		 * a yEnc part goes to its =ypart offset, so a missing part before it stays zeros as on
		 * the Java path; other segments are appended as they arrive
		 */
		pthread_mutex_lock(&write_lock);
		fd = open(name, O_WRONLY | O_CREAT | (off < 0 ? O_APPEND : 0), 0644);
		if (fd < 0 || (off < 0 ? write(fd, out, n) : pwrite(fd, out, n, off)) != (ssize_t)n)
			snprintf(err, sizeof(err), "%s: %s", name, strerror(errno));
		if (fd >= 0 && close(fd) && !err[0])
			snprintf(err, sizeof(err), "%s: %s", name, strerror(errno));
		pthread_mutex_unlock(&write_lock);
		free(out);
	}
	pthread_mutex_unlock(&s->lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (err[0]) {
		set_resp(env, resp, 0, 0, 1, err);
		return -1;
	}
	set_resp(env, resp, 1, (int)n, 0, "");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalbevo_powernzb_NNTP_NativeNNTPConnection_disconnect(JNIEnv *env, jobject obj,
		jint thread, jobject resp, jobject server)
{
	struct slot *s = get_slot(env, resp, thread);
	struct timeval tv = { QUIT_TIMEOUT, 0 };

	if (!s)
		return -1;
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0) {
		setsockopt(s->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(s->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
		if (net_write(s, "QUIT\r\n", 6) == 0)
			reply(s);
		if (s->conn)
			SSL_shutdown(s->conn);
	}
	drop(s);
	/* the next connection goes to the server as it is set now */
	if (server)
		load_server(env, s, server);
	pthread_mutex_unlock(&s->lock);
	set_resp(env, resp, 1, 0, 0, "");
	return 0;
}
