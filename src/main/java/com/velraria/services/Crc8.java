/*
 * Computes an 8-bit checksum by table lookup and uses it to build five-byte frames. The 256-entry
 * table is filled once in the static initializer by running each index through eight shift-and-xor
 * rounds. crc8 then folds each byte into the running value through that table. buildFrame fills
 * three fixed header bytes and one payload byte, then appends the checksum of those four.
 */
package com.velraria.services;

public class Crc8 {
    private static byte[] CRC_TABLE = new byte[256];

    static {
        for (int i = 0; i < 256; ++i) {
            int iTmp = 0;
            int iCrc = i;

            for (int j = 0; j < 8; ++j) {
                if (((iCrc ^ iTmp) & 0x01) == 0x01) {
                    // The xor with 0x18 and the forced 0x80 happen only when the low bits of the
                    // remaining index and the partial result differ; otherwise the partial result
                    // is just shifted right.
                    iTmp = 0x80 | (iTmp ^ 0x18) >> 1;
                } else {
                    iTmp >>= 1;
                }
                iCrc >>= 1;
            }

            CRC_TABLE[i] = (byte) iTmp;
        }
    }

    // checksum over all but the last iAppend bytes
    public static byte crc8(byte[] pData, int iAppend) {
        int iTmp = 0;
        for (int i = 0; i < pData.length - iAppend; ++i) {
            // The & 0xff turns the signed xor result into a 0–255 index; a negative byte would
            // otherwise index out of range.
            iTmp = CRC_TABLE[(iTmp ^ pData[i]) & 0xff];
        }
        return (byte) iTmp;
    }

    public static byte[] buildFrame(String content) {
        byte[] data = new byte[5];

        data[0] = (byte)(0xFF);
        data[1] = (byte)(0xFF);
        data[2] = (byte)(0x01);
        // Parses decimal text and keeps only the low 8 bits, so "300" becomes 44; non-numeric text
        // throws NumberFormatException.
        data[3] = (byte)(Integer.valueOf(content) & 0xff);
        data[4] = crc8(new byte[]{data[0],data[1],data[2],data[3]},0);

        return data;
    }

}
