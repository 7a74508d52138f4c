/*
 * Decompresses a GZIP byte array in memory. inflate parses the GZIP header, sizes the output from
 * the length stored in the last four bytes, then loops over DEFLATE blocks. Stored blocks are
 * copied directly. Fixed and dynamic blocks get their Huffman trees from buildHuffmanTable and are
 * decoded by inflateCodes, which reads input through decodeSymbol and readBits. Every method
 * shares the static cursor, bit buffer, output and tables, so calls to inflate must not overlap;
 * the finally block clears that state after each call.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {
	private static byte[] input;

	// 输出缓冲
	private static byte[] output;
	// 输出写入位置
	private static int outPos;
	/**
	 * Index of the next input byte that readBits or decodeSymbol will load.
	 */
	private static int pos;
	/**
	 * Last input byte loaded; its low bitCount bits are already consumed.
	 */
	private static int bitBuf;
	/**
	 * Zero means no bits remain in bitBuf, so the next read loads a fresh byte.
	 */
	private static int bitCount;// 位数

	// DEFLATE 标准定义的额外比特表
	private static byte[] lenExtra;
	private static short[] lenBase;
	private static byte[] distExtra;
	private static short[] distBase;
	private static byte[] codeOrder;// 码长顺序

	public static byte[] inflate(byte[] data) throws IOException {
		try {
			input = data;
			// 校验 GZIP 魔数头
			if (readBits(16) != 35615 || readBits(8) != 8)
				throw new IOException("Invalid GZIP format");
			// Per the GZIP header layout, the skipped six bytes are the modification time, extra
			// flags and OS. Flag 4 marks an extra field with a 16-bit length, 8 a zero-terminated
			// name, 16 a zero-terminated comment, and 2 a two-byte header CRC.
			int flags = readBits(8);
			pos += 6;
			if ((flags & 4) != 0)
				pos += readBits(16);
			if ((flags & 8) != 0)
				while (input[pos++] != 0);
			if ((flags & 16) != 0)
				while (input[pos++] != 0);
			if ((flags & 2) != 0)
				pos += 2;
			// All header reads were whole bytes, so bitCount is zero and pos can jump. The
			// little-endian size at the end must equal the decompressed length, because output is
			// allocated at exactly that size.
			int savedPos = pos;
			pos = input.length - 4;
			int size = readBits(16) | readBits(16) << 16;
			output = new byte[size];
			pos = savedPos;
			lenExtra = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
					2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
			lenBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17,
					19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163,
					195, 227, 258, 0, 0 };
			distExtra = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5,
					6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
			distBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65,
					97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
					4097, 6145, 8193, 12289, 16385, 24577 };
			codeOrder = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3,
					13, 2, 14, 1, 15 };
			int isFinal, type;
			do {
				isFinal = readBits(1);
				type = readBits(2);
				if (type == 0) {
					// Dropping leftover bits aligns to a byte boundary, and pos already points
					// past the partly read byte. The complement length after LEN is read and
					// ignored.
					bitCount = 0;
					// 存储块
					int len = readBits(16);
					readBits(16);
					System.arraycopy(input, pos, output, outPos, len);
					pos += len;
					outPos += len;
				} else if (type == 1)
					inflateFixed();// 固定 Huffman
				else if (type == 2)
					inflateDynamic();// 动态 Huffman
				else
					throw new IOException("Invalid GZIP block");
			} while (isFinal == 0);
			return output;
		} finally {
			outPos = 0;
			bitCount = 0;
			bitBuf = 0;
			pos = 0;
			codeOrder = null;
			distExtra = null;
			lenExtra = null;
			output = null;
			input = null;
			distBase = null;
			lenBase = null;
		}
	}

	private static void inflateFixed() {
		// 固定长度码 Huffman 树
		byte[] litCodeLen = new byte[288];
		for (int i = 0; i < 144; i++)
			litCodeLen[i] = 8;
		for (int i = 144; i < 256; i++)
			litCodeLen[i] = 9;
		for (int i = 256; i < 280; i++)
			litCodeLen[i] = 7;
		for (int i = 280; i < 288; i++)
			litCodeLen[i] = 8;

		// With these lengths, symbol 256 gets the 7-bit code 0 and symbol 0 the 8-bit code 48.
		int[] litHuff = buildHuffmanTable(litCodeLen, 287);

		// 固定长度距离 Huffman 树
		// 所有 32 个距离码长均为 5 位
		byte[] distCodeLen = new byte[32];
		for (int i = 0; i < distCodeLen.length; i++)
			distCodeLen[i] = 5;
		int[] distHuff = buildHuffmanTable(distCodeLen, 31);
		inflateCodes(litHuff, distHuff);
	}

	private static void inflateDynamic() {
		// Ranges are 257–288 literal/length lengths, 1–32 distance lengths and 4–19 code-length
		// lengths. codeOrder maps the latter into the standard's permuted order, and unread
		// entries stay 0, meaning unused.
		int hlit = readBits(5) + 257;
		int hdist = readBits(5) + 1;
		int hclen = readBits(4) + 4;
		byte[] codeLenDefs = new byte[19];
		for (int i = 0; i < hclen; i++)
			codeLenDefs[codeOrder[i]] = (byte) readBits(3);
		// 构建码长 Huffman 树
		// 最大码长仅为 7 (3位)
		int[] clHuff = buildHuffmanTable(codeLenDefs, 18);
		// 使用码长 Huffman 树 解码 字面量/长度 与 距离 树 的码长
		byte[] litCodeLen = readCodeLengths(clHuff, hlit);
		byte[] distCodeLen = readCodeLengths(clHuff, hdist);
		// 使用解码出的码长 构建 并 解码 正式树
		int[] litHuff = buildHuffmanTable(litCodeLen, hlit - 1);
		int[] distHuff = buildHuffmanTable(distCodeLen, hdist - 1);
		inflateCodes(litHuff, distHuff);
	}

	private static void inflateCodes(int[] litHuff, int[] distHuff) {
		// Symbols below 256 are literal bytes and 256 ends the block. Higher symbols are match
		// lengths followed by a distance code; for example, 266 gives base 13 plus one extra bit,
		// so the length is 13 or 14.
		for (int sym; (sym = decodeSymbol(litHuff)) != 256;) {
			if (sym > 256) {
				int li = sym - 257;
				int length = lenBase[li];
				byte lb;
				if ((lb = lenExtra[li]) > 0)
					length += readBits(lb);
				int distSym = decodeSymbol(distHuff);
				int distance = distBase[distSym];
				byte db;
				if ((db = distExtra[distSym]) > 0)
					distance += readBits(db);
				// The byte-by-byte copy lets a match overlap the bytes being written, so distance
				// 1 with length 4 repeats the last byte four times.
				int matchPos = outPos - distance;
				for (int i = 0; i < length; i++)
					output[outPos++] = output[matchPos + i];
			} else {
				output[outPos++] = (byte) sym;
			}
		}
	}

	/**
	 * Bits are taken lowest first. With bitCount 3 and n 7, the five unused bits of bitBuf come
	 * first, the next byte is shifted left by 5, the result is masked to 7 bits, and bitCount
	 * becomes 2.
	 */
	private static int readBits(int n) {
		int result;
		if (bitCount == 0)
			result = bitBuf = input[pos++] & 255;
		else
			result = bitBuf >> bitCount;
		for (int i = 8 - bitCount; i < n; i += 8) {
			bitBuf = input[pos++] & 255;
			result |= bitBuf << i;
		}
		bitCount = bitCount + n & 7;
		return result & (1 << n) - 1;
	}

	/**
	 * Each internal entry holds its 0-child index in the upper 16 bits and its 1-child index in
	 * the lower 16. A leaf has the sign bit set, which ends the loop.
	 */
	private static int decodeSymbol(int[] tree) {
		int node = tree[0];// 所有树的根节点都在索引 0
		while (node >= 0) {
			if (bitCount == 0)
				bitBuf = input[pos++] & 255;
			int bit = (bitBuf & 1 << bitCount) != 0 ? 1 : 0;
			bitCount = bitCount + 1 & 7;
			node = bit == 0 ? tree[node >> 16] : tree[node & 65535];
		}
		return node & 65535;
	}

	private static int[] buildHuffmanTable(byte[] codeLens, int maxSymbol) {
		// 1. 统计每种码长的码数
		int[] blCount = new int[17];
		for (int i = 0; i < codeLens.length; i++)
			blCount[codeLens[i]]++;
		// 2. 计算每种码长的起始码值
		int code = 0;
		blCount[0] = 0;
		int[] nextCode = new int[17];
		for (int bits = 1; bits <= 16; bits++) {
			// This parses as (code + blCount[bits - 1]) << 1, so codes of each length follow those
			// of shorter lengths. Zeroing blCount[0] keeps unused symbols out.
			code = code + blCount[bits - 1] << 1;
			nextCode[bits] = code;
		}
		// 3. 构建搜索树
		// 结点 0 = 根节点 (索引 0)
		int[] tree = new int[(maxSymbol << 1) + 16];
		int nextNode = 1; // 新结点从索引 1 开始分配
		for (int sym = 0; sym <= maxSymbol; sym++) {
			int len;
			if ((len = codeLens[sym]) != 0) {
				int c = nextCode[len]++;
				int node = 0;
				// Codes are inserted most significant bit first. A child field of 0 means the
				// child does not exist yet, which works because the root at index 0 is never a
				// child.
				for (int bit = len - 1; bit >= 0; bit--) {
					int direction = (c & 1 << bit) != 0 ? 1 : 0;
					int child;
					if (direction == 0) {
						if ((child = tree[node] >> 16) == 0) {
							tree[node] |= nextNode << 16;
							node = nextNode++;
						} else {
							node = child;
						}
					} else {
						if ((child = tree[node] & 65535) == 0) {
							tree[node] |= nextNode;
							node = nextNode++;
						} else {
							node = child;
						}
					}
				}
				// 叶子结点：编码符号值，最高位标记为 1
				tree[node] = sym | -2147483648;
			}
		}
		return tree;
	}

	/**
	 * Symbols 0–15 are lengths. 16 repeats the previous length 3–6 times, 17 writes 3–10 zeros and
	 * 18 writes 11–138 zeros. lastLen starts at 0 in each call.
	 */
	private static byte[] readCodeLengths(int[] clTree, int count) {
		byte[] codeLens = new byte[count];
		int i = 0;
		int lastLen = 0;
		while (i < count) {
			int sym;
			if ((sym = decodeSymbol(clTree)) < 16) {
				if (sym == 0) {
					codeLens[i++] = 0;
					lastLen = 0;
				} else {
					codeLens[i++] = (byte) sym;
					lastLen = sym;
				}
			} else {
				int repeat;
				if (sym == 16) {
					repeat = 3 + readBits(2);
					sym = lastLen;
				} else if (sym == 17) {
					repeat = 3 + readBits(3);
					sym = 0;
				} else {
					repeat = 11 + readBits(7);
					sym = 0;
				}
				while (repeat-- > 0)
					codeLens[i++] = (byte) sym;
				lastLen = sym;
			}
		}
		return codeLens;
	}
}
