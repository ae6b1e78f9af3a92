/* smd: the daemon that runs the app's file commands and scripts, as root (started through su) or
 * as the app user (through sh).
 *
 *   smd <appSocket> <reattachSocket>
 * prints one line (not starting with '-'), goes to the background and connects to appSocket; the
 * connection then carries requests: BE int32 argc, then each string as BE int32 length + UTF-8
 * bytes. The reply is text lines and a last line "*<code>". A later client may connect to
 * reattachSocket: it first sends the name of a socket on which it accepts two connections (ptm,
 * gui) per running script; smd answers the count of scripts and, per script, its pid (int32),
 * script id (int64), launcher (string) and a TTY flag byte; the connection then carries requests.
 *
 * Each script has a keeper process: it owns the pty (or the pipes of a script without tty), the
 * ptm and gui sockets to the app, the output kept for a replay, and the smc socket. ptm frames
 * have a 2-byte header, channel in the high 4 bits and length in the low 12. Keeper to app:
 * 0 output, 1 exit code, 2 new buffer (a replay follows), 3 pid. App to keeper: 0 input,
 * 1 window size, 2 replay request, 3 UTF-8 mode.
 *
 * smc connects to the keeper's socket (named in $SMC_SOCKET): the bytes it sends go to the app on
 * gui, the app's answer comes back to it.
 */

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/wait.h>
#include <termios.h>
#include <unistd.h>

#include "common.h"

#define SMD_VERSION 11

extern char **environ;

/* ---------- small helpers ---------- */

static void put32(unsigned char *b, int32_t v)
{
	b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v;
}

static int32_t get32(const unsigned char *b)
{
	return (int32_t)((uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 | b[3]);
}

static int write32(int fd, int32_t v)
{
	unsigned char b[4];
	put32(b, v);
	return write_all(fd, b, 4);
}

static int writestr(int fd, const char *s)
{
	return write32(fd, strlen(s)) || write_all(fd, s, strlen(s));
}

/* read_all, or fr_read of the framed stream on gui */
typedef int (*reader)(int fd, void *buf, size_t len);

/* Reads a BE int32 length and the bytes; malloc'ed, NULL at EOF. */
static char *rd_str(reader rd, int fd)
{
	unsigned char b[4];
	int32_t n;
	char *s;
	if (rd(fd, b, 4))
		return NULL;
	n = get32(b);
	if (n < 0 || n > (1 << 24))
		return NULL;
	s = malloc(n + 1);
	if (rd(fd, s, n)) {
		free(s);
		return NULL;
	}
	s[n] = 0;
	return s;
}

/* Reads a BE int32 count (at most 100000) and that many strings; a malloc'ed NULL terminated
 * array, its count in *count, NULL at EOF. */
static char **rd_strs(reader rd, int fd, int32_t *count)
{
	unsigned char b[4];
	int32_t n, i;
	char **v;
	if (rd(fd, b, 4))
		return NULL;
	n = get32(b);
	if (n < 0 || n > 100000)
		return NULL;
	v = calloc(n + 1, sizeof(char *));
	for (i = 0; i < n; i++)
		if (!(v[i] = rd_str(rd, fd))) {
			while (i--)
				free(v[i]);
			free(v);
			return NULL;
		}
	if (count)
		*count = n;
	return v;
}

static void out(int fd, const char *fmt, ...)
{
	char *s;
	int n;
	va_list ap;
	va_start(ap, fmt);
	n = vasprintf(&s, fmt, ap);
	va_end(ap);
	if (n >= 0) {
		write_all(fd, s, n);
		free(s);
	}
}

/* Closes every descriptor from 3 up, but keep. */
static void close_others(int keep)
{
	DIR *d = opendir("/proc/self/fd");
	struct dirent *e;
	int dfd = d ? dirfd(d) : -1, fd;
	if (!d) {
		for (fd = 3; fd < 1024; fd++)
			if (fd != keep)
				close(fd);
		return;
	}
	while ((e = readdir(d))) {
		fd = atoi(e->d_name);
		if (fd > 2 && fd != keep && fd != dfd)
			close(fd);
	}
	closedir(d);
}

static int sigpipe_fd[2];

static void on_sigchld(int s)
{
	int e = errno;
	if (write(sigpipe_fd[1], "c", 1) < 0) {
	}
	errno = e;
}

static void setup_sigchld(void)
{
	struct sigaction sa;
	if (pipe2(sigpipe_fd, O_CLOEXEC | O_NONBLOCK) < 0)
		exit(1);
	memset(&sa, 0, sizeof(sa));
	sa.sa_handler = on_sigchld;
	sa.sa_flags = SA_RESTART | SA_NOCLDSTOP;
	sigaction(SIGCHLD, &sa, NULL);
}

static void drain_sigpipe(void)
{
	char b[64];
	while (read(sigpipe_fd[0], b, sizeof(b)) > 0)
		;
}

static void default_signals(void)
{
	signal(SIGTERM, SIG_DFL);
	signal(SIGCHLD, SIG_DFL);
	signal(SIGPIPE, SIG_DFL);
	signal(SIGHUP, SIG_DFL);
}

static int exit_code(int status)
{
	return WIFEXITED(status) ? WEXITSTATUS(status) : WIFSIGNALED(status) ? 128 + WTERMSIG(status) : -1;
}

/* ---------- file commands ---------- */

/* Runs a tool of the system with its output and errors as reply lines. */
static int run_tool(int fd, char **argv)
{
	int p[2], status, last = '\n';
	pid_t pid;
	char buf[4096];
	ssize_t n;
	if (pipe2(p, O_CLOEXEC))
		return -1;
	pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		int nul = open("/dev/null", O_RDONLY);
		dup2(nul, 0);
		dup2(p[1], 1);
		dup2(p[1], 2);
		default_signals();
		execvp(argv[0], argv);
		_exit(127);
	}
	close(p[1]);
	while ((n = read(p[0], buf, sizeof(buf))) != 0) {
		if (n < 0) {
			if (errno == EINTR)
				continue;
			break;
		}
		write_all(fd, buf, n);
		last = buf[n - 1];
	}
	close(p[0]);
	if (last != '\n')
		write_all(fd, "\n", 1);
	while (waitpid(pid, &status, 0) < 0)
		if (errno != EINTR)
			return -1;
	return exit_code(status);
}

/* The code of a failed listing is its errno (the app shows ENOENT and EACCES by their names),
 * 20000 (the app's SM_FILE_ERROR) without one. */
static int ls_error(int fd, const char *path)
{
	int e = errno;
	out(fd, "ls: %s: %s\n", path, strerror(e));
	return e ? e : 20000;
}

static int ls_one(int fd, const char *path, const char *name)
{
	char *l = ls_line(path, name);
	if (!l)
		return ls_error(fd, path);
	out(fd, "%s\n", l);
	free(l);
	return 0;
}

/* ls [-l] [-a] [-d] path...: a directory lists its entries (all of them with -a, except . and
 * ..) unless -d, or unless it is a link named without a trailing '/'. */
static int cmd_ls(int fd, int argc, char **argv)
{
	int all = 0, dir = 0, ret = 0, i, n = 0, r;
	for (i = 1; i < argc; i++) {
		const char *a = argv[i];
		struct stat st;
		size_t len;
		if (a[0] == '-' && a[1]) {
			all |= strchr(a, 'a') != NULL;
			dir |= strchr(a, 'd') != NULL;
			continue;
		}
		n++;
		len = strlen(a);
		if (lstat(a, &st)) {
			ret = ls_error(fd, a);
			continue;
		}
		if (S_ISLNK(st.st_mode) && a[len - 1] == '/' && stat(a, &st))
			st.st_mode = S_IFLNK;
		if (dir || !S_ISDIR(st.st_mode)) {
			const char *name;
			char *copy = strdup(a);
			while (len > 1 && copy[len - 1] == '/')
				copy[--len] = 0;
			name = strrchr(copy, '/');
			if ((r = ls_one(fd, copy, name ? name + 1 : copy)))
				ret = r;
			free(copy);
		} else {
			DIR *d = opendir(a);
			struct dirent *e;
			if (!d) {
				ret = ls_error(fd, a);
				continue;
			}
			while ((e = readdir(d))) {
				char *p, *l;
				if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
					continue;
				if (!all && e->d_name[0] == '.')
					continue;
				if (asprintf(&p, "%s%s%s", a, a[len - 1] == '/' ? "" : "/", e->d_name) < 0)
					continue;
				/* an entry gone meanwhile is left out (the lines are all entries) */
				if ((l = ls_line(p, e->d_name))) {
					out(fd, "%s\n", l);
					free(l);
				}
				free(p);
			}
			closedir(d);
		}
	}
	if (!n)
		return cmd_ls(fd, 2, (char *[]){"ls", ".", NULL});
	return ret;
}

/* dc src dst: copies the contents of src over dst (dst keeps its inode; fifos work too). */
static int cmd_dc(int fd, int argc, char **argv)
{
	int in, o, ret = 0;
	char buf[65536];
	ssize_t n;
	if (argc != 3) {
		out(fd, "dc: src dst\n");
		return 1;
	}
	in = open(argv[1], O_RDONLY | O_CLOEXEC);
	if (in < 0) {
		out(fd, "dc: %s: %s\n", argv[1], strerror(errno));
		/* a reader waiting on a fifo sees its end */
		o = open(argv[2], O_WRONLY | O_CLOEXEC);
		if (o >= 0)
			close(o);
		return 1;
	}
	o = open(argv[2], O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666);
	if (o < 0) {
		out(fd, "dc: %s: %s\n", argv[2], strerror(errno));
		close(in);
		return 1;
	}
	while ((n = read(in, buf, sizeof(buf))) != 0) {
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0 || write_all(o, buf, n)) {
			out(fd, "dc: %s\n", strerror(errno));
			ret = 1;
			break;
		}
	}
	close(in);
	if (close(o))
		ret = 1;
	return ret;
}

/* mylsof path: lines "pid name file" of the processes holding files under path. */
static int cmd_mylsof(int fd, const char *path)
{
	DIR *d = opendir("/proc"), *fds;
	struct dirent *e, *f;
	size_t len = strlen(path);
	if (!d)
		return 1;
	while ((e = readdir(d))) {
		char p[PATH_MAX], l[PATH_MAX], comm[64] = "?";
		int pid = atoi(e->d_name);
		FILE *cf;
		if (pid <= 0)
			continue;
		snprintf(p, sizeof(p), "/proc/%d/comm", pid);
		if ((cf = fopen(p, "r"))) {
			if (fgets(comm, sizeof(comm), cf))
				comm[strcspn(comm, "\n ")] = 0;
			fclose(cf);
		}
		snprintf(p, sizeof(p), "/proc/%d/fd", pid);
		if (!(fds = opendir(p)))
			continue;
		while ((f = readdir(fds))) {
			char q[PATH_MAX + 64];
			ssize_t n;
			snprintf(q, sizeof(q), "/proc/%d/fd/%s", pid, f->d_name);
			n = readlink(q, l, sizeof(l) - 1);
			if (n <= 0)
				continue;
			l[n] = 0;
			if (!strncmp(l, path, len) && (l[len] == 0 || l[len] == '/' || path[len - 1] == '/'))
				out(fd, "%d %s %s\n", pid, comm, l);
		}
		closedir(fds);
	}
	closedir(d);
	return 0;
}

/* Undoes the octal escapes (\040) of /proc/mounts. */
static void unoctal(char *s)
{
	char *o = s;
	for (; *s; s++) {
		if (s[0] == '\\' && s[1] >= '0' && s[1] <= '7' && s[2] && s[3]) {
			*o++ = (s[1] - '0') * 64 + (s[2] - '0') * 8 + (s[3] - '0');
			s += 3;
		} else
			*o++ = *s;
	}
	*o = 0;
}

static void df_line(int fd, const char *dev, const char *mnt, const char *opts, const char *type)
{
	struct statvfs v;
	unsigned long long size, used, avail;
	if (statvfs(mnt, &v))
		return;
	size = (unsigned long long)v.f_blocks * v.f_frsize / 1024;
	used = (unsigned long long)(v.f_blocks - v.f_bfree) * v.f_frsize / 1024;
	avail = (unsigned long long)v.f_bavail * v.f_frsize / 1024;
	out(fd, "%s\t%llu\t%llu\t%llu\t%llu\t%s\t%s\t%s\n", dev, size, used, avail,
	    used + avail ? (used * 100 + used + avail - 1) / (used + avail) : 0, mnt, opts, type);
}

/* df [-k] [path...]: a header, then per path (or per mount without paths) the tab separated
 * fields device, size KB, used KB, available KB, use %, mount point, mount options, type. */
static int cmd_df(int fd, int argc, char **argv)
{
	char dev[PATH_MAX], mnt[PATH_MAX], type[256], opts[1024];
	int i, paths = 0, ret = 0;
	FILE *m;
	out(fd, "Filesystem\t1K-blocks\tUsed\tAvailable\tUse%%\tMounted on\tOptions\tType\n");
	for (i = 1; i < argc; i++) {
		char *r, best[4][PATH_MAX] = {"", "", "", ""};
		size_t bl = 0;
		if (argv[i][0] == '-')
			continue;
		paths++;
		r = realpath(argv[i], NULL);
		m = fopen("/proc/mounts", "r");
		if (!r || !m) {
			out(fd, "df: %s: %s\n", argv[i], strerror(errno));
			ret = 1;
			free(r);
			if (m)
				fclose(m);
			continue;
		}
		while (fscanf(m, "%4095s %4095s %255s %1023s %*d %*d", dev, mnt, type, opts) == 4) {
			size_t l;
			unoctal(mnt);
			l = strlen(mnt);
			/* the longest mount point holding the path; the last one mounted there wins */
			if ((!strncmp(r, mnt, l) && (r[l] == 0 || r[l] == '/' || l == 1)) && l >= bl) {
				bl = l;
				unoctal(dev);
				strcpy(best[0], dev);
				strcpy(best[1], mnt);
				strcpy(best[2], opts);
				strcpy(best[3], type);
			}
		}
		fclose(m);
		free(r);
		if (best[1][0])
			df_line(fd, best[0], best[1], best[2], best[3]);
		else
			ret = 1;
	}
	if (!paths && (m = fopen("/proc/mounts", "r"))) {
		while (fscanf(m, "%4095s %4095s %255s %1023s %*d %*d", dev, mnt, type, opts) == 4) {
			unoctal(dev);
			unoctal(mnt);
			df_line(fd, dev, mnt, opts, type);
		}
		fclose(m);
	}
	return ret;
}

/* ---------- daemon state ---------- */

struct keeper {
	pid_t pid;		/* the keeper process */
	int ctl;		/* socket pair end to the keeper */
	pid_t spid;		/* the script */
	long long id;
	char *launcher;
	int tty;
	struct keeper *next;
};

struct job {
	pid_t pid;
	char *desc;
	struct job *next;
};

struct client {
	int fd;
	struct client *next;
};

static struct keeper *keepers;
static struct job *jobs;
static struct client *clients;
static int reattach_fd = -1;
static const char *reattach_path;

static void reap(void)
{
	int status;
	pid_t pid;
	while ((pid = waitpid(-1, &status, WNOHANG)) > 0) {
		struct keeper **k;
		struct job **j;
		for (k = &keepers; *k; k = &(*k)->next)
			if ((*k)->pid == pid) {
				struct keeper *x = *k;
				*k = x->next;
				close(x->ctl);
				free(x->launcher);
				free(x);
				break;
			}
		for (j = &jobs; *j; j = &(*j)->next)
			if ((*j)->pid == pid) {
				struct job *x = *j;
				*j = x->next;
				free(x->desc);
				free(x);
				break;
			}
	}
}

/* Reads a keeper's message: 'P' + script pid, or 'A' + an attach result. */
static int keeper_msg(struct keeper *k, int *val)
{
	unsigned char b[5];
	if (read_all(k->ctl, b, 1))
		return -1;
	if (b[0] == 'P') {
		if (read_all(k->ctl, b + 1, 4))
			return -1;
		k->spid = get32(b + 1);
		*val = k->spid;
	} else {
		if (read_all(k->ctl, b + 1, 1))
			return -1;
		*val = b[1];
	}
	return b[0];
}

static int keeper_main(int ctl, int argc, char **argv, int tty);

static int cmd_script(int fd, int argc, char **argv)
{
	int sp[2], v;
	pid_t pid;
	struct keeper *k;
	if (argc < 5) {
		out(fd, "%s: ptm gui id launcher [log]\n", argv[0]);
		return -1;
	}
	if (socketpair(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0, sp))
		return -1;
	pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		close_others(sp[1]);
		_exit(keeper_main(sp[1], argc, argv, !strcmp(argv[0], "sh")));
	}
	close(sp[1]);
	k = calloc(1, sizeof(*k));
	k->pid = pid;
	k->ctl = sp[0];
	k->spid = -1;
	k->id = atoll(argv[3]);
	k->launcher = strdup(argv[4]);
	k->tty = !strcmp(argv[0], "sh");
	k->next = keepers;
	keepers = k;
	if (keeper_msg(k, &v) != 'P' || v <= 0) {
		kill(pid, SIGKILL);
		return -1;
	}
	return v;
}

static int dispatch(int fd, int argc, char **argv);

/* killbg ends a background request with its code, so the app waiting for it gets an answer. */
static int bg_sock = -1;

static void on_bg_term(int s)
{
	if (write(bg_sock, "*143\n", 5) < 0) {
	}
	_exit(143);
}

/* bg socket: a child connects to socket, runs one request there and ends. */
static int cmd_bg(int fd, int argc, char **argv)
{
	pid_t pid;
	struct job *j;
	if (argc < 2)
		return -1;
	pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		int s, r;
		int32_t n;
		char **av;
		close_others(-1);
		setpgid(0, 0);
		s = bg_sock = sock_connect(argv[1]);
		signal(SIGTERM, on_bg_term);
		if (s < 0 || !(av = rd_strs(read_all, s, &n)) || !n)
			_exit(1);
		r = dispatch(s, n, av);
		out(s, "*%d\n", r);
		_exit(0);
	}
	setpgid(pid, pid);
	j = calloc(1, sizeof(*j));
	j->pid = pid;
	j->desc = strdup(argv[1]);
	j->next = jobs;
	jobs = j;
	return pid;
}

static int dispatch(int fd, int argc, char **argv)
{
	const char *c = argv[0];
	if (!strcmp(c, "version"))
		return SMD_VERSION;
	if (!strcmp(c, "getpid")) {
		out(fd, "%d\n", getpid());
		return 0;
	}
	if (!strcmp(c, "exit"))
		return argc > 1 ? atoi(argv[1]) : 0;
	if (!strcmp(c, "reattach") || !strcmp(c, "deattach"))
		return 0;
	if (!strcmp(c, "ls"))
		return cmd_ls(fd, argc, argv);
	if (!strcmp(c, "dc"))
		return cmd_dc(fd, argc, argv);
	if (!strcmp(c, "realpath")) {
		char *r;
		if (argc < 2 || !(r = realpath(argv[1], NULL)))
			return 1;
		out(fd, "%s\n", r);
		free(r);
		return 0;
	}
	if (!strcmp(c, "mkfifo")) {
		int i, ret = 0;
		for (i = 1; i < argc; i++)
			if (mkfifo(argv[i], 0666) || chmod(argv[i], 0666)) {
				out(fd, "mkfifo: %s: %s\n", argv[i], strerror(errno));
				ret = 1;
			}
		return ret;
	}
	if (!strcmp(c, "getenv")) {
		const char *v = argc > 1 ? getenv(argv[1]) : NULL;
		out(fd, "%s\n", v ? v : "");
		return 0;
	}
	if (!strcmp(c, "mylsof"))
		return argc > 1 ? cmd_mylsof(fd, argv[1]) : 1;
	if (!strcmp(c, "killpid")) {
		if (argc < 3)
			return 1;
		return kill(atoi(argv[2]), atoi(argv[1])) ? 1 : 0;
	}
	if (!strcmp(c, "getbgjobs")) {
		struct job *j;
		reap();
		for (j = jobs; j; j = j->next)
			out(fd, "%d %s\n", j->pid, j->desc);
		return 0;
	}
	if (!strcmp(c, "killbg")) {
		struct job *j;
		for (j = jobs; j; j = j->next)
			kill(-j->pid, SIGTERM);
		return 0;
	}
	if (!strcmp(c, "bg"))
		return cmd_bg(fd, argc, argv);
	if (!strcmp(c, "sh") || !strcmp(c, "sh_bg"))
		return cmd_script(fd, argc, argv);
	if (!strcmp(c, "df"))
		return cmd_df(fd, argc, argv);
	if (!strcmp(c, "system"))
		return argc > 1 ? run_tool(fd, argv + 1) : 1;
	if (!strcmp(c, "du") || !strcmp(c, "ln") || !strcmp(c, "chown") || !strcmp(c, "chmod") ||
	    !strcmp(c, "mkdir") || !strcmp(c, "cp") || !strcmp(c, "mv") ||
	    !strcmp(c, "rm"))
		return run_tool(fd, argv);
	out(fd, "smd: unknown command %s\n", c);
	return -1;
}

/* One request of a client; -1 when the client is gone. */
static int serve(int fd)
{
	int32_t n, i;
	char **av;
	int r;
	if (!(av = rd_strs(read_all, fd, &n)) || !n) {
		free(av);
		return -1;
	}
	r = dispatch(fd, n, av);
	for (i = 0; i < n; i++)
		free(av[i]);
	free(av);
	out(fd, "*%d\n", r);
	return 0;
}

static void add_client(int fd)
{
	struct client *c = calloc(1, sizeof(*c));
	c->fd = fd;
	c->next = clients;
	clients = c;
}

/* A new client on the reattach socket: the scripts' ptm and gui go to its socket. */
static void reattach(int fd)
{
	char *path = rd_str(read_all, fd);
	struct keeper *k;
	int n = 0, v, t;
	if (!path) {
		close(fd);
		return;
	}
	/* one keeper after the other connects twice to path (ptm, gui) and answers 'A' */
	for (k = keepers; k; k = k->next) {
		k->tty &= 1;
		if (k->spid <= 0 || write_all(k->ctl, "A", 1) || writestr(k->ctl, path))
			continue;
		while ((t = keeper_msg(k, &v)) == 'P')
			;
		if (t == 'A' && v) {
			k->tty |= 2;
			n++;
		}
	}
	free(path);
	write32(fd, n);
	for (k = keepers; k; k = k->next) {
		unsigned char one = k->tty & 1;
		if (!(k->tty & 2))
			continue;
		write32(fd, k->spid);
		write32(fd, (int32_t)(k->id >> 32));
		write32(fd, (int32_t)k->id);
		writestr(fd, k->launcher);
		write_all(fd, &one, 1);
	}
	add_client(fd);
}

static int daemon_loop(void)
{
	for (;;) {
		struct pollfd p[256];
		struct client *c, **cp;
		struct keeper *k;
		int n = 0, i;
		reap();
		if (!clients && !keepers && !jobs)
			return 0;
		p[n].fd = sigpipe_fd[0];
		p[n++].events = POLLIN;
		p[n].fd = reattach_fd;
		p[n++].events = POLLIN;
		for (c = clients; c && n < 200; c = c->next) {
			p[n].fd = c->fd;
			p[n++].events = POLLIN;
		}
		if (poll(p, n, clients ? -1 : 1000) < 0) {
			if (errno == EINTR)
				continue;
			return 1;
		}
		/* no app connected and its reattach socket gone (its data folder removed): nobody
		 * can come back to the scripts, they end with the daemon */
		if (!clients && access(reattach_path, F_OK) && errno == ENOENT) {
			struct job *j;
			for (k = keepers; k; k = k->next) {
				if (k->spid > 0)
					kill(-k->spid, SIGKILL);
				kill(k->pid, SIGKILL);
			}
			for (j = jobs; j; j = j->next)
				kill(-j->pid, SIGKILL);
			return 0;
		}
		if (p[0].revents)
			drain_sigpipe();
		if (p[1].revents & POLLIN) {
			int s = sock_accept(reattach_fd);
			if (s >= 0)
				reattach(s);
		}
		for (i = 2; i < n; i++) {
			if (!p[i].revents)
				continue;
			for (cp = &clients; *cp; cp = &(*cp)->next)
				if ((*cp)->fd == p[i].fd)
					break;
			if (!*cp)
				continue;
			if (serve(p[i].fd) < 0) {
				c = *cp;
				*cp = c->next;
				close(c->fd);
				free(c);
			}
		}
		/* a script pid that arrives late is picked up here */
		for (k = keepers; k; k = k->next) {
			struct pollfd q = {k->ctl, POLLIN, 0};
			int v;
			if (poll(&q, 1, 0) > 0 && q.revents == POLLIN)
				keeper_msg(k, &v);
		}
	}
}

/* ---------- the keeper of one script ---------- */

#define KEEP 65536

static int ptm = -1, gui = -1, smc_l = -1, smc = -1;
static char keep_buf[KEEP];
static size_t keep_len;

/* Frames data on a channel of the ptm socket. */
static int frame(int ch, const void *data, size_t len)
{
	const char *d = data;
	unsigned char h[2];
	if (ptm < 0)
		return -1;
	do {
		size_t l = len > 4095 ? 4095 : len;
		h[0] = (ch << 4) | (l >> 8);
		h[1] = l & 0xff;
		if (write_all(ptm, h, 2) || write_all(ptm, d, l))
			return -1;
		d += l;
		len -= l;
	} while (len > 0);
	return 0;
}

static void keep(const char *d, size_t n)
{
	if (n >= KEEP) {
		memcpy(keep_buf, d + n - KEEP, KEEP);
		keep_len = KEEP;
		return;
	}
	if (keep_len + n > KEEP) {
		size_t drop = keep_len + n - KEEP;
		memmove(keep_buf, keep_buf + drop, keep_len - drop);
		keep_len -= drop;
	}
	memcpy(keep_buf + keep_len, d, n);
	keep_len += n;
}

/* Output of the script: kept for a replay, sent to the app and to the log of a tty script. */
static void output(const char *buf, size_t n, int logfd)
{
	keep(buf, n);
	frame(0, buf, n);
	if (logfd >= 0)
		write_all(logfd, buf, n);
}

/* A log the app made before the run starts with its header: byte version, BE int32 exit code,
 * a byte 0 once that code is real (0xff while the script has not run). */
static void log_exit_code(const char *log, int code)
{
	unsigned char b[5];
	int fd = open(log, O_WRONLY | O_CLOEXEC);
	if (fd < 0)
		return;
	put32(b, code);
	b[4] = 0;
	if (pwrite(fd, b, 5, 1) < 0) {
	}
	close(fd);
}

/* Reader of the framed stream the app sends on gui (envp, argv, cwd). */
static int fr_rem;

static int fr_read(int fd, void *buf, size_t len)
{
	char *b = buf;
	while (len > 0) {
		size_t l;
		if (!fr_rem) {
			unsigned char h[2];
			if (read_all(fd, h, 2))
				return -1;
			fr_rem = ((h[0] & 0x0f) << 8) | h[1];
			continue;
		}
		l = len < (size_t)fr_rem ? len : (size_t)fr_rem;
		if (read_all(fd, b, l))
			return -1;
		b += l;
		len -= l;
		fr_rem -= l;
	}
	return 0;
}

/* Sets NAME=value entries of add over the current environment. */
static void merge_env(char **add)
{
	for (; add && *add; add++) {
		char *eq = strchr(*add, '=');
		if (eq) {
			*eq = 0;
			setenv(*add, eq + 1, 1);
			*eq = '=';
		}
	}
}

/* The script child: reads its environment, arguments and directory from gui, then execs. */
static void script_child(int slave, int outfd, const char *smcname, const char *log, int sync)
{
	char **envp, **argv, *cwd;
	int nul;
	default_signals();
	envp = rd_strs(fr_read, gui, NULL);
	argv = envp ? rd_strs(fr_read, gui, NULL) : NULL;
	cwd = argv ? rd_str(fr_read, gui) : NULL;
	if (!cwd) {
		write_all(sync, "x", 1);
		_exit(126);
	}
	merge_env(envp);
	setenv("SMC_SOCKET", smcname, 1);
	if (chdir(cwd))
		chdir("/");
	if (slave >= 0) {
		setsid();
		ioctl(slave, TIOCSCTTY, 0);
		dup2(slave, 0);
		dup2(slave, 1);
		dup2(slave, 2);
	} else {
		nul = open("/dev/null", O_RDONLY);
		dup2(nul, 0);
		if (log) {
			int l = open(log, O_WRONLY | O_CREAT | O_APPEND, 0666);
			if (l >= 0)
				outfd = l;
		}
		dup2(outfd, 1);
		dup2(outfd, 2);
		setsid();
	}
	if (!argv[0])
		argv = (char *[]){"sh", NULL};
	execvp(argv[0], argv);
	fprintf(stderr, "%s: %s\n", argv[0], strerror(errno));
	write_all(sync, "x", 1);
	_exit(127);
}

/* Applies a frame the app sent on ptm; -1 when ptm is gone. */
static int ptm_in(int in)
{
	unsigned char h[2], d[4096];
	int ch, len;
	if (read_all(ptm, h, 2))
		return -1;
	ch = h[0] >> 4;
	len = ((h[0] & 0x0f) << 8) | h[1];
	if (read_all(ptm, d, len))
		return -1;
	if (ch == 0 && in >= 0)
		write_all(in, d, len);
	else if (ch == 1 && len >= 8 && in >= 0) {
		struct winsize ws;
		memset(&ws, 0, sizeof(ws));
		ws.ws_row = get32(d);
		ws.ws_col = get32(d + 4);
		ioctl(in, TIOCSWINSZ, &ws);
	} else if (ch == 2) {
		frame(2, NULL, 0);
		if (keep_len)
			frame(0, keep_buf, keep_len);
	} else if (ch == 3 && len >= 1 && in >= 0) {
		struct termios t;
		if (!tcgetattr(in, &t)) {
			if (d[0])
				t.c_iflag |= IUTF8;
			else
				t.c_iflag &= ~IUTF8;
			tcsetattr(in, TCSANOW, &t);
		}
	}
	return 0;
}

static void detach(void)
{
	if (ptm >= 0)
		close(ptm);
	if (gui >= 0)
		close(gui);
	if (smc >= 0)
		close(smc);
	ptm = gui = smc = -1;
}

/* Attach request of the daemon: connect ptm, then gui, to path. */
static void attach(int ctl)
{
	char *path = rd_str(read_all, ctl);
	unsigned char a[2] = {'A', 0};
	detach();
	if (path) {
		ptm = sock_connect(path);
		gui = ptm >= 0 ? sock_connect(path) : -1;
		if (gui < 0)
			detach();
		a[1] = ptm >= 0;
		free(path);
	}
	write_all(ctl, a, 2);
}

static int keeper_main(int ctl, int argc, char **argv, int tty)
{
	int master = -1, slave = -1, outp[2] = {-1, -1}, sync[2], status = 0, done = 0, io, started;
	pid_t child;
	unsigned char msg[5];
	char smcname[64];
	const char *log = (argc > 5 && argv[5][0]) ? argv[5] : NULL;
	int logfd = -1, header = log && !access(log, F_OK);

	setup_sigchld();
	signal(SIGPIPE, SIG_IGN);
	ptm = sock_connect(argv[1]);
	gui = ptm >= 0 ? sock_connect(argv[2]) : -1;
	snprintf(smcname, sizeof(smcname), "@smc.%d", getpid());
	smc_l = sock_listen(smcname);
	if (tty) {
		master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
		if (master >= 0 && !grantpt(master) && !unlockpt(master))
			slave = open(ptsname(master), O_RDWR | O_NOCTTY);
		io = master;
	} else {
		if (pipe2(outp, O_CLOEXEC))
			outp[0] = -1;
		io = outp[0];
	}
	if (gui < 0 || io < 0 || (tty && slave < 0)) {
		msg[0] = 'P';
		put32(msg + 1, -1);
		write_all(ctl, msg, 5);
		return 1;
	}
	if (pipe2(sync, O_CLOEXEC))
		return 1;
	child = fork();
	if (child == 0) {
		close(ctl);
		close(sync[0]);
		script_child(slave, outp[1], smcname, tty ? NULL : log, sync[1]);
	}
	if (slave >= 0)
		close(slave);
	if (tty && log)
		logfd = open(log, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0666);
	if (outp[1] >= 0)
		close(outp[1]);
	msg[0] = 'P';
	put32(msg + 1, child);
	write_all(ctl, msg, 5);
	if (child < 0)
		return 1;
	put32(msg, child);
	frame(3, msg, 4);
	/* gui belongs to the child until it has read its start data: its end of sync closes at
	 * exec */
	close(sync[1]);
	while ((started = read(sync[0], msg, 1)) < 0 && errno == EINTR)
		;
	started = started == 0;
	close(sync[0]);

	while (!done || (ptm < 0 && ctl >= 0)) {
		struct pollfd p[7];
		int n = 0, i_sig, i_ctl, i_io = -1, i_ptm = -1, i_gui = -1, i_smcl = -1, i_smc = -1;
		char buf[4096];
		ssize_t r;
		i_sig = n;
		p[n].fd = sigpipe_fd[0];
		p[n++].events = POLLIN;
		i_ctl = n;
		p[n].fd = ctl;	/* -1 (ignored) once the daemon is gone */
		p[n++].events = POLLIN;
		if (io >= 0) {
			i_io = n;
			p[n].fd = io;
			p[n++].events = POLLIN;
		}
		if (ptm >= 0) {
			i_ptm = n;
			p[n].fd = ptm;
			p[n++].events = POLLIN;
		}
		if (gui >= 0) {
			i_gui = n;
			p[n].fd = gui;
			p[n++].events = POLLIN;
		}
		if (smc_l >= 0 && smc < 0) {
			i_smcl = n;
			p[n].fd = smc_l;
			p[n++].events = POLLIN;
		}
		if (smc >= 0) {
			i_smc = n;
			p[n].fd = smc;
			p[n++].events = POLLIN;
		}
		if (poll(p, n, done ? -1 : 1000) < 0 && errno != EINTR)
			return 1;
		if (p[i_sig].revents) {
			drain_sigpipe();
		}
		if (!done && waitpid(child, &status, WNOHANG) == child) {
			/* the rest of the output, then the exit code */
			if (io >= 0) {
				/* until the end (EIO on a pty), or a pause: a process left in the
				 * background may keep it open */
				struct pollfd q = {io, POLLIN, 0};
				fcntl(io, F_SETFL, O_NONBLOCK);
				while (poll(&q, 1, 200) > 0 && (r = read(io, buf, sizeof(buf))) > 0)
					output(buf, r, logfd);
				close(io);
				io = -1;
			}
			done = 1;
			i_io = -1;
			if (header && started)
				log_exit_code(log, exit_code(status));
		}
		if (p[i_ctl].revents) {
			if (read_all(ctl, msg, 1)) {
				/* the daemon is gone: the script goes on while the app is attached */
				close(ctl);
				ctl = -1;
			} else if (msg[0] == 'A')
				attach(ctl);
		}
		if (i_io >= 0 && p[i_io].revents) {
			r = read(io, buf, sizeof(buf));
			if (r > 0) {
				output(buf, r, logfd);
			} else if (r == 0 || errno != EINTR) {
				/* all writers closed (EIO on a pty): wait for the child */
				close(io);
				io = -1;
				if (master >= 0)
					master = -1;
			}
		}
		if (i_ptm >= 0 && p[i_ptm].revents && ptm >= 0 && ptm_in(tty ? master : -1) < 0)
			detach();
		if (i_gui >= 0 && p[i_gui].revents && gui >= 0) {
			r = read(gui, buf, sizeof(buf));
			if (r <= 0)
				detach();
			else if (smc >= 0)
				write_all(smc, buf, r);
		}
		if (i_smcl >= 0 && p[i_smcl].revents && smc < 0)
			smc = sock_accept(smc_l);
		if (i_smc >= 0 && p[i_smc].revents && smc >= 0) {
			r = read(smc, buf, sizeof(buf));
			if (r <= 0) {
				close(smc);
				smc = -1;
			} else if (gui >= 0)
				write_all(gui, buf, r);
		}
		if (done && ptm >= 0) {
			put32(msg, exit_code(status));
			frame(1, msg, 4);
			return 0;
		}
		/* neither the daemon nor the app: nobody can reach the script any more */
		if (ctl < 0 && ptm < 0) {
			if (!done)
				kill(-child, SIGKILL);
			return 0;
		}
	}
	return 0;
}

int main(int argc, char **argv)
{
	int fd;
	pid_t pid;
	if (argc < 3)
		return 0;
	signal(SIGPIPE, SIG_IGN);
	signal(SIGHUP, SIG_IGN);
	reattach_path = argv[2];
	reattach_fd = sock_listen(argv[2]);
	if (reattach_fd < 0) {
		printf("-smd: %s: %s\n", argv[2], strerror(errno));
		return 1;
	}
	printf("smd %d started\n", SMD_VERSION);
	fflush(stdout);
	pid = fork();
	if (pid < 0)
		return 1;
	if (pid > 0)
		_exit(0);
	setsid();
	fd = open("/dev/null", O_RDWR);
	dup2(fd, 0);
	dup2(fd, 1);
	dup2(fd, 2);
	if (fd > 2)
		close(fd);
	setup_sigchld();
	fd = sock_connect(argv[1]);
	if (fd < 0)
		return 1;
	add_client(fd);
	return daemon_loop();
}
