/*
 * Stand-in for the maker's WLT photo decoder, shared by the libgeneral.so and libDecodeWlt.so
 * stand-ins. The WLT compression is the maker's own and is not reproduced: this writes a 102x126
 * 24-bit BMP whose grey levels are the WLT file's bytes in order, repeated to fill the picture.
 * Returns 0, 1 where the WLT can't be read, 2 where the BMP can't be written.
 */
#include <stdio.h>

#define WIDTH 102
#define HEIGHT 126
#define ROW ((WIDTH * 3 + 3) & ~3)

static void put32(unsigned char *p, unsigned v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

int wlt_to_bmp(const char *wltPath, const char *bmpPath)
{
	unsigned char wlt[65536];
	unsigned char header[54] = { 'B', 'M' }, row[ROW] = { 0 };
	size_t n, i = 0;
	int x, y, ok;
	FILE *in = fopen(wltPath, "rb"), *out;

	if (in == NULL)
		return 1;
	n = fread(wlt, 1, sizeof wlt, in);
	fclose(in);
	if (n == 0)
		return 1;
	out = fopen(bmpPath, "wb");
	if (out == NULL)
		return 2;
	put32(header + 2, sizeof header + ROW * HEIGHT);
	put32(header + 10, sizeof header);
	put32(header + 14, 40);
	put32(header + 18, WIDTH);
	put32(header + 22, HEIGHT);
	header[26] = 1;
	header[28] = 24;
	put32(header + 34, ROW * HEIGHT);
	ok = fwrite(header, sizeof header, 1, out) == 1;
	for (y = 0; y < HEIGHT && ok; y++) {
		for (x = 0; x < WIDTH; x++, i++)
			row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = wlt[i % n];
		ok = fwrite(row, ROW, 1, out) == 1;
	}
	return fclose(out) == 0 && ok ? 0 : 2;
}
