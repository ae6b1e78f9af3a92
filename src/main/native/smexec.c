/* libsmexec.so: natives of os.tools.utils.Exec and Users, FilerootFile.initFileroot and the
 * gzip (zlib) and bzip2 (libbz2) decoding streams. */
#include <jni.h>

#include <bzlib.h>
#include <errno.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <stddef.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>
#include <zlib.h>

#include "common.h"

/* Java strings to and from real UTF-8 (JNI's own "UTF" is modified UTF-8). */
static char *utf8(JNIEnv *env, jstring s, int *outlen)
{
	jsize n, i, o = 0;
	const jchar *c;
	char *r;
	if (!s)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	r = malloc(3 * n + 1);
	for (i = 0; i < n; i++) {
		unsigned cp = c[i];
		if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] < 0xe000)
			cp = 0x10000 + ((cp - 0xd800) << 10) + (c[++i] - 0xdc00);
		if (cp < 0x80)
			r[o++] = cp;
		else if (cp < 0x800) {
			r[o++] = 0xc0 | (cp >> 6);
			r[o++] = 0x80 | (cp & 0x3f);
		} else if (cp < 0x10000) {
			r[o++] = 0xe0 | (cp >> 12);
			r[o++] = 0x80 | ((cp >> 6) & 0x3f);
			r[o++] = 0x80 | (cp & 0x3f);
		} else {
			r[o++] = 0xf0 | (cp >> 18);
			r[o++] = 0x80 | ((cp >> 12) & 0x3f);
			r[o++] = 0x80 | ((cp >> 6) & 0x3f);
			r[o++] = 0x80 | (cp & 0x3f);
		}
	}
	r[o] = 0;
	(*env)->ReleaseStringChars(env, s, c);
	if (outlen)
		*outlen = o;
	return r;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	jstring r;
	jbyteArray b;
	jclass cls;
	jsize n = strlen(s);
	b = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
	cls = (*env)->FindClass(env, "java/lang/String");
	r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"),
			      b, (*env)->NewStringUTF(env, "UTF-8"));
	return r;
}

/* ---- os.tools.utils.Exec ---- */

/* The path of each listening socket, removed when it is closed. */
#define MAXFD 4096
static char *listen_path[MAXFD];

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_openfilesocket(JNIEnv *env, jclass c, jstring path)
{
	char *p = utf8(env, path, NULL);
	int r = sock_listen(p);
	if (r >= 0 && r < MAXFD) {
		free(listen_path[r]);
		listen_path[r] = p;
	} else
		free(p);
	return r;
}

static void close_listener(int fd)
{
	if (fd < MAXFD && listen_path[fd]) {
		unlink(listen_path[fd]);
		free(listen_path[fd]);
		listen_path[fd] = NULL;
	}
	close(fd);
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_acceptfilesocket(JNIEnv *env, jclass c, jint fd, jint flag)
{
	int r = sock_accept(fd);
	if (flag == 1)
		close_listener(fd);
	return r;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_connectfilesocket(JNIEnv *env, jclass c, jstring path)
{
	char *p = utf8(env, path, NULL);
	int r = sock_connect(p);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_closefilesocket(JNIEnv *env, jclass c, jint fd)
{
	if (fd < 0)
		return -1;
	close_listener(fd);
	return 0;
}

static jfieldID fd_field(JNIEnv *env)
{
	return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

JNIEXPORT jobject JNICALL Java_os_tools_utils_Exec_createFd(JNIEnv *env, jclass c, jint fd)
{
	jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->SetIntField(env, r, fd_field(env), fd);
	return r;
}

JNIEXPORT void JNICALL Java_os_tools_utils_Exec_close__I(JNIEnv *env, jclass c, jint fd)
{
	if (fd >= 0)
		close(fd);
}

JNIEXPORT void JNICALL Java_os_tools_utils_Exec_close__Ljava_io_FileDescriptor_2(JNIEnv *env, jclass c, jobject fdo)
{
	jfieldID f;
	int fd;
	if (!fdo)
		return;
	f = fd_field(env);
	fd = (*env)->GetIntField(env, fdo, f);
	if (fd >= 0) {
		/* wakes up a thread blocked reading it */
		shutdown(fd, SHUT_RDWR);
		close(fd);
		(*env)->SetIntField(env, fdo, f, -1);
	}
}

JNIEXPORT jbyteArray JNICALL Java_os_tools_utils_Exec_toUTF8FromNative(JNIEnv *env, jclass c, jstring s)
{
	int n;
	char *p = utf8(env, s, &n);
	jbyteArray r = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *)p);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_chmod(JNIEnv *env, jclass c, jstring path, jint mode)
{
	char *p = utf8(env, path, NULL);
	int r = chmod(p, mode);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_os_tools_utils_Exec_getmod(JNIEnv *env, jclass c, jstring path)
{
	struct stat st;
	char *p = utf8(env, path, NULL);
	int r = stat(p, &st) ? 0 : st.st_mode;
	free(p);
	return r;
}

/* ---- os.tools.utils.Users ---- */

JNIEXPORT jstring JNICALL Java_os_tools_utils_Users_getuidnam(JNIEnv *env, jclass c, jint uid)
{
	struct passwd *p = getpwuid(uid);
	return p ? jstr(env, p->pw_name) : NULL;
}

JNIEXPORT jstring JNICALL Java_os_tools_utils_Users_getgidnam(JNIEnv *env, jclass c, jint gid)
{
	struct group *g = getgrgid(gid);
	return g ? jstr(env, g->gr_name) : NULL;
}

/* Real gid of process pid from /proc, -1 when unknown. */
JNIEXPORT jint JNICALL Java_os_tools_utils_Users_getgid(JNIEnv *env, jclass c, jint pid)
{
	char path[64], line[256];
	int r = -1;
	FILE *f;
	snprintf(path, sizeof(path), "/proc/%d/status", pid);
	f = fopen(path, "r");
	if (!f)
		return -1;
	while (fgets(line, sizeof(line), f))
		if (sscanf(line, "Gid: %d", &r) == 1)
			break;
	fclose(f);
	return r;
}

/* 1 when SELinux is on this system; a Linux without it (no selinuxfs) gives 0. */
JNIEXPORT jint JNICALL Java_os_tools_utils_Users_se_1enabled(JNIEnv *env, jclass c, jint pid)
{
	return access("/sys/fs/selinux/enforce", F_OK) == 0 ? 1 : 0;
}

/* ---- os.tools.fileroottypes.FilerootFile ---- */

/* The listing line of path; "" when it does not exist; null when it cannot be read here (the
 * caller then asks the daemon). */
JNIEXPORT jstring JNICALL Java_os_tools_fileroottypes_FilerootFile_initFileroot(JNIEnv *env, jobject o, jstring path, jstring dbg)
{
	char *p = utf8(env, path, NULL), *name, *l;
	jstring r;
	name = strrchr(p, '/');
	name = name ? name + 1 : p;
	l = ls_line(p, name);
	free(p);
	if (!l)
		return (errno == ENOENT || errno == ENOTDIR) ? jstr(env, "") : NULL;
	r = jstr(env, l);
	free(l);
	return r;
}

/* ---- GZipInputStreamNative / BZip2InputStreamNative ---- */

#define MAXSTREAMS 256
#define INBUF 32768

struct dstream {
	int bz;
	jobject in;		/* the RandomInputStream (global ref) */
	int in_eof, out_eof;
	int ended;		/* streams (members) decoded to their end */
	z_stream z;
	bz_stream b;
	jbyteArray jbuf;	/* global ref */
	char buf[INBUF];
};

static struct dstream *streams[MAXSTREAMS];

static void dinit(struct dstream *s)
{
	if (s->bz) {
		memset(&s->b, 0, sizeof(s->b));
		BZ2_bzDecompressInit(&s->b, 0, 0);
	} else {
		memset(&s->z, 0, sizeof(s->z));
		inflateInit2(&s->z, 15 + 32);
	}
	s->in_eof = s->out_eof = s->ended = 0;
}

static void dend(struct dstream *s)
{
	if (s->bz)
		BZ2_bzDecompressEnd(&s->b);
	else
		inflateEnd(&s->z);
}

static jint dnew(JNIEnv *env, jobject in, int bz)
{
	int i;
	struct dstream *s;
	for (i = 1; i < MAXSTREAMS && streams[i]; i++)
		;
	if (i == MAXSTREAMS)
		return -1;
	s = calloc(1, sizeof(*s));
	s->bz = bz;
	s->in = (*env)->NewGlobalRef(env, in);
	s->jbuf = (*env)->NewGlobalRef(env, (*env)->NewByteArray(env, INBUF));
	dinit(s);
	streams[i] = s;
	return i;
}

static void dfree(JNIEnv *env, jint id)
{
	struct dstream *s;
	if (id <= 0 || id >= MAXSTREAMS || !(s = streams[id]))
		return;
	dend(s);
	(*env)->DeleteGlobalRef(env, s->in);
	(*env)->DeleteGlobalRef(env, s->jbuf);
	free(s);
	streams[id] = NULL;
}

/* Fills the input buffer from the Java stream; 0 at its end, -1 on a Java exception. */
static int dfill(JNIEnv *env, struct dstream *s)
{
	jclass cls = (*env)->GetObjectClass(env, s->in);
	jint n = (*env)->CallIntMethod(env, s->in, (*env)->GetMethodID(env, cls, "read", "([BII)I"),
				       s->jbuf, 0, INBUF);
	if ((*env)->ExceptionCheck(env))
		return -1;
	if (n <= 0) {
		s->in_eof = 1;
		return 0;
	}
	(*env)->GetByteArrayRegion(env, s->jbuf, 0, n, (jbyte *)s->buf);
	if (s->bz) {
		s->b.next_in = s->buf;
		s->b.avail_in = n;
	} else {
		s->z.next_in = (Bytef *)s->buf;
		s->z.avail_in = n;
	}
	return n;
}

/* Decodes up to len bytes into out; -1 at the end of the data; -2 with an IOException pending
 * when the data is corrupt or cut short. */
static int dread(JNIEnv *env, struct dstream *s, char *out, int len)
{
	int done = 0, r;
	const char *err = NULL;
	while (done < len && !s->out_eof) {
		unsigned avail = s->bz ? s->b.avail_in : s->z.avail_in;
		if (!avail && !s->in_eof && dfill(env, s) < 0)
			return -1;
		if (s->bz) {
			s->b.next_out = out + done;
			s->b.avail_out = len - done;
			r = BZ2_bzDecompress(&s->b);
			done = len - s->b.avail_out;
			if (r == BZ_STREAM_END) {
				s->ended++;
				/* concatenated streams (pbzip2) go on */
				if (s->b.avail_in || (!s->in_eof && dfill(env, s) > 0)) {
					char *ni = s->b.next_in;
					unsigned na = s->b.avail_in;
					BZ2_bzDecompressEnd(&s->b);
					memset(&s->b, 0, sizeof(s->b));
					BZ2_bzDecompressInit(&s->b, 0, 0);
					s->b.next_in = ni;
					s->b.avail_in = na;
				} else
					s->out_eof = 1;
			} else if (r == BZ_DATA_ERROR_MAGIC && s->ended) {
				s->out_eof = 1;	/* trailing garbage after a whole stream */
			} else if (r != BZ_OK) {
				err = "bzip2 data error";
			} else if (s->in_eof && !s->b.avail_in && s->b.avail_out)
				err = "bzip2 data cut short";
		} else {
			s->z.next_out = (Bytef *)out + done;
			s->z.avail_out = len - done;
			r = inflate(&s->z, Z_NO_FLUSH);
			done = len - s->z.avail_out;
			if (r == Z_STREAM_END) {
				s->ended++;
				/* concatenated gzip members go on */
				if (s->z.avail_in || (!s->in_eof && dfill(env, s) > 0))
					inflateReset(&s->z);
				else
					s->out_eof = 1;
			} else if (r == Z_DATA_ERROR && s->ended && !s->z.total_out)
				s->out_eof = 1;	/* trailing garbage (padding) after a whole member */
			else if (r != Z_OK && r != Z_BUF_ERROR)
				err = s->z.msg ? s->z.msg : "gzip data error";
			else if (s->in_eof && !s->z.avail_in && s->z.avail_out)
				err = "gzip data cut short";
		}
		if (err) {
			s->out_eof = 1;
			(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), err);
			return -2;
		}
	}
	return done > 0 ? done : -1;
}

static jint jread(JNIEnv *env, jint id, jbyteArray b, jint off, jint len)
{
	struct dstream *s;
	char *tmp;
	int r;
	if (id <= 0 || id >= MAXSTREAMS || !(s = streams[id]))
		return -1;
	if (len <= 0)
		return 0;
	tmp = malloc(len);
	r = dread(env, s, tmp, len);
	if ((*env)->ExceptionCheck(env))
		r = -1;
	else if (r > 0)
		(*env)->SetByteArrayRegion(env, b, off, r, (jbyte *)tmp);
	free(tmp);
	return r;
}

static jlong jskip(JNIEnv *env, jint id, jlong n)
{
	struct dstream *s;
	char tmp[INBUF];
	jlong done = 0;
	if (id <= 0 || id >= MAXSTREAMS || !(s = streams[id]))
		return 0;
	while (done < n) {
		int r = dread(env, s, tmp, n - done > INBUF ? INBUF : (int)(n - done));
		if (r <= 0)
			break;
		done += r;
	}
	return done;
}

/* Back to the start: the RandomInputStream is sought to 0 and the decoder starts again. */
static void jreset(JNIEnv *env, jint id)
{
	struct dstream *s;
	jclass cls;
	if (id <= 0 || id >= MAXSTREAMS || !(s = streams[id]))
		return;
	cls = (*env)->GetObjectClass(env, s->in);
	(*env)->CallVoidMethod(env, s->in, (*env)->GetMethodID(env, cls, "seek", "(J)V"), (jlong)0);
	dend(s);
	dinit(s);
}

#define DSTREAM_NATIVES(CLS, BZ)                                                                   \
	JNIEXPORT jint JNICALL Java_os_tools_fileroottypes_randominputstream_##CLS##_init(           \
		JNIEnv *env, jclass c, jobject in) { return dnew(env, in, BZ); }                     \
	JNIEXPORT void JNICALL Java_os_tools_fileroottypes_randominputstream_##CLS##_finalize(       \
		JNIEnv *env, jclass c, jint id) { dfree(env, id); }                                  \
	JNIEXPORT jint JNICALL Java_os_tools_fileroottypes_randominputstream_##CLS##_read(           \
		JNIEnv *env, jclass c, jint id, jbyteArray b, jint off, jint len)                    \
	{ return jread(env, id, b, off, len); }                                                     \
	JNIEXPORT jlong JNICALL Java_os_tools_fileroottypes_randominputstream_##CLS##_skip(          \
		JNIEnv *env, jclass c, jint id, jlong n) { return jskip(env, id, n); }               \
	JNIEXPORT void JNICALL Java_os_tools_fileroottypes_randominputstream_##CLS##_reset(          \
		JNIEnv *env, jclass c, jint id) { jreset(env, id); }

DSTREAM_NATIVES(GZipInputStreamNative, 0)
DSTREAM_NATIVES(BZip2InputStreamNative, 1)
