/* Socket helpers and the one-line file listing shared by libsmexec.so and smd. */
#include "common.h"

#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <sys/un.h>
#include <sys/xattr.h>
#include <time.h>
#include <unistd.h>

static socklen_t make_addr(struct sockaddr_un *a, const char *path)
{
	size_t l = strlen(path);
	memset(a, 0, sizeof(*a));
	a->sun_family = AF_UNIX;
	if (l >= sizeof(a->sun_path)) {
		errno = ENAMETOOLONG;
		return 0;
	}
	memcpy(a->sun_path, path, l);
	if (path[0] == '@')
		a->sun_path[0] = 0;
	return offsetof(struct sockaddr_un, sun_path) + l + (path[0] == '@' ? 0 : 1);
}

/* A path too long for sun_path (108 bytes) is reached through its directory:
 * /proc/self/fd/<dirfd>/<name>. */
static const char *short_path(const char *path, char *buf, size_t size, int *dfd)
{
	const char *slash = strrchr(path, '/');
	char *dir;
	*dfd = -1;
	if (strlen(path) < sizeof(((struct sockaddr_un *)0)->sun_path) || !slash || slash == path)
		return path;
	dir = strndup(path, slash - path);
	*dfd = open(dir, O_PATH | O_DIRECTORY | O_CLOEXEC);
	free(dir);
	if (*dfd < 0)
		return path;
	snprintf(buf, size, "/proc/self/fd/%d%s", *dfd, slash);
	return buf;
}

int sock_listen(const char *path)
{
	struct sockaddr_un a;
	char buf[256];
	int fd, dfd, r;
	socklen_t len = make_addr(&a, short_path(path, buf, sizeof(buf), &dfd));
	if (!len) {
		if (dfd >= 0)
			close(dfd);
		return -1;
	}
	if (path[0] != '@')
		unlink(path);
	fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	r = fd >= 0 && !bind(fd, (struct sockaddr *)&a, len) && !listen(fd, 128);
	if (dfd >= 0)
		close(dfd);
	if (!r) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	if (path[0] != '@')
		chmod(path, 0666);
	return fd;
}

int sock_accept(int fd)
{
	int r;
	do
		r = accept4(fd, NULL, NULL, SOCK_CLOEXEC);
	while (r < 0 && errno == EINTR);
	return r;
}

int sock_connect(const char *path)
{
	struct sockaddr_un a;
	char buf[256];
	int fd, r = -1, dfd;
	socklen_t len = make_addr(&a, short_path(path, buf, sizeof(buf), &dfd));
	fd = len ? socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0) : -1;
	if (fd >= 0)
		do
			r = connect(fd, (struct sockaddr *)&a, len);
		while (r < 0 && errno == EINTR);
	if (dfd >= 0)
		close(dfd);
	if (r) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	return fd;
}

int write_all(int fd, const void *buf, size_t len)
{
	const char *p = buf;
	while (len > 0) {
		ssize_t w = write(fd, p, len);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0)
			return -1;
		p += w;
		len -= w;
	}
	return 0;
}

int read_all(int fd, void *buf, size_t len)
{
	char *p = buf;
	while (len > 0) {
		ssize_t r = read(fd, p, len);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		p += r;
		len -= r;
	}
	return 0;
}

static void perms_str(mode_t m, char *s)
{
	const char *rwx = "rwxrwxrwx";
	int i;
	s[0] = S_ISDIR(m) ? 'd' : S_ISLNK(m) ? 'l' : S_ISCHR(m) ? 'c' : S_ISBLK(m) ? 'b' :
		S_ISFIFO(m) ? 'p' : S_ISSOCK(m) ? 's' : '-';
	for (i = 0; i < 9; i++)
		s[i + 1] = (m & (0400 >> i)) ? rwx[i] : '-';
	if (m & S_ISUID)
		s[3] = (m & S_IXUSR) ? 's' : 'S';
	if (m & S_ISGID)
		s[6] = (m & S_IXGRP) ? 's' : 'S';
	if (m & S_ISVTX)
		s[9] = (m & S_IXOTH) ? 't' : 'T';
	s[10] = 0;
}

/* The type FilerootFile's MimeType knows, from the first bytes of a regular file; "UND"
   (undetermined) for other content, which FilerootAdapter then types by the extension. */
static const char *file_mime(const char *path, const struct stat *st)
{
	unsigned char b[262];
	int fd, n;
	if (S_ISDIR(st->st_mode))
		return "application/x-directory";
	if (!S_ISREG(st->st_mode))
		return "UNK";
	fd = open(path, O_RDONLY | O_NONBLOCK | O_CLOEXEC);
	if (fd < 0)
		return "UND";
	n = read(fd, b, sizeof(b));
	close(fd);
	if (n >= 2 && b[0] == '#' && b[1] == '!')
		return "text/script";
	if (n >= 4 && !memcmp(b, "\177ELF", 4))
		return "application/x-executable";
	if (n >= 4 && !memcmp(b, "\211PNG", 4))
		return "image/png";
	if (n >= 3 && !memcmp(b, "\377\330\377", 3))
		return "image/jpeg";
	if (n >= 4 && !memcmp(b, "GIF8", 4))
		return "image/gif";
	/* A zip named .apk stays application/zip, which the app relabels as an apk; other zips
	   (.zip, .jar) are archives it opens as folders. */
	if (n >= 4 && !memcmp(b, "PK\003\004", 4)) {
		size_t l = strlen(path);
		return l >= 4 && !strcasecmp(path + l - 4, ".apk") ? "application/zip" : "SMWPRcompressed/zip";
	}
	if (n >= 2 && !memcmp(b, "\037\213", 2))
		return "SMWPRcompressed/gzip";
	if (n >= 3 && !memcmp(b, "BZh", 3))
		return "SMWPRcompressed/bzip2";
	if (n >= 262 && !memcmp(b + 257, "ustar", 5))
		return "SMWPRcompressed/tar";
	/* a yaffs2 image, by the header FilerootYaffs2.possibleImage checks: little-endian ints 0..5
	   and 1, then 0xFFFF and a 0 byte */
	if (n >= 11 && b[0] <= 5 && !memcmp(b + 1, "\0\0\0\1\0\0\0\377\377\0", 10))
		return "application/x-yaffs2-flashimage";
	return "UND";
}

/* Appends s with tab, newline and ESC escaped. */
char *esc(char *o, const char *s)
{
	for (; *s; s++) {
		if (*s == '\t' || *s == '\n' || *s == 0x1b) {
			*o++ = 0x1b;
			*o++ = *s == '\t' ? 't' : *s == '\n' ? 'n' : 0x1b;
		} else
			*o++ = *s;
	}
	*o = 0;
	return o;
}

char *ls_line(const char *path, const char *name)
{
	struct stat st;
	char perms[11], uid[32], gid[32], date[64], sid[256], *line, *o;
	struct passwd *pw;
	struct group *gr;
	struct tm tm;
	ssize_t sl;
	char target[4096];

	if (lstat(path, &st))
		return NULL;
	perms_str(st.st_mode, perms);
	sl = lgetxattr(path, "security.selinux", sid, sizeof(sid) - 1);
	if (sl > 0) {
		sid[sl] = 0;
		if (sid[sl - 1] == 0)
			sl--;
	} else
		strcpy(sid, "?");
	pw = getpwuid(st.st_uid);
	gr = getgrgid(st.st_gid);
	if (pw)
		snprintf(uid, sizeof(uid), "%s", pw->pw_name);
	else
		snprintf(uid, sizeof(uid), "%u", (unsigned)st.st_uid);
	if (gr)
		snprintf(gid, sizeof(gid), "%s", gr->gr_name);
	else
		snprintf(gid, sizeof(gid), "%u", (unsigned)st.st_gid);
	localtime_r(&st.st_mtime, &tm);
	strftime(date, 32, "%Y-%m-%d %H:%M", &tm);
	snprintf(date + strlen(date), 32, "&%lld", (long long)st.st_mtime * 1000);

	target[0] = 0;
	if (S_ISLNK(st.st_mode)) {
		sl = readlink(path, target, sizeof(target) - 1);
		target[sl > 0 ? sl : 0] = 0;
	}
	line = malloc(1024 + strlen(sid) + 2 * strlen(name) + 2 * strlen(target));
	if (!line)
		return NULL;
	o = line + sprintf(line, "%s\t%s\t%s\t%s\t", perms, sid, uid, gid);
	if (S_ISCHR(st.st_mode) || S_ISBLK(st.st_mode))
		o += sprintf(o, "%u\t%u\t", major(st.st_rdev), minor(st.st_rdev));
	else if (!S_ISLNK(st.st_mode))
		o += sprintf(o, "%lld\t", (long long)st.st_size);
	o += sprintf(o, "%s\t%s\t", date, file_mime(path, &st));
	o = esc(o, name);
	if (S_ISLNK(st.st_mode)) {
		*o++ = '\t';
		esc(o, target);
	}
	return line;
}
