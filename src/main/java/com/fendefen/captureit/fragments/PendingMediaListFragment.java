/*
 * Lists the pending media of one started form, two items per row, and shows upload progress
 * reported from elsewhere. onCreateView reads the form record and started form from the arguments
 * and stores itself in a static field, so getInstance can reach the live fragment. It then loads
 * pending media from the database and binds the adapter. Callers drive startProgress,
 * updateProgress and stopProgress with an instance ID and a form ID, and each of these three
 * ignores IDs for a different form. checkMediaUploads marks one media item as submitted through
 * the adapter.
 */
package com.fendefen.captureit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.InstanceInfoActivity;
import com.fendefen.captureit.adapters.PendingMediaListAdapter;
import com.fendefen.captureit.classes.CustomListView;
import com.fendefen.captureit.classes.DoubleMedia;
import com.fendefen.captureit.classes.FormRecord;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.helpers.DatabaseHelper;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class PendingMediaListFragment extends Fragment
{
  private View view;
  
  private CustomListView formListView;
  private PendingMediaListAdapter listAdapter;
  /**
   * Each row holds one or two media; prepareListData fills it once, and it is then passed to the
   * adapter.
   */
  private List<DoubleMedia> listDataChild = new ArrayList<DoubleMedia>();
  private ProgressBar progressBar;
  /**
   * Set in onCreateView, so getInstance returns null until a view has been created and afterwards
   * returns the most recently created fragment.
   */
  private static PendingMediaListFragment pendingMediaListFragment;
  private TextView noInternet,connectionDetected;
  private FormRecord formSet;
  private StartedForm startedForm;
  /**
   * origMediaSize counts the loaded media and becomes the progress maximum; mediaCounter starts at
   * 1, so with 3 media the label first reads "1 of 3" and reads "2 of 3" after the first matching
   * update.
   */
  private int origMediaSize=0,mediaCounter =1;

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // Both argument keys must be present, or the casts yield null and the title line below fails.
    formSet = (FormRecord) getArguments().getSerializable("formSet");
    startedForm =  (StartedForm) getArguments().getSerializable("startedForm");
    // Stored before inflation, so getInstance returns this fragment even when no view is created.
    pendingMediaListFragment =  this;
    
    // The return value is discarded; the title is reached through a static field.
    InstanceInfoActivity.getInstance();
    InstanceInfoActivity.title.setText(startedForm.getName() + " Pending Media");
    
    // With no container nothing is inflated, null is returned, and the widgets and adapter stay
    // unset.
    if (container != null)
    {
      view = inflater.inflate(R.layout.pending_media_list, container, false);

      if(getActivity() != null)
      {
        formListView = (CustomListView)  view.findViewById(R.id.lvExp);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noInternet = (TextView) view.findViewById(R.id.noInternet);
        // Without a connection, the text from the layout is left in place.
        if(MyApplication.networkConnectionFound(getActivity()))
        {
          noInternet.setText("Submitting Media...");
        }
        connectionDetected = (TextView) view.findViewById(R.id.connectionDetected);

        // Must run before the adapter is built, so that the rows and origMediaSize exist; it may
        // also write "No Pending Media" into noInternet, which is already bound here.
        prepareListData();
        listAdapter = new PendingMediaListAdapter(getActivity(),listDataChild);
        formListView.setAdapter(listAdapter);
        formListView.setOnItemClickListener(onFormClickListener());
      }      
    }      
    return view;
  }
  
  private AdapterView.OnItemClickListener onFormClickListener()
  {
    return new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id)
      {
        
      }

    };
  }
  
  public static PendingMediaListFragment getInstance()
  {
    return pendingMediaListFragment;
  }
  
  public void startProgress(int instanceID,int formID)
  {
    // The instance ID is compared with the form record's ID and the form ID with the started
    // form's, so progress for other forms is dropped.
    if(instanceID == formSet.getId() && formID == startedForm.getFormId())
    {
      // Once the bar is visible, repeated start calls do not reset the maximum or the texts.
      if(!progressBar.isShown())
      {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(origMediaSize);
        noInternet.setText("Submitting Media...");
        connectionDetected.setText(mediaCounter + " of " + origMediaSize);
      }
    }
  }
  
  public void updateProgress(int instanceID,int formID,int mediaID)
  {
    if(instanceID == formSet.getId() && formID == startedForm.getFormId())
    {
      // Searches both slots of every row and stops at the first match, so the counter rises at
      // most once per call and not at all for an unknown media ID.
      for(DoubleMedia doubleMedia : listDataChild)
      {
        if(mediaID == doubleMedia.media.getId())
        {
          mediaCounter++;
          connectionDetected.setText(mediaCounter + " of " + origMediaSize);
          break;
        }
        else if(doubleMedia.media1 != null && mediaID == doubleMedia.media1.getId())
        {
          mediaCounter++;
          connectionDetected.setText(mediaCounter + " of " + origMediaSize);
          break;
        }
      }
      
      // If startProgress was never called, the bar is made visible and given its maximum here
      // instead.
      if(progressBar.isShown())
      {
        progressBar.setProgress(mediaCounter);
      }
      else
      {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(origMediaSize);
        progressBar.setProgress(mediaCounter);
      }
    }
  }
  
  public void stopProgress(int instanceID,int formID)
  {
    // Texts change and the bar hides only when the bar is currently shown.
    if(instanceID == formSet.getId() && formID == startedForm.getFormId() && progressBar.isShown())
    {
      noInternet.setText("All Media Submitted");
      connectionDetected.setText("");
      progressBar.setVisibility(View.GONE);
    }
  }
  
  public void checkMediaUploads(int mediaID)
  {
    // The adapter looks the item up by media ID; the list is then redrawn to show the new state.
    listAdapter.getMedia(mediaID).setSubmitted(true);
    listAdapter.notifyDataSetChanged();
  }
  
  
  private void prepareListData()
  {
    DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
    // If the database does not open, the list stays empty, no "No Pending Media" message appears,
    // and close still runs.
    if(dbHelper.open())
    {
      ArrayList<SubmissionMedia> mediaList = dbHelper.getPendingMediaByFormID(
          startedForm.getFormId(),startedForm.getFormRecordId());
      
      if(mediaList.size() > 0)
      {
        // Media are shown two per row
        for(int i=0;i < mediaList.size();i+=2)
        {
          DoubleMedia doubleMedia =new DoubleMedia();
          doubleMedia.media = mediaList.get(i);
          origMediaSize++;
          
          // For an odd count, the last row keeps media1 null, which updateProgress checks before
          // reading it.
          if(i+1 == mediaList.size())
          {
            // Do Nothing
          }
          else
          {
            doubleMedia.media1 = mediaList.get(i+1);
            origMediaSize++;
          }
          
          listDataChild.add(doubleMedia);
        }
      }
      else
      {
        noInternet.setText("No Pending Media");
      }
    }
    
    dbHelper.close();
  }
}
