/*
 * Stand-in for kernel32's SetLocalTime on Linux, built into target/stubs/libkernel32.so and
 * found by JNA through jna.library.path. It prints the local time that it is asked to set and
 * returns TRUE; it never touches this machine's clock.
 */
#include <stdio.h>

typedef struct {
	unsigned short wYear, wMonth, wDayOfWeek, wDay, wHour, wMinute, wSecond, wMilliseconds;
} SYSTEMTIME;

int SetLocalTime(const SYSTEMTIME *time)
{
	printf("SetLocalTime %04u-%02u-%02u %02u:%02u:%02u.%03u\n", time->wYear, time->wMonth,
			time->wDay, time->wHour, time->wMinute, time->wSecond, time->wMilliseconds);
	fflush(stdout);
	return 1;
}
