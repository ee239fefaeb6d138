/*
 * Loads a sprite-sheet image with its binary layout file and draws frames by copying rectangles
 * from the image with per-part flips. load() fills the tables from the .bin stream in one fixed
 * order; drawFrame() and the two sequence getters only read them afterwards, so load() must run
 * first. When a palette index is given, the PNG is rewritten in memory: two fixed palette colours
 * are swapped for the chosen pair and the PLTE CRC-32 is recomputed from the shared table, so the
 * image still decodes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image sheetImage;
    private short[] frameData;
    private short[][] frameParts;
    private short[][] sequenceData;
    /**
     * Number of (key, value) pairs in each sequence; the getters use it as their bounds check.
     */
    short[] pairCounts;
    private short[][] frameRects;
    private short[][] frameOffsets;
    private int[][] sequenceExtras;
    private static int[] crcTable;
    /**
     * Row chosen by paletteIndex. Column 0 replaces the first matched palette colour and column 1
     * the second.
     */
    private int[][] paletteMap = {
            {0xFF8E95, 0xBF6D72},
            {0x9EFF8E, 0x79BF6D}
    };

    public SpriteSheet() {
        sheetImage = null;
        frameData = null;
        frameParts = null;
        sequenceData = null;
        pairCounts = null;
        frameRects = null;
        frameOffsets = null;
        sequenceExtras = null;
        return;
    }

    /**
     * paletteIndex -1 uses sourceImage unchanged. Any other value indexes paletteMap, so it must
     * be 0 or 1. The .bin file is read big-endian through DataInputStream.
     */
    public final void load(Image sourceImage, String name, byte paletteIndex) throws IOException {
        if (paletteIndex == -1) {
            sheetImage = sourceImage;
        } else {
            sheetImage = loadRecoloredImage("/" + name + ".png", paletteIndex);
        }
        InputStream ins = getClass().getResourceAsStream("/" + name + ".bin");
        DataInputStream dis = new DataInputStream(ins);

        dis.skip(2L);

        short frameCount = dis.readShort();
        // Four shorts per entry, which drawFrame reads as source x, y, width and height of a
        // rectangle in sheetImage.
        frameData = new short[frameCount << 2];
        for (int i = 0; i < (frameCount << 2); i++) {
            frameData[i] = dis.readShort();
        }

        short partCount = dis.readShort();
        frameRects = new short[partCount][4];
        frameOffsets = new short[partCount][4];
        frameParts = new short[partCount][];
        // Each entry has four signed bytes into frameRects, then a flag byte followed by four
        // shorts only when it is 1. Then comes a count, with four shorts per part: rectangle
        // index, flip code, x offset and y offset, as drawFrame uses them.
        for (int i = 0; i < partCount; i++) {
            for (int j = 0; j < 4; j++) {
                frameRects[i][j] = dis.readByte();
            }
            byte flag;
            if ((flag = dis.readByte()) == 1) {
                for (int j = 0; j < 4; j++) {
                    frameOffsets[i][j] = dis.readShort();
                }
            }
            short partLen = dis.readShort();
            frameParts[i] = new short[partLen << 2];
            for (int j = 0; j < (partLen << 2); j++) {
                frameParts[i][j] = dis.readShort();
            }
        }

        short totalPairCount = dis.readShort();
        sequenceExtras = new int[totalPairCount][4];
        sequenceData = new short[totalPairCount][];
        pairCounts = new short[totalPairCount];
        // Each sequence has a flag byte with four ints only when it is 1, then a pair count and
        // that many (key, value) pairs of shorts.
        for (int i = 0; i < totalPairCount; i++) {
            byte flag;
            if ((flag = dis.readByte()) == 1) {
                for (int j = 0; j < 4; j++) {
                    sequenceExtras[i][j] = dis.readInt();
                }
            }
            short pairCount = dis.readShort();
            pairCounts[i] = pairCount;
            sequenceData[i] = new short[pairCount << 1];
            for (int j = 0; j < (pairCount << 1); j++) {
                sequenceData[i][j] = dis.readShort();
            }
        }

        dis.close();

        return;
    }

    public final int getSequenceValue(int seqIndex, int pairIndex) {
        if (seqIndex >= 0 && seqIndex < pairCounts.length) {
            if (pairIndex >= 0 && pairIndex < pairCounts[seqIndex]) {
                // Pairs are stored flat, with the key at 2k and the value at 2k+1; for example,
                // pair 2 reads index 5. Out-of-range indices give -1.
                return sequenceData[seqIndex][(pairIndex << 1) + 1];
            }
            return -1;
        }
        return -1;
    }

    public final int getSequenceKey(int seqIndex, int pairIndex) {
        if (seqIndex >= 0 && seqIndex < pairCounts.length) {
            if (pairIndex >= 0 && pairIndex < pairCounts[seqIndex]) {
                return sequenceData[seqIndex][pairIndex << 1];
            }
            return -1;
        }
        return -1;
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex, boolean flipX, boolean flipY) {
        // An out-of-range index only prints a message and draws nothing.
        if (frameIndex >= 0 && frameIndex < frameParts.length) {
            short[] part = frameParts[frameIndex];
            for (int i = 0; i < part.length; i += 4) {
                short rectIndex = part[i];
                short offsetX = part[i + 2];
                short offsetY = part[i + 3];
                short srcX = frameData[rectIndex << 2];
                short srcY = frameData[(rectIndex << 2) + 1];
                short srcW = frameData[(rectIndex << 2) + 2];
                short srcH = frameData[(rectIndex << 2) + 3];
                int transform = 0;
                boolean flipHor = flipX;
                boolean flipVer = flipY;
                // When flipped, an offset is mirrored about (x, y), and the part's size is
                // subtracted below so its far edge lands there. For example, offset 10, width 20
                // and flipX give x - 30, so the part covers x - 30 to x - 10, the mirror of x + 10
                // to x + 30.
                int drawX = x + (flipX ? -offsetX : offsetX);
                int drawY = y + (flipY ? -offsetY : offsetY);
                // Codes 1 and 2 invert one axis relative to the whole-frame flip, 3 inverts both,
                // and 4 selects the 90-degree rotation.
                if (part[i + 1] == 1) {
                    flipHor = !flipX;
                }
                if (part[i + 1] == 2) {
                    flipVer = !flipY;
                }
                if (part[i + 1] == 3) {
                    flipHor = !flipHor;
                    flipVer = !flipVer;
                }
                if (part[i + 1] == 4) {
                    transform = 5;
                    drawX -= srcH;
                }
                // The transforms are the MIDP Sprite values: 3 is a 180-degree rotation (both
                // flips), 2 a horizontal mirror and 1 a mirror rotated 180 (a vertical flip).
                // These checks run after code 4, so a flipped part takes the flip transform.
                if (flipHor && flipVer) {
                    transform = 3;
                    drawX -= srcW;
                    drawY -= srcH;
                } else if (flipHor) {
                    transform = 2;
                    drawX -= srcW;
                } else if (flipVer) {
                    transform = 1;
                    drawY -= srcH;
                }
                // The clip matches the region so overlapping parts do not bleed past their
                // rectangle; a rotated part (transform 5) is srcH wide and srcW tall.
                g.setClip(drawX, drawY, transform == 5 ? srcH : srcW, transform == 5 ? srcW : srcH);
                // Anchor 20 (TOP|LEFT) makes drawX, drawY the region's top-left corner, matching
                // the clip.
                g.drawRegion(sheetImage, srcX, srcY, srcW, srcH, transform, drawX, drawY, 20);
            }
            return;
        }
        System.out.println(" frameIndex error");
        return;
    }

    private Image loadRecoloredImage(String resourceName, int paletteIndex) {
        byte[] data = readResource(resourceName);
        // 41 is where PLTE data begins when PLTE directly follows IHDR: 8-byte signature + 25-byte
        // IHDR + 4-byte length + 4-byte type. Bytes 35 and 36 are the low bytes of the PLTE length
        // (at most 768).
        int dataLen = 41;
        int tailLen = (data[35] & 0xFF) << 8 | data[36] & 0xFF;
        // replace the two key colours in the PNG palette
        int i = 0;
        // Steps through the palette one 3-byte RGB entry at a time and rewrites entries equal to
        // either of two fixed triples. dataLen ends just past the palette data.
        while (i < tailLen) {
            if (data[dataLen] == -114 && data[dataLen + 1] == -105 && data[dataLen + 2] == -1) {
                data[dataLen] = (byte) (paletteMap[paletteIndex][0] >> 16);
                data[dataLen + 1] = (byte) (paletteMap[paletteIndex][0] >> 8);
                data[dataLen + 2] = (byte) paletteMap[paletteIndex][0];
            }
            if (data[dataLen] == 109 && data[dataLen + 1] == 115 && data[dataLen + 2] == -65) {
                data[dataLen] = (byte) (paletteMap[paletteIndex][1] >> 16);
                data[dataLen + 1] = (byte) (paletteMap[paletteIndex][1] >> 8);
                data[dataLen + 2] = (byte) paletteMap[paletteIndex][1];
            }
            i += 3;
            dataLen += 3;
        }
        // recompute the CRC over the chunk type and palette data
        int tailStart = dataLen;
        int tailTotal = tailLen + 4;
        // The CRC covers the 4-byte chunk type plus the data, so it starts tailLen + 4 bytes back.
        // For example, tailLen 48 ends the walk at 89, starts the CRC at 37 and writes it
        // big-endian into bytes 89 to 92.
        int crcStart = tailStart - tailTotal;
        int remaining = tailTotal;
        int crc = -1;
        // Table-driven CRC-32: start with all bits set, do one table lookup per byte, then
        // complement the result.
        for (int pos = crcStart; remaining-- > 0; crc = crcTable[(crc ^ (data[pos++] & 0xFF)) & 0xFF] ^ (crc >>> 8)) ;
        crc = ~crc;
        data[crcStart + tailTotal + 3] = (byte) crc;
        data[crcStart + tailTotal + 2] = (byte) (crc >>> 8);
        data[crcStart + tailTotal + 1] = (byte) (crc >>> 16);
        data[crcStart + tailTotal] = (byte) (crc >>> 24);
        return Image.createImage(data, 0, data.length);
    }

    private byte[] readResource(String resourceName) {
        byte[] data = null;
        try {
            try {
                InputStream ins = getClass().getResourceAsStream(resourceName);
                DataInputStream dis = new DataInputStream(ins);
                // The stream is read to its end through a 10240-byte buffer. A failure leaves data
                // null.
                byte[] buffer = new byte[10240];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = dis.read(buffer)) != -1)
                    out.write(buffer, 0, len);
                data = out.toByteArray();
                dis.close();
                System.gc();
            } catch (Exception e1) {
                System.out.println("ERROR: " + e1);
            }
        } catch (Exception e2) {
        }
        return data;
    }

    static {
        // Standard CRC-32 table for the reflected polynomial 0xEDB88320, the checksum PNG chunks
        // carry.
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) == 0) ? (c >>> 1) : (0xEDB88320 ^ (c >>> 1));
            }
            table[n] = c;
        }
        crcTable = table;
    }
}
