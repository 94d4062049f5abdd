/*
 * The play clock of the native decoder's stand-ins (cmplayer.c, systemplayer.c): the position is
 * base_ms + (now - anchor_ms) x speed while playing, held at the end of a known duration.
 * Callers hold their own lock.
 */
#ifndef PLAYCLOCK_H
#define PLAYCLOCK_H

#include <time.h>

struct play_clock {
	int playing;
	long long base_ms;
	long long anchor_ms;
	long long duration_ms;	/* 0 when unknown */
	float speed;
};

static inline long long clock_now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* A clock stopped at 0 for a file of duration_ms. */
static inline void clock_reset(struct play_clock *c, long long duration_ms)
{
	c->playing = 0;
	c->base_ms = 0;
	c->anchor_ms = clock_now_ms();
	c->duration_ms = duration_ms;
	c->speed = 1.f;
}

static inline long long clock_position(const struct play_clock *c)
{
	long long pos = c->base_ms;
	if (c->playing)
		pos += (long long) ((clock_now_ms() - c->anchor_ms) * c->speed);
	if (c->duration_ms > 0 && pos > c->duration_ms)
		pos = c->duration_ms;
	return pos;
}

static inline void clock_play(struct play_clock *c)
{
	if (!c->playing) {
		c->anchor_ms = clock_now_ms();
		c->playing = 1;
	}
}

static inline void clock_pause(struct play_clock *c)
{
	if (c->playing) {
		c->base_ms = clock_position(c);
		c->playing = 0;
	}
}

/* Moves the clock to ms, kept within the file. */
static inline void clock_seek(struct play_clock *c, long long ms)
{
	if (ms < 0)
		ms = 0;
	if (c->duration_ms > 0 && ms > c->duration_ms)
		ms = c->duration_ms;
	c->base_ms = ms;
	c->anchor_ms = clock_now_ms();
}

/* The rate from now on, keeping the position. */
static inline void clock_set_speed(struct play_clock *c, float speed)
{
	c->base_ms = clock_position(c);
	c->anchor_ms = clock_now_ms();
	c->speed = speed;
}

#endif
