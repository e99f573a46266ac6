/*
 * Turns each character into two uppercase hex digits taken from its lowest eight bits and then
 * reverses the whole digit string. Decoding reverses the text back and parses it two digits at a
 * time; encode and decode only delegate to encodeHex and decodeHex.
 */
package com.sytetor.whatsthelyric.device;

/**
 * Provides methods to encode strings as reversed hexadecimal text and to
 * decode such text back into strings.
 */
public class HexCodec {
  /**
   * Writes the high nibble, then the low nibble; the 0x0f masks keep just bits 4 to 7 and bits 0
   * to 3.
   */
  private static void appendHexByte(StringBuffer buffer, char value) {
    buffer.append("0123456789ABCDEF".charAt((value >> 4) & 0x0f));
    buffer.append("0123456789ABCDEF".charAt(value & 0x0f));
  }

  public static String decode(String hex) {
    return decodeHex(hex);
  }

  public static String encode(String value) {
    return encodeHex(value);
  }

  public static String decodeHex(String hex) {
    int chars = hex.length();

    // Integer division means a trailing unpaired digit is never read.
    int bytes = chars / 2;
    byte[] decoded = new byte[bytes];
    StringBuffer buffer;

    // Undoes encodeHex's final reverse: 'A' (0x41) encodes as "41" reversed to "14", and reversing
    // "14" gives "41", which parses as 0x41.
    buffer = new StringBuffer(hex).reverse();

    for (int n = 0; n < bytes; n++) {
      decoded[n] = Integer.valueOf(buffer.substring(n * 2, n * 2 + 2), 16)
          .byteValue();
    }

    return new String(decoded);
  }

  public static String encodeHex(String value) {
    StringBuffer buffer = new StringBuffer();

    for (char ch: value.toCharArray()) {
      appendHexByte(buffer, ch);
    }

    buffer.reverse();
    return buffer.toString();
  }
}
