/*
 * Dialog that lists form revisions, held as a list of lists of OnlineForm, and reports the tapped
 * row to the target fragment. newInstance stores the data in a static field before construction.
 * onCreateDialog builds the dialog, colours the header from the user's theme or a default colour,
 * and binds the adapter. A tap calls the target fragment's onActivityResult with the target
 * request code and the row position.
 */
package com.fendefen.captureit.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;

import com.fendefen.captureit.R;
import com.fendefen.captureit.adapters.RevisionListAdapter;
import com.fendefen.captureit.classes.OnlineForm;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;

public class RevisionsListDialog extends DialogFragment
{
  private RevisionListAdapter revisionListAdapter;
  private ListView revisionsListView;
  /**
   * Static, so each newInstance call overwrites it for all instances of this dialog.
   */
  private static ArrayList<ArrayList<OnlineForm>> onlineFormsList;

  public static RevisionsListDialog newInstance(ArrayList<ArrayList<OnlineForm>> onlineForms)
  {
    onlineFormsList = onlineForms;
    return new RevisionsListDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // When no activity is attached, null is returned.
    Dialog dialog=null;

    if(getActivity() != null)
    {
      dialog = new Dialog(getActivity(),R.style.AddressLookupDialogTheme);
      dialog.setContentView(R.layout.form_revisions_dialog);
      dialog.setTitle("Form Revisions");
      dialog.getWindow().setTitleColor(getResources().getColor(R.color.black));

      TableLayout tabRevisions = (TableLayout) dialog.findViewById(R.id.tabRevisions);

      // Reads the current user's theme, so a current user must be set.
      if(MyApplication.getCurrentUser().getUserTheme().getisTheme())
      {
        tabRevisions.setBackgroundColor(MyApplication.getCurrentUser().getUserTheme().getmaincolour());
      }
      else
      {
        tabRevisions.setBackgroundColor(getResources().getColor(R.color.trackerOrange));
      }

      revisionsListView = (ListView) dialog.findViewById(R.id.revisionsListView);
      revisionsListView.setOnItemClickListener(revisionItemClickListener());

      populateRevisionsList();
    }

    return dialog;
  }

  private void populateRevisionsList()
  {
    // A null list leaves the list view without an adapter.
    if(onlineFormsList != null)
    {
      revisionListAdapter = new RevisionListAdapter(getActivity(),onlineFormsList);
      revisionsListView.setAdapter(revisionListAdapter);
    }
  }

  private AdapterView.OnItemClickListener revisionItemClickListener()
  {
    return new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
      {
        // The row position goes in the result-code argument; a target fragment must have been set
        // before the dialog was shown.
        getTargetFragment().onActivityResult(getTargetRequestCode(), position, getActivity().getIntent());
      }
    };
  }
}
