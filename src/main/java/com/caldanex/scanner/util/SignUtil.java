/*
 * Exposes a native sign function from the "sign" library, which is loaded once when the class
 * initializes.
 */
package com.caldanex.scanner.util;

public class SignUtil {
    static {
      try {
          // A load failure is only printed, so a later call to sign() throws UnsatisfiedLinkError.
          System.loadLibrary("sign");
      } catch (Throwable e) {
          e.printStackTrace();
      }
    }

    public static native String sign(String message);
}
