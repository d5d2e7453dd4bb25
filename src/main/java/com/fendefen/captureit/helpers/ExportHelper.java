/*
 * Copies the crash report from the app's private files directory into a Crash folder on external
 * storage, creating the folder when it is absent. Each copy overwrites the previous backup. The
 * class is a singleton, and the source path comes from MyApplication's context.
 */
package com.fendefen.captureit.helpers;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ExportHelper
{

  private static ExportHelper instance;

  private ExportHelper()
  {
    instance = this;
  }

  public static ExportHelper getInstance()
  {
    if (instance == null)
    {
      instance = new ExportHelper();
    }

    return instance;
  }


  public void exportCrashReport()
  {
    File sd = Environment.getExternalStorageDirectory();

    File currentCR = new File(MyApplication.getContext().getFilesDir(), "crashReport.txt");

    File backupCR = new File(sd.getAbsolutePath() + "/NIMBUS/Crash","crashReport.txt");

    File fendefenFolder = new File(sd, "/NIMBUS/Crash");

    if(!fendefenFolder.exists())
    {
      fendefenFolder.mkdirs();
      Log.i("NIMBUS Forms: ", "Making new NIMBUS folder on SDCard");
    }

    FileChannel source = null;
    FileChannel destination = null;
    try
    {
      // If the private report is missing, opening it throws; the exception is printed and nothing
      // is copied.
      source = new FileInputStream(currentCR).getChannel();
      destination = new FileOutputStream(backupCR).getChannel();
      // Copies the whole source from position 0 up to its current size.
      destination.transferFrom(source, 0, source.size());
      source.close();
      destination.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
