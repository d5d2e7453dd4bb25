/*
 * Catches uncaught exceptions, tags Crashlytics with user details, writes a text report to
 * crashReport.txt in app-private storage, then passes the exception to the previous handler and
 * kills the process. On a later run, checkForCrashReport copies that file to external storage
 * through ExportHelper, reads it, and asks whether to upload it. Yes sends it to the user service
 * as SubmitErrorLog; no deletes the local file and the external crash folder's contents.
 * setContext must be called before the handler fires or a report is checked, and defaultUHE must
 * be assigned before handler is installed.
 */
package com.fendefen.captureit.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashReporter
{
  private Context context;
  /**
   * uncaughtException forwards to this handler after writing the report.
   */
  public Thread.UncaughtExceptionHandler defaultUHE;
  private static CrashReporter instance;
  /**
   * Static state filled by checkForCrashReport and read by the upload dialog.
   */
  private static String crashReportText="";
  private static File file = null;

  private CrashReporter()
  {
    instance = this;
  }

  public static CrashReporter getInstance()
  {
    if (instance == null)
    {
      instance = new CrashReporter();
    }

    return instance;
  }


  public void setContext(Context context)
  {
    this.context = context;
  }

  private Context getContext()
  {
    return context;
  }

  // handler listener
  public final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
  {
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
      // No user yet when the crash comes before MainActivity
      User user = MyApplication.getCurrentUser() != null ? MyApplication.getCurrentUser() : new User("", 0);
      Crashlytics.getInstance();
      Crashlytics.setString("Username", user.getUsername());
      Crashlytics.getInstance();
      Crashlytics.setInt("UserID", user.getUserId());
      Crashlytics.getInstance();
      Crashlytics.setString("Environment","LIVE");

      Log.e(getContext().getString(R.string.app_name), "The uncaught exception is: ", ex);

      try
      {
        // write the report to the crash report file
        StringBuilder report = new StringBuilder();
        // Only the user ID and username lines end in a newline, so uploadCrashReport can split
        // them back out; the remaining fields are separated by spaces.
        report.append(String.valueOf(user.getUserId()) + "\n");
        report.append(String.valueOf(user.getUsername()) + "\n");
        report.append("Android OS Version: " + android.os.Build.VERSION.RELEASE +" ");
        report.append("Date Recorded: " + new Date() + " ");
        report.append("Software Type: " + getContext().getResources().getString(R.string.app_name) + " ");
        report.append("Version: " + MyApplication.VersionNumber(getContext()) + " ");
        report.append("" + "");
        report.append("Initial error: " + ex.toString() +" ");

        for(StackTraceElement element : ex.getStackTrace())
        {
          report.append(element.toString() +" ");
        }

        // MODE_PRIVATE overwrites any earlier report, so only the latest crash is kept.
        FileOutputStream outputStreamWriter= getContext().openFileOutput("crashReport.txt",Context.MODE_PRIVATE);
        outputStreamWriter.write(report.toString().getBytes());
        outputStreamWriter.close();
      }
      catch (IOException e)
      {
        Log.e("Exception", "File write failed: " + e.toString());
      }

      // Killing the process after forwarding ensures it ends even if the previous handler returns.
      defaultUHE.uncaughtException(thread, ex);
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  };


  public void checkForCrashReport()
  {

    // Cleared first so text from an earlier check is not appended to.
    file = new File(context.getFilesDir(), "crashReport.txt");
    crashReportText = "";

    if (file.exists())
    {
      ExportHelper exportHelper = ExportHelper.getInstance();
      // The export runs before reading, so an external copy exists while the dialog is open.
      exportHelper.exportCrashReport();

      FileInputStream inputStream = null;
      try
      {
        inputStream = new FileInputStream(file);
        // Reads one byte at a time, turning each byte into a char and appending it to the text.
        while (inputStream.available() > 0)
        {
          char tmp = (char) inputStream.read();
          crashReportText +=String.valueOf(tmp);
        }

      } catch (FileNotFoundException e)
      {
        e.printStackTrace();
      } catch (IOException e)
      {
        e.printStackTrace();
      } finally
      {
        if (inputStream != null)
        {
          try
          {
            inputStream.close();
          }
          catch (IOException e)
          {
          }
        }
      }

      // Show dialog
      showDialogForUpload();
    }
  }

  private void showDialogForUpload()
  {
    // create the builder
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.DarkPopUpTheme);

    // set the message
    builder.setMessage("Oops we identified a bug, would you like to upload a bug report to NIMBUS?");

    // set the title
    builder.setTitle(getContext().getResources().getString(R.string.app_name));

    // Set up the buttons
    builder.setCancelable(true);

    // Copied into a final local for the listener, because the static field can change before the
    // click.
    final String finalCrashReport = crashReportText;
    builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int which)
      {
        uploadCrashReport(finalCrashReport);
        // The local file is deleted as soon as the upload is queued; the external copy is removed
        // only when the upload succeeds.
        file.delete();
      }
    });

    builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        file.delete();
        deleteCrashReportFromSD();
      }
    });

    // create the dialog
    AlertDialog alert = builder.create();
    // show the dialog
    alert.show();
  }

  public void uploadCrashReport(String crashReport)
  {
    Map<String, Object> requestHashMap = new HashMap<String, Object>();
    requestHashMap.put("method", "SubmitErrorLog");
    String[] logElements = crashReport.split("\n");

    Map<String,Object>params= new NetworkClient().getServiceParams();
    // The user fields are sent only if the report has at least two lines and a non-empty first
    // line; a placeholder-user report starts "0" and an empty line, so ID 0 and an empty quoted
    // name are still sent.
    if(logElements.length > 1)
    {
      if(logElements[0].length() > 0)
      {
        params.put("vintUserID", logElements[0]);
        params.put("vstrUserName", "\"" + logElements[1] + "\"");
      }
    }
    params.put("vstrDevice","\"" + Build.MODEL + "\"");
    params.put("vstrDeviceOSVersion", "\"" + Build.VERSION.RELEASE + "\"");
    // Each value is wrapped in double quotes, and the log's newlines become spaces.
    params.put("vstrLog", "\"" + crashReport.replaceAll("\n"," ") + "\"");
    params.put("vstrSoftwareType", "\"" + getContext().getResources().getString(R.string.app_name) + "\"");
    params.put("vstrVersionNumber", "\"" + MyApplication.VersionNumber(getContext()) + "\"");

    requestHashMap.put("params", params);
    requestHashMap.put("id", "SubmitErrorLog");

    new CrashReport(requestHashMap).execute();
  }

  private void deleteCrashReportFromSD()
  {
    // Deletes every file in the external Crash folder, not just the report, and does nothing when
    // the folder is absent.
    File fendefenFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/NIMBUS/Crash");
    if(fendefenFolder.exists())
    {
      String[] formLibraryFiles = fendefenFolder.list();

      for (String file : formLibraryFiles)
      {
        new File(fendefenFolder, file).delete();
      }
    }
  }

  //---------------------------------------------------//
  //    *** Crash Report Service ***
  //---------------------------------------------------//
  private class CrashReport extends AsyncTask<String, String, JSONObject>
  {
    int method = 0;
    Map<String,Object> reqHashMap =  new HashMap<String, Object>();

    public CrashReport(Map<String,Object> passedHashMap)
    {
      // The constructor sets method to 2, which doInBackground passes as the first argument to
      // callWebService.
      method = 2;
      reqHashMap = passedHashMap;
    }

    @Override
    protected JSONObject doInBackground(String... args0)
    {
      NetworkClient networkClient = new NetworkClient();
      JSONObject serviceResponseJson = null;
      if (method == 2)
      {
        serviceResponseJson = networkClient.callWebService(2, reqHashMap, NetworkClient.SERVICE_USER);
      }
      else if(method ==1)
      {
        serviceResponseJson = networkClient.callWebService(1, reqHashMap, NetworkClient.SERVICE_USER);
      }

      return serviceResponseJson;
    }

    @Override
    protected void onPostExecute(final JSONObject jsonObject)
    {
      try
      {
        // Only a "result" value of the string "true" counts as success; on any other outcome the
        // external copy is kept.
        if (jsonObject != null && jsonObject.toString().contains("result"))
        {
          if(jsonObject.optString("result").equals("true"))
          {
            Log.i(String.valueOf(R.string.app_name), "Crash report uploaded successfully");
            deleteCrashReportFromSD();
          }
          else
          {
            Log.i(String.valueOf(R.string.app_name), "Crash report failed to upload");
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
