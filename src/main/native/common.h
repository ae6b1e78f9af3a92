/* Shared by the JNI library (libsmexec.so) and the smd/smc executables. */
#ifndef SM_COMMON_H
#define SM_COMMON_H

#include <stddef.h>
#include <sys/types.h>

/* AF_UNIX helpers: a path starting with '@' names an abstract socket. */
int sock_listen(const char *path);
int sock_accept(int fd);
int sock_connect(const char *path);

int write_all(int fd, const void *buf, size_t len);
int read_all(int fd, void *buf, size_t len);

/* Writes s at o with tab, newline and ESC as ESC t, ESC n, ESC ESC; returns the end (a 0 there). */
char *esc(char *o, const char *s);

/* One entry in the tab separated format FilerootFile parses:
 *   perms sid uid gid size date&millis mime name
 *   perms sid uid gid major minor date&millis mime name   (char and block devices)
 *   perms sid uid gid date&millis mime name target         (links)
 * Tabs, newlines and ESC in names are written as ESC t, ESC n, ESC ESC.
 * Returns a malloc'ed line, or NULL with errno set when path cannot be lstat'ed. */
char *ls_line(const char *path, const char *name);

#endif
