/*
 * Encrypts strings with an RC4 keystream keyed by a randomly chosen entry of encKeys, returning
 * lowercase hex followed by the decimal index of that key. The constructor runs the key schedule
 * into sbox once. encrypt keeps swapping entries in that same table, so each call starts from the
 * table left by the previous call rather than from the freshly keyed one.
 */
package com.jalledex.app.feeds;

import java.util.Random;

public class SkEncrypter {

  protected int[] sbox = new int[256];
  protected String[] encKeys = new String[10];
  protected int keyIndex = 0;
  protected String keyValue;

  public SkEncrypter() {
    initKeys();
    keyIndex = new Random().nextInt(encKeys.length - 1);
    keyValue = encKeys[keyIndex];

    int a;
    int b = 0;
    int[] tmpKey = new int[256];
    int intLength = keyValue.length();

    for (a = 0; a <= 255; a++) {
      // Repeats the key cyclically to fill 256 slots: with a key of length n, slot a takes
      // character a mod n, so slot n reuses the first character.
      tmpKey[a] = keyValue.charAt(a % intLength);
      sbox[a] = a;
    }

    for (a = 0; a <= 255; a++) {
      b = (sbox[a] + b + tmpKey[a]) % 256;
      int tempSwap = sbox[a];
      sbox[a] = sbox[b];
      sbox[b] = tempSwap;
    }
  }

  protected void initKeys() {
    encKeys[0] = "ENC_KEY_PLACEHOLDER_0";
    encKeys[1] = "ENC_KEY_PLACEHOLDER_1";
    encKeys[2] = "ENC_KEY_PLACEHOLDER_2";
    encKeys[3] = "ENC_KEY_PLACEHOLDER_3";
    encKeys[4] = "ENC_KEY_PLACEHOLDER_4";
    encKeys[5] = "ENC_KEY_PLACEHOLDER_5";
    encKeys[6] = "ENC_KEY_PLACEHOLDER_6";
    encKeys[7] = "ENC_KEY_PLACEHOLDER_7";
    encKeys[8] = "ENC_KEY_PLACEHOLDER_8";
    encKeys[9] = "ENC_KEY_PLACEHOLDER_9";
  }

  public String encrypt(String plaintext) {
    int i = 0;
    int j = 0;
    int[] cipher = new int[plaintext.length()];

    for (int a = 0; a < plaintext.length(); a++) {
      i = (i + 1) % 256;
      j = (sbox[i] + j) % 256;
      int temp = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = temp;

      int idx = (sbox[i] + sbox[j]) % 256;
      int k = sbox[idx];
      int cipherby = plaintext.charAt(a) ^ k;
      cipher[a] = cipherby;
    }

    return charsToHex(cipher) + Integer.toString(keyIndex);
  }

  public String charsToHex(int[] charsAsInt) {
    String result = "";
    String[] hexes = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a",
        "b", "c", "d", "e", "f" };
    for (int i = 0; i < charsAsInt.length; i++) {
      // Each value must lie in 0 to 255 to give two hex digits; 171 becomes "ab".
      result += hexes[charsAsInt[i] >> 4] + hexes[charsAsInt[i] & 0xf];
    }
    return result;
  }
}
