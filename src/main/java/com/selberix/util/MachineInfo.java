/*
 * Static lookups of the user name, the host name ("localhost" when the lookup throws), the fixed
 * executable name "java", and the OS name plus version.
 */
package com.selberix.util;

import java.net.InetAddress;

public final class MachineInfo {

  /* Client details sent with the handshake */

  private MachineInfo() {
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  public static String getMachineName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  public static String getExeName() {
    return "java";
  }

  public static String getOSInfo() {
    return System.getProperty("os.name") + " " + System.getProperty("os.version");
  }
}
