/*
 * Loads game resources from a pack split into chunk streams, and draws to MIDP Graphics. openPack
 * reads the pack header (resource count, the first id of each chunk, chunk 0's offset table).
 * seekResource then moves the stream of the right chunk to a resource and reads its type byte.
 * getResource and loadObject build on that seek, decoding compressed entries with the
 * range-decoder helpers, which share static state, and parsing serialized arrays with readObject.
 * Every read must keep streamPosition equal to the bytes consumed, because seeking relies on it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the pack reader, the decoder and the drawing helpers share one set of
 * state across all callers rather than one per instance.
 */
public final class Game extends Canvas implements GameConstants, ResourceConstants, Runnable, KeyConstants {
    private static int[][] grid;
    private static int cursorColumn;
    private static int cursorRow;
    private static int[] values;
    private static int valueCount;
    private static boolean active;
    private static String title;
    public static int offsetX;
    public static int offsetY;
    private static String statusText;
    private static Actor[] actorBuffer;
    public static boolean redrawNeeded;
    static Layer[] layers;
    static int layerCount;
    static int[][] tables;
    private static short frameCounter;
    private static Image[] images;
    public static GameImage[] gameImages;
    private static GameImage currentImage;
    public static boolean[] flags;
    public static Actor[] actors;
    /**
     * Its clip is checked in drawRGBClipped and fillTriangle draws on it; it starts null, so both
     * need it assigned first.
     */
    public static Graphics mainGraphics = null;
    /**
     * When drawRGB receives this exact object it clips against screenWidth and screenHeight
     * instead of the target's clip rectangle.
     */
    private static Graphics canvasGraphics = null;
    /**
     * Right and bottom limits used by drawRGB when the target is canvasGraphics.
     */
    static int screenWidth = 176;
    static int screenHeight = 206;

    // Resource pack state
    private static String packName;
    /**
     * Stream positioned inside the open chunk; null after closeStream, which makes seekResource
     * reopen it.
     */
    private static InputStream packStream;
    /**
     * 1 loads streams by name from the classpath and 3 wraps packBuffer from packBufferOffset;
     * openPack always sets 1.
     */
    private static int sourceType;
    private static byte[] packBuffer;
    private static int packBufferOffset;
    /**
     * Bytes consumed from packStream since it was opened; seekResource compares it with a resource
     * offset to choose between skipping forward and reopening.
     */
    private static int streamPosition;
    private static short resourceCount;
    /**
     * Offsets of the current chunk's resources from the start of its stream, plus one extra entry
     * so a resource's size is the next offset minus its own.
     */
    private static int[] resourceOffsets;
    private static short chunkCount;
    /**
     * First resource id held by each chunk, ascending; chunk k above 0 is read from packName
     * followed by a dot and k.
     */
    private static short[] chunkFirstIds;
    private static int currentChunk;
    /**
     * Type taken from the resource's first byte, with the compression marker removed.
     */
    static int resourceType;
    private static boolean compressed;
    /**
     * Scratch space for skipping by reading, created on first need.
     */
    private static byte[] skipBuffer;
    /**
     * Raw UTF-8 bytes of each string, filled once by loadStrings.
     */
    private static byte[][] stringData;

    // LZMA range decoder state
    private static byte[] rangeInput;
    private static int rangeInputLength;
    /**
     * Interval width and code value of the range decoder are held in longs so unsigned 32-bit
     * values never turn negative.
     */
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int rangeInputPos;
    /**
     * Adaptive 11-bit probabilities (out of 2048) for every decoding context; the index bases used
     * below follow the standard LZMA layout.
     */
    private static short[] probabilities;
    /**
     * Bytes read through readStreamByte, counted apart from streamPosition.
     */
    private static int objectBytesRead;

    // Reads a resource; compressed resources are LZMA-decoded
    private static byte[] loadResourceData(int resourceId) {
        // The size excludes the type byte that seekResource has already read.
        int size = seekResource(resourceId);
        byte[] result = null;
        if (compressed) {
            // Any exception while reading or decoding is swallowed and the method returns null.
            try {
                // Holds the whole compressed entry plus one spare byte, so the decoder's final
                // normalising read still lands inside the array.
                byte[] header = new byte[size + 1];
                readFromStream(packStream, header, 0, size);
                int unpackedSize = 0;
                // Unpacked size is the little-endian value in bytes 5 to 8 of the header; only
                // these four bytes of the size field are used.
                for (int k = 0; k < 4; k++) {
                    unpackedSize += (header[k + 5] & 0xff) << (k << 3);
                }
                // The properties byte packs (pb * 5 + lp) * 9 + lc; the value 93 gives posBits 2,
                // literalPosBits 0 and literalContextBits 3.
                int properties = header[0] & 0xff;
                int posBits = properties / 45;
                int remainder = properties % 45;
                int literalPosBits = remainder / 9;
                int literalContextBits = remainder % 9;
                // 1846 probabilities precede the literal coders, and each coder needs 768. The
                // shift binds looser than the addition, so this is 768 << (lc + lp); with lc 3 and
                // lp 0 that is 1846 + 6144 = 7990.
                int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
                outputBuffer = new byte[unpackedSize];
                probabilities = new short[probabilityCount];
                int state = 0;
                boolean afterMatch = false;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << posBits) - 1;
                int literalPosMask = (1 << literalPosBits) - 1;
                // Every probability starts at 1024, half of 2048, so both bit values start out
                // equally likely.
                for (int k = 0; k < probabilityCount; k++) {
                    probabilities[k] = 1024;
                }
                rangeInput = header;
                rangeInputLength = header.length;
                // Compressed data begins after the 13-byte header, and its first five bytes load
                // the initial code value.
                rangeInputPos = 13;
                rangeCode = 0L;
                rangeRange = 4294967295L;
                // The spare byte is set to 0xFF as padding for a read past the data.
                header[rangeInputLength - 1] = -1;
                for (int k = 0; k < 5; k++) {
                    rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                }
                while (outPos < unpackedSize) {
                    int posState = outPos & posMask;
                    // The is-match bit for this state and position state chooses between a literal
                    // byte and a copy from earlier output.
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // Selects the 768-entry literal coder from the low lp bits of the position
                        // and the top lc bits of the previous byte; with lc 3, lp 0 and prevByte
                        // 0xE0 the coder index is 7.
                        int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits)
                                + ((prevByte & 0xff) >> 8 - literalContextBits));
                        // State after a literal: states below 4 reset to 0, states 4 to 9 drop by
                        // 3, and states 10 and 11 drop by 6.
                        if (state < 4) {
                            state = 0;
                        } else if (state < 10) {
                            state -= 3;
                        } else {
                            state -= 6;
                        }
                        // Right after a match, the literal is decoded against the byte at distance
                        // rep0 using the matched-bit probabilities. At the first bit that differs,
                        // decoding switches to the plain tree for the remaining bits.
                        if (afterMatch) {
                            byte matchByte = outputBuffer[outPos - rep0];
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            afterMatch = false;
                        } else {
                            // Eight bits go through a binary tree; symbol starts at 1 and ends
                            // between 256 and 511, and its low byte is the literal.
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                            prevByte = symbol & 0xff;
                        }
                        outputBuffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                    // A match or repeat follows, so the next literal will use matched decoding.
                    afterMatch = true;
                    int length;
                    // The bit at 192 + state is set for a repeated distance and clear for a new
                    // one.
                    if (decodeBit(state + 192) == 1) {
                        if (decodeBit(state + 204) == 0) {
                            // Short repeat: one byte is copied from distance rep0 and no length is
                            // decoded.
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                state = state < 7 ? 9 : 11;
                                prevByte = outputBuffer[outPos - rep0] & 0xff;
                                outputBuffer[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            // rep1, rep2 or rep3 moves to the front of the distance history, and
                            // the entries before it shift down one place.
                            int distance;
                            if (decodeBit(state + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        // Repeat lengths use their own length coder at 1332.
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        // New match: the history shifts down and the decoded distance becomes
                        // rep0.
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        // The distance slot tree is chosen by length capped at 3, so lengths 0, 1,
                        // 2 and 3 or more each have their own 6-bit tree starting at 432.
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            // Slots 4 and up encode the distance as a base plus directBits extra
                            // bits; slot 9 gives directBits 3 and base 24, so distances 24 to 31
                            // before the final increment.
                            int directBits = (posSlot >> 1) - 1;
                            int base = (2 | posSlot & 1) << directBits;
                            if (posSlot < 14) {
                                // Below slot 14 all extra bits come from a reverse bit tree placed
                                // just below index 688.
                                rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                            } else {
                                // From slot 14, the high extra bits are read at a fixed
                                // probability of one half by halving the range, and the low 4 bits
                                // come from the align tree at 802. The local copies are written
                                // back before that, so decodeBit sees the updated range and code.
                                long range = rangeRange;
                                long code = rangeCode;
                                int direct = 0;
                                for (int k = directBits - 4; k > 0; k--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                                    }
                                }
                                rangeRange = range;
                                rangeCode = code;
                                int distanceBase = base + (direct << 4);
                                rep0 = distanceBase + decodeReverseBitTree(802, 4);
                            }
                        } else {
                            // Slots 0 to 3 are the distance value itself.
                            rep0 = posSlot;
                        }
                        // Turns the zero-based distance into the amount subtracted from outPos, so
                        // 0 becomes 1 and copies the previous byte.
                        rep0++;
                    }
                    // Decoded lengths count from 0 for the minimum match of 2 bytes.
                    length += 2;
                    // Copies byte by byte so an overlapping match, with a distance shorter than
                    // the length, repeats recent output; the copy stops at unpackedSize even if
                    // the length runs past it.
                    do {
                        prevByte = outputBuffer[outPos - rep0] & 0xff;
                        outputBuffer[outPos++] = (byte) prevByte;
                    } while (--length > 0 && outPos < unpackedSize);
                }
                // Decoder tables are dropped before returning, and the output array is handed to
                // the caller with its static reference cleared.
                probabilities = null;
                rangeInput = null;
                System.gc();
                // The compressed bytes were taken from packStream, so the position is advanced
                // here by their count.
                streamPosition += size;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            // Uncompressed data is read straight from the stream.
            readBytes(result = new byte[size], 0, result.length);
        }
        return result;
    }

    /**
     * Reads count + 1 little-endian ints at the stream's current position. count is the gap to the
     * next chunk's first id, or to resourceCount for the last chunk; first ids 0, 100, 250 with
     * 300 resources give 101 offsets for chunk 1 and 51 for chunk 2.
     */
    private static void readChunkOffsets() {
        int count;
        if (currentChunk == chunkCount - 1) {
            count = resourceCount - chunkFirstIds[currentChunk];
        } else {
            count = chunkFirstIds[currentChunk + 1] - chunkFirstIds[currentChunk];
        }
        resourceOffsets = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            resourceOffsets[k] = readInt();
        }
    }

    /**
     * Reopens only when the name differs or either name is null, so repeated calls with the same
     * name keep the current stream and chunk. The header is resourceCount, chunkCount and each
     * chunk's first id as little-endian shorts, followed by chunk 0's offsets.
     */
    static final void openPack(String name) {
        sourceType = 1;
        if (packName == null || name == null || name.compareTo(packName) != 0) {
            closePack();
            packName = name;
            packBuffer = null;
            packBufferOffset = 0;
            packStream = openStream(packName);
            resourceCount = (short) readShort();
            chunkFirstIds = new short[chunkCount = (short) readShort()];
            for (int k = 0; k < chunkCount; k++) {
                chunkFirstIds[k] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    /**
     * Returns null for any other sourceType; for 1 the name is looked up with getResourceAsStream
     * through the String class.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(packBuffer, packBufferOffset, packBuffer.length - packBufferOffset);
        } else if (sourceType == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void closePack() {
        closeStream();
        if (sourceType == 3) {
            packBuffer = null;
        }
        System.gc();
    }

    /**
     * streamPosition goes back to 0 because the next stream opened starts at its beginning.
     */
    private static final void closeStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = null;
        }
        streamPosition = 0;
    }

    // Positions the pack stream at a resource and returns its data size
    static int seekResource(int resourceId) {
        // Finds the last chunk whose first id is at most resourceId; with first ids 0, 100, 250,
        // id 120 stops at chunk 1.
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstIds[chunk] > resourceId; chunk--) {}
        // Switching chunks closes the current stream. Chunk 0 goes through openPack with packName
        // cleared, so its name check forces a reopen and the header is read again; other chunks
        // open their own file and read their offset table.
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closePack();
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                readChunkOffsets();
            }
        } else if (packStream == null) {
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
            }
        }
        // Offsets count from the start of the chunk's stream, header included, matching
        // streamPosition, which also counts header bytes.
        int index = resourceId - chunkFirstIds[currentChunk];
        int offset = resourceOffsets[index];
        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        int skip = offset;
        // Streams only move forward, so a target behind the current position means closing,
        // reopening and skipping from zero; otherwise only the gap is skipped.
        if (streamPosition != skip) {
            if (streamPosition > skip) {
                closeStream();
                if (currentChunk == 0) {
                    packStream = openStream(packName);
                } else {
                    packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                }
            } else {
                skip -= streamPosition;
            }
            skipBytes(skip);
        }
        compressed = false;
        // A non-empty resource starts with a type byte; values of 127 and up mark compressed data,
        // so 130 means type 3, compressed. size then drops by one for that byte, and an empty
        // resource returns 0 with compressed false.
        if (size > 0) {
            int type = readByte() & 0xff;
            resourceType = type;
            if (type >= 127) {
                resourceType -= 127;
                compressed = true;
            }
            size--;
        }
        return size;
    }

    /**
     * Returns the raw or decompressed bytes, or null when decompression failed.
     */
    static final byte[] getResource(int resourceId) {
        return loadResourceData(resourceId);
    }

    /**
     * For an in-memory source, streamPosition is advanced up front and skip() is looped until
     * every byte has passed. Otherwise bytes are read in 256-byte pieces into a scratch buffer,
     * and readBytes keeps streamPosition in step.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (sourceType == 3) {
            streamPosition += count;
            try {
                for (; count > 0; count = (int) (count - packStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readBytes(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readBytes(skipBuffer, 0, count);
        }
    }

    /**
     * streamPosition advances even at end of stream, where read gives -1, and on an exception,
     * where 0 is returned.
     */
    static int readByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        streamPosition++;
        return value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit: bytes 01 02 00 00 give 513.
     */
    static int readInt() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    /**
     * Loops because read may return fewer bytes than asked. streamPosition and the return value
     * always grow by length, however many bytes arrived.
     */
    private static int readBytes(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        streamPosition += length;
        return length;
    }

    /**
     * Compressed entries are decoded into memory first and parsed from there, and loadResourceData
     * performs its own seek. Uncompressed entries are parsed straight from packStream; readObject
     * counts into objectBytesRead rather than streamPosition, so that count is added afterwards.
     */
    private static Object loadObject(int resourceId) {
        seekResource(resourceId);
        objectBytesRead = 0;
        Object result;
        if (compressed) {
            byte[] data = loadResourceData(resourceId);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(packStream);
            streamPosition += objectBytesRead;
        }
        return result;
    }

    /**
     * Runs only while stringData is unset. It borrows packStream for the strings file, which holds
     * a count byte, then a length byte and the bytes of each string, and it restores the pack
     * stream and its position afterwards.
     */
    private static void loadStrings(String name) {
        if (stringData == null) {
            InputStream previousStream = packStream;
            int previousPosition = streamPosition;
            packStream = openStream(name);
            int count;
            stringData = new byte[count = readByte()][];
            for (int k = 0; k < count; k++) {
                int length = readByte();
                stringData[k] = new byte[length];
                readBytes(stringData[k], 0, length);
            }
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = previousStream;
            streamPosition = previousPosition;
        }
    }

    /**
     * Needs loadStrings to have run first, since stringData starts null. An index past the end, or
     * a decoding failure, gives an empty string.
     */
    static String getString(int index) {
        if (index >= stringData.length) {
            return "";
        }
        try {
            return new String(stringData[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits the range in proportion to the 11-bit probability. A code below the bound is bit 0,
     * and the probability moves 1/32 of the way toward 2048; otherwise the bit is 1 and it moves
     * 1/32 toward 0. With range 0xFFFFFFFF and probability 1024 the bound is about half the range.
     * When the range falls below 2^24, one input byte is shifted in.
     */
    private static int decodeBit(int index) {
        long bound = (rangeRange >> 11) * probabilities[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            probabilities[index] += 2048 - probabilities[index] >> 5;
            if (rangeRange < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                rangeRange <<= 8;
            }
            return 0;
        }
        rangeRange -= bound;
        rangeCode -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (rangeRange < 16777216L) {
            rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
            rangeRange <<= 8;
        }
        return 1;
    }

    /**
     * Reads bitCount bits, most significant first, walking tree nodes from 1. The leading 1 is
     * subtracted at the end, so 6 bits give 0 to 63.
     */
    private static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;
        for (int k = bitCount; k > 0; k--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * Two choice bits pick low (0 to 7, per position state), mid (8 to 15, per position state) or
     * high (16 to 271, one shared 8-bit tree); callers add 2.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Bits arrive least significant first: the k-th bit decoded becomes bit k of the result, while
     * the tree is still walked from node 1.
     */
    private static int decodeReverseBitTree(int base, int bitCount) {
        int index = 1;
        int symbol = 0;
        for (int k = 0; k < bitCount; k++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << k;
        }
        return symbol;
    }

    /**
     * This and the following helpers pass their arguments straight through to Graphics.
     */
    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Any exception from drawing is swallowed, and the last flag is ignored.
     */
    static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor, boolean unusedFlag) {
        try {
            graphics.drawImage(image, x, y, anchor);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws on mainGraphics rather than on a passed target.
     */
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        mainGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * When bit 4 of transform is set, width and height swap and scanLength becomes the new width
     * before the pixels are transformed. offset is split into a start column and row; offset 35
     * with scanLength 16 gives column 3, row 2.
     */
    static final void drawRGB(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue,
            boolean unusedOption) {
        if (transform != 0) {
            if ((transform & 4) != 0) {
                // rotated by 90 degrees: width and height swap
                int swap = width;
                width = height;
                height = swap;
                scanLength = width;
            }
            rgb = GameImage.transformPixels(rgb, width, height, transform, null);
        }
        // The canvas target is clipped at the screen size; any other target is clipped at the
        // right and bottom edges of its clip rectangle.
        if (graphics == canvasGraphics) {
            drawRGBClipped(graphics, screenWidth, screenHeight, rgb, scanLength, offset % scanLength,
                    offset / scanLength, x, y, width, height, processAlpha);
            return;
        }
        drawRGBClipped(graphics, graphics.getClipX() + graphics.getClipWidth(),
                graphics.getClipY() + graphics.getClipHeight(), rgb, scanLength, offset % scanLength,
                offset / scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Works in untranslated coordinates: the translation is folded into drawX and drawY and
     * restored on exit, so callers keep their translation.
     */
    private static void drawRGBClipped(Graphics graphics, int limitX, int limitY, int[] rgb, int scanLength,
            int startColumn, int startRow, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int drawX = x + translateX;
        int drawY = y + translateY;
        int offset = startColumn + startRow * scanLength;
        // Nothing is drawn when the block lies wholly outside 0 to the limits, or when
        // mainGraphics' clip does.
        if (drawX < limitX && drawX + width > 0 && drawY < limitY && drawY + height > 0) {
            int clipX = mainGraphics.getClipX();
            int clipY = mainGraphics.getClipY();
            int clipWidth = mainGraphics.getClipWidth();
            int clipHeight = mainGraphics.getClipHeight();
            if (clipX < limitX && clipX + clipWidth > 0 && clipY < limitY && clipY + clipHeight > 0) {
                // Left and top overhangs are trimmed by moving the source offset and shrinking the
                // block: drawX -5 with width 20 becomes drawX 0, width 15 and offset + 5. Right
                // and bottom overhangs only shrink the width or height.
                if (drawX <= 0) {
                    offset -= drawX;
                    width += drawX;
                    drawX = 0;
                }
                if (drawX + width >= limitX) {
                    width = limitX - drawX;
                }
                if (drawY + height >= limitY) {
                    height = limitY - drawY;
                }
                if (drawY <= 0) {
                    offset -= drawY * scanLength;
                    height += drawY;
                    drawY = 0;
                }
                graphics.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
            }
        }
        graphics.translate(translateX, translateY);
    }

    public static final void getRGB(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    /**
     * Writes the low byte then the high byte and returns the offset just past them, so calls can
     * be chained.
     */
    static int putShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Reads two little-endian bytes as a signed short; 0xFF 0xFF gives -1.
     */
    static short getShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    static void arrayCopy(Object source, int sourcePos, Object destination, int destinationPos, int length) {
        System.arraycopy(source, sourcePos, destination, destinationPos, length);
    }

    // Reads a serialized array: header byte holds element size, count width and kind
    private static Object readObject(InputStream stream) {
        Object result = null;
        // A failure at any level leaves that level's result null, so a nested failure leaves a
        // null slot in its parent.
        try {
            int header;
            // The high nibble is the stored element size (0 byte, 1 short, otherwise int), bit 3
            // selects a two-byte count, and the low 3 bits give the kind; header 0x1A means ints
            // stored as shorts with a 16-bit count.
            int elementSize = (header = readStreamByte(stream)) >> 4;
            int kind = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readStreamShort(stream);
            } else {
                count = readStreamByte(stream);
            }
            // Kinds 0, 1 and 2 are flat byte, short and int arrays.
            switch (kind) {
                case 0:
                    {
                        byte[] bytes = new byte[count];
                        for (int k = 0; k < count; k++) {
                            bytes[k] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[count];
                        if (elementSize == 0) {
                            for (int k = 0; k < count; k++) {
                                // Narrower stored elements are sign-extended, so a stored 0xFF
                                // becomes -1.
                                shorts[k] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (int k = 0; k < count; k++) {
                                shorts[k] = (short) readStreamShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[count];
                        if (elementSize == 0) {
                            for (int k = 0; k < count; k++) {
                                ints[k] = (byte) readStreamByte(stream);
                            }
                        } else if (elementSize == 1) {
                            for (int k = 0; k < count; k++) {
                                ints[k] = (short) readStreamShort(stream);
                            }
                        } else {
                            for (int k = 0; k < count; k++) {
                                ints[k] = readStreamInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                // Kinds 3 to 7 hold count nested objects, each parsed recursively with its own
                // header. kind & 3 picks byte (0), short (1) or int (2 or 3); element size 2 makes
                // a two-level array, and any other size a three-level one.
                default:
                    {
                        Object[] arrays;
                        switch (kind & 3) {
                            case 0:
                                {
                                    if (elementSize == 2) {
                                        arrays = new byte[count][];
                                        break;
                                    }
                                    arrays = new byte[count][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (elementSize == 2) {
                                        arrays = new short[count][];
                                        break;
                                    }
                                    arrays = new short[count][][];
                                    break;
                                }
                            default:
                                {
                                    if (elementSize == 2) {
                                        arrays = new int[count][];
                                        break;
                                    }
                                    arrays = new int[count][][];
                                    break;
                                }
                        }
                        for (int k = 0; k < count; k++) {
                            arrays[k] = readObject(stream);
                        }
                        result = arrays;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Only bytes actually read are counted; at end of stream -1 is returned without counting.
     */
    private static int readStreamByte(InputStream stream) throws IOException {
        int read;
        if ((read = stream.read()) >= 0) {
            objectBytesRead++;
        }
        return read;
    }

    /**
     * Little-endian, like readShort, but counted in objectBytesRead.
     */
    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }
}
