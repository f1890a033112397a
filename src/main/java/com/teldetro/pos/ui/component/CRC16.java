/*
 * Computes a 16-bit CRC of a string's bytes, feeding each byte in most significant bit first, and
 * returns it as four uppercase hex digits.
 */
package com.teldetro.pos.ui.component;

public class CRC16 {
    public static String checksum(String text) {
        // CRC-16/CCITT-FALSE: initial value 0xFFFF, polynomial 0x1021
        int crc = 0xffff;
        int polynom = 0x1021;

        for (byte b : text.getBytes()) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynom;
            }
        }
        // The left shifts let crc grow past 16 bits, so masking keeps only the low 16.
        int result = crc & 0xffff;
        return String.format("%04x", result).toUpperCase();
    }

}
