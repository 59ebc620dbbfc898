/*
 * Configures java.util.logging through the root logger. defaultConsoleLog resets all logging
 * configuration and then attaches a single console handler. defaultConfig does the same and, when
 * it is given a file name, also adds a rotating file handler.
 */
package net.alromex.util;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogUtils {

  public static void addConsoleLog(Logger root, String prefix) {
    ConsoleHandler ch = new ConsoleHandler();
    ch.setFormatter( new SingleLineFormatter(false, prefix) );
    root.addHandler(ch);
  }

  public static void addFileLog(Logger root, String fileId) {
    try {
      // Uses the file pattern, a limit of 1000000 bytes per file and 10 rotating files, and
      // appends to files that already exist.
      FileHandler fh = new FileHandler(fileId, 1000000, 10, true);
      fh.setFormatter(new SingleLineFormatter(true));
      root.addHandler(fh);
    } catch (IOException ex) {
      // An I/O or security failure is only logged, so the caller carries on without a file
      // handler.
      Logger.getLogger(LogUtils.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SecurityException ex) {
      Logger.getLogger(LogUtils.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static void defaultConfig(String fileName) {
    defaultConsoleLog();
    Logger root = Logger.getLogger("");
    if (fileName != null) {
      addFileLog(root, fileName);
    }
  }

  public static void defaultConsoleLog(String prefix) {
    // The reset removes the handlers already on the root logger, so repeated calls do not stack
    // duplicate console output.
    resetLog();
    Logger root = Logger.getLogger(
            "");
    addConsoleLog(root, prefix);
  }

  public static void defaultConsoleLog() {
    defaultConsoleLog("");
  }

  public static void addConsoleLog(Logger root) {
    addConsoleLog(root, "");
  }

  public static void resetLog() {
    LogManager.getLogManager().reset();
  }

}
