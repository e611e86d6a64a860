/*
 * Writes and reads fixed-layout binary records. Every read and write works on a byte array at a
 * cursor held in posOut[0] and moves that cursor forward by the field's width, so successive calls
 * place fields back to back. Integers use little-endian byte order, and strings take a fixed
 * number of bytes in GBK or UTF-8. computeChecksum gives the RFC 1071 one's-complement sum over a
 * byte range.
 */
package com.tortador.esaversion2.util;

import java.io.UnsupportedEncodingException;

/**
 * 字节数组工具类
 */

public class ByteUtils {

    /**
     * 以GBK编码写入String，占用size个字节
     * @param str
     * @param size
     * @param outBytes
     * @param posOut
     */
    public static void writeGbkString(String str, int size,byte[] outBytes, int[] posOut) {

        try {
            byte[] gbks = str.getBytes("GBK");
            // A longer string is cut to size bytes, which can split a multi-byte character. A
            // shorter one leaves the rest of its slot untouched. For example, "ab" with size 8
            // copies 2 bytes and moves the cursor 8.
            int len = gbks.length > size ? size : gbks.length;
            System.arraycopy(gbks, 0, outBytes, posOut[0], len);
            // The cursor moves by the full slot width whatever the string's length, and it does
            // not move at all if the encoding fails.
            posOut[0] += size;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void writeUtf8String(String str, int size,byte[] outBytes, int[] posOut) {

        try {
            byte[] utf8 = str.getBytes("UTF-8");
            // This works like the GBK writer, only with UTF-8 bytes.
            int len = utf8.length > size ? size : utf8.length;
            System.arraycopy(utf8, 0, outBytes, posOut[0], len);
            posOut[0] += size;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void writeInt(int num, byte[] outBytes, int[] posOut) {
        // The low byte goes first, so 0x01020304 is written as 04 03 02 01.
        System.arraycopy(intToBytes(num), 0, outBytes, posOut[0], 4);
        posOut[0] += 4;

    }

    public static void writeShort(short num, byte[] outBytes, int[] posOut) {
        System.arraycopy(shortToBytes(num), 0, outBytes, posOut[0], 2);
        posOut[0] += 2;
    }

    public static void writeByte(byte num, byte[] outBytes, int[] posOut) {
        outBytes[posOut[0]] = num;
        posOut[0] += 1;
    }

    // 字节数组转换成String
    public static String readGbkString(byte[] srcBytes, int[] posOut, int size) {
        byte[] gbks = new byte[size];
        // Exactly size bytes are read. trim then strips leading and trailing characters at or
        // below a space, which includes NUL padding.
        System.arraycopy(srcBytes, posOut[0], gbks, 0, size);
        posOut[0] += size;

        String value = decodeGbk(gbks);

        return value.trim();
    }

    public static int readInt(byte[] srcBytes, int[] posOut) {

        if (srcBytes.length < 4) {
            return -1;
        } else {
            byte[] bytes = new byte[4];
            System.arraycopy(srcBytes, posOut[0], bytes, 0, 4);
            posOut[0] += 4;
            // The cursor moves only when the array holds at least 4 bytes in total. Otherwise -1
            // is returned.
            return bytesToInt(bytes);
        }
    }

    public static int readShort(byte[] srcBytes, int[] posOut) {

        if (srcBytes.length < 2) {
            return -1;
        } else {
            byte[] bytes = new byte[2];
            System.arraycopy(srcBytes, posOut[0], bytes, 0, 2);
            posOut[0] += 2;
            return bytesToShort(bytes);
        }
    }

    public static byte readByte(byte[] srcBytes, int[] posOut) {

        byte num = srcBytes[posOut[0]];
        posOut[0] += 1;
        return num;
    }


    // 小端字节序
    private static int bytesToInt (byte[] bytes) {
        // Each byte is masked into its own position, so sign extension from negative bytes cannot
        // spill into the higher bits.
        int value = bytes[0] & 0xFF;
        value |= (bytes[1] << 8) & 0xFF00;
        value |= (bytes[2] << 16) & 0xFF0000;
        value |= (bytes[3] << 24) & 0xFF000000;
        return value;
    }

    private static byte[] intToBytes(int x) {
        byte[] b = new byte[4];
        b[0] = (byte) (x & 0xff);
        b[1] = (byte) ((x >> 8)  & 0xff);
        b[2] = (byte) ((x >> 16) & 0xff);
        b[3] = (byte) ((x >> 24) & 0xff);
        return b;
    }

    private static String decodeGbk(byte[] gbks) {
        String value = "";
        try {
            value = new String(gbks, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    private static byte[] shortToBytes(int s) {
        byte[] sbuf = new byte[2];
        for (int i = 0; i < sbuf.length; i++) {
            // For i=0 the high byte goes to sbuf[1], and for i=1 the low byte goes to sbuf[0]. So
            // 0x1234 becomes 34 12.
            int offset = (sbuf.length - 1 - i) * 8;
            sbuf[1 - i] = (byte) ((s >>> offset) & 0xff);
        }
        return sbuf;
    }

    private static int bytesToShort (byte[] buf) {
        // The result is unsigned, so readShort turns FF FF into 65535.
        int value  = buf[0] & 0xff;
        value |= (buf[1] << 8) & 0xff00;
        return value;
    }
    /**
     * 把指定位置的byte转换成short
     * @param bytes
     * @param index  index
     * @return      short
     */
    public static short readShortAt(byte[] bytes, int index) {
        // The cursor is not used here. Because the result is cast to short, FF FF gives -1, unlike
        // readShort.
        short value = (short) (bytes[index] & 0xff);
        value |= (bytes[index+1] << 8) & 0xff00;
        return value;
    }


    public static short computeChecksum(byte[] buf, int start, int length) {

        // RFC 1071: Computing the Internet Checksum
        byte[] bytes = new byte[length];

        System.arraycopy(buf, start, bytes, 0, bytes.length);

        int sum = 0;
        int i = 0;
        for (i = 0; i < bytes.length - 1; i += 2) {
            int b = 0;
            // Each pair combines with bytes[i] as the low byte and bytes[i+1] as the high byte.
            // The two corrections make both bytes unsigned. For example, FF 01 gives 256 + 256 - 1
            // = 0x01FF.
            b = bytes[i + 1] << 8;
            if(b < 0){
                b += 65536;
            }
            if(bytes[i] < 0){
                b += 256;
            }
            b+=bytes[i];
            sum += b;
        }
        // With an odd length, the last byte is added alone as a low-order value.
        if (i != bytes.length) // add last byte, if necessary
        {
            if(bytes[bytes.length -1] < 0){
                sum += 256;
            }
            sum += bytes[bytes.length -1];
        }

        // This folds carries back into 16 bits twice. For example, 0x2FFFE becomes 0x10000 and
        // then 0x10001, whose low half 0x0001 inverts to 0xFFFE.
        sum = (sum >> 16) + (sum & 0xffff);
        sum += (sum >> 16);

        return (short) ~sum;
    }
}
