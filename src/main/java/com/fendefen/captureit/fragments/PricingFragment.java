/*
 * Inflates the pricing layout and can fetch the product library from the products service in the
 * background while a non-cancelable progress dialog is shown. getLatestProductLibrary builds a
 * request map of method, params and id, with the current user's credentials in params, and hands
 * it to ServiceProductLibrary. That task shows the dialog in onPreExecute, makes the call in
 * doInBackground, then dismisses the dialog and looks up the result object in onPostExecute.
 */
package com.fendefen.captureit.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendefen.captureit.R;
import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PricingFragment extends Fragment
{
  private View view;
  private ProgressDialog progress;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // With no container, nothing is inflated and view stays null.
    if (container != null)
    {
      view = inflater.inflate(R.layout.pricing_fragment, container, false);
    }

    return view;
  }

  private void getLatestProductLibrary()
  {
    Map<String,Object> requestHashMap =  new HashMap<String, Object>();
    requestHashMap.put("method", "GetProducts");
    // Starts from the shared service parameters and adds the user fields, so a current user must
    // be set.
    Map<String,Object> params = new NetworkClient().getServiceParams();
    params.put("vstrFendefenUsername", MyApplication.getCurrentUser().getUsername());
    // The password hash is wrapped in single quotes as part of the value sent.
    params.put("vstrFendefenPassword", '\'' + MyApplication.getCurrentUser().getHashedPassword() + '\'');
    params.put("vintUserId", MyApplication.getCurrentUser().getUserId());
    requestHashMap.put("params", params);
    requestHashMap.put("id", "ProductLibraryId");

    new ServiceProductLibrary(requestHashMap).execute();
  }


  //---------------------------------------------------//
  //    *** Service Call ***
  //---------------------------------------------------//

  /**
   * Calls service to download product library.
   */
  private class ServiceProductLibrary extends AsyncTask<Void, Void, JSONObject>
  {
    Map<String,Object> reqHashMap =  new HashMap<String, Object>();

    /**
     * The map given here replaces the empty map created in the field initialiser.
     */
    public ServiceProductLibrary(Map<String,Object> passedHashMap)
    {
      reqHashMap = passedHashMap;
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      // The dialog is created only while the fragment is attached to an activity.
      if(getActivity() != null)
      {
        progress = new ProgressDialog(getActivity(), R.style.DarkPopUpTheme);
        progress.setTitle(PricingFragment.this.getString(R.string.please_wait));
        progress.setMessage("Updating Product Library...");
        progress.setCancelable(false);
        progress.show();
      }
    }

    @Override
    protected JSONObject doInBackground(Void... args0)
    {
      // Runs on a worker thread; whatever the client returns is passed to onPostExecute.
      return new NetworkClient().callWebService(2, reqHashMap, NetworkClient.SERVICE_PRODUCTS);
    }

    @Override
    protected void onPostExecute(final JSONObject jsonObject)
    {
      // Runs on the UI thread once the call returns.
      progress.dismiss();

      try
      {
        // Only a response whose text contains "result" is read further; any exception is printed
        // and swallowed.
        if(jsonObject.toString().contains("result"))
        {
          jsonObject.getJSONObject("result");
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

    }

  }

}
