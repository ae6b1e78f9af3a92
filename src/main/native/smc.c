/* smc: a running script's request to the app's GUI.
 *
 *   smc arg...
 * sends one line, the arguments escaped as in the listings (tab, newline and ESC as ESC t, ESC n,
 * ESC ESC) and joined by tabs, to the script's keeper (socket named in $SMC_SOCKET), which passes
 * it to the app on the script's gui socket. The app answers text lines and a last line "*<code>";
 * smc prints the other lines on stderr and exits with the code (255 without an answer). Without arguments
 * it exits 0. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "common.h"

int main(int argc, char **argv)
{
	const char *name = getenv("SMC_SOCKET");
	char *line, *o, buf[4096];
	size_t len = 2;
	int fd, i, n, used = 0;
	if (argc < 2)
		return 0;
	if (!name || (fd = sock_connect(name)) < 0) {
		fprintf(stderr, "smc: not running from Script Manager\n");
		return 255;
	}
	for (i = 1; i < argc; i++)
		len += 2 * strlen(argv[i]) + 1;
	o = line = malloc(len);
	for (i = 1; i < argc; i++) {
		if (i > 1)
			*o++ = '\t';
		o = esc(o, argv[i]);
	}
	*o++ = '\n';
	if (write_all(fd, line, o - line))
		return 255;
	/* answer lines until "*<code>" */
	while ((n = read(fd, buf + used, sizeof(buf) - 1 - used)) > 0) {
		char *nl;
		used += n;
		buf[used] = 0;
		while ((nl = memchr(buf, '\n', used))) {
			*nl = 0;
			if (buf[0] == '*')
				return atoi(buf + 1);
			fprintf(stderr, "%s\n", buf);
			used -= nl + 1 - buf;
			memmove(buf, nl + 1, used);
			buf[used] = 0;
		}
		if (used == sizeof(buf) - 1) {
			fwrite(buf, 1, used, stderr);
			used = 0;
		}
	}
	return 255;
}
