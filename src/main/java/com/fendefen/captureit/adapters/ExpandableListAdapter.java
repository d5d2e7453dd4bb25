/*
 * Binds started forms as groups and their submission media as children of an expandable list.
 * Children are found in the map by the group form's name, so every form in the header list needs
 * an entry under its name. Group rows show the name with a status suffix, a status icon and the
 * pending-media count. Child rows show the media label, a readable file size and a thumbnail
 * chosen by file type.
 */
package com.fendefen.captureit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.StartedForm;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.controls.MyImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<StartedForm> _listDataHeader; // header titles
    /**
     * Keyed by StartedForm.getName, not by group position.
     */
    private HashMap<String, List<SubmissionMedia>> _listDataChild;

    public ExpandableListAdapter(Context context, List<StartedForm> listDataHeader,
                                 HashMap<String, List<SubmissionMedia>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public SubmissionMedia getChild(int groupPosition, int childPosititon) {
        // A form name with no entry makes the map lookup return null and this call throw.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).getName())
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final SubmissionMedia formMedia = getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the list sizes the row.
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

        txtListChild.setText(formMedia.getRowLabel());

        TextView sizeListChild = (TextView) convertView.findViewById(R.id.size);

        // Rows are recycled, so the size, image and file location are cleared first; they stay
        // blank when the file does not exist or no thumbnail can be made.
        sizeListChild.setText("");

        MyImageView myImageView = (MyImageView) convertView.findViewById(R.id.imageView);
        myImageView.setImageBitmap(null);
        myImageView.setFileLocation("");

        Bitmap bitmap = null;
        File imgFile = new File(formMedia.getFilePath());
        if (imgFile.exists()) {

            sizeListChild.setText(readableFileSize(imgFile.length()));

            // File types are 1 image, 2 video, 3 audio and 4 doc. Any other value leaves bitmap
            // null, so the image view stays cleared.
            switch (formMedia.getFileType()) {
                case 1: // image
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inMutable = true;
                    bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),opts);
                    break;
                case 2: // video
                    VideoView videoView = new VideoView(_context);

                    videoView.setVideoPath(imgFile.getAbsolutePath());

                    bitmap = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

                    break;
                case 3: // audio
                    bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.audio);
                    break;
                case 4: // doc
                    bitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.doc);
                    break;
            }

            if(bitmap != null){
                myImageView.setImageBitmap(bitmap);
                // The file path is stored on the view only when a thumbnail is shown.
                myImageView.setFileLocation(formMedia.getFilePath());
            }

        }

        return convertView;
    }

    /**
     * Returns "0" for zero or negative sizes; otherwise it scales by powers of 1024 and keeps at
     * most one decimal.
     */
    private static String readableFileSize(long size) {
        String val = "0";
        if (size <= 0)
            val = "0";
        else {
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            // The power of 1024 is log base 1024 of the size, truncated; for 1536 bytes it is
            // 1.06, so 1, and 1536 / 1024 gives "1.5 kB", while 5,000,000 bytes gives 2 and "4.8
            // MB".
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            val = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
        return val;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same name lookup as getChild, so a missing entry throws here too.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).getName())
                .size();
    }

    @Override
    public StartedForm getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        StartedForm startedForm = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        TextView mediaCount = (TextView) convertView
                .findViewById(R.id.mediaCount);

        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.imageView);

        // Counts above zero are shown as a number; zero or less shows "No Pending Media".
        if (startedForm.getPendingMediaCount() > 0) {
            mediaCount.setText("Media Pending: " + startedForm.getPendingMediaCount());
        } else {
            mediaCount.setText("No Pending Media");
        }

        String statText = "";

        // The status switch below runs afterwards, so for statuses 0 to 4 its text and icon
        // replace these; the synced label and icon remain only for other status values.
        if (startedForm.isSubmitted()) {
            statText = " - Fully Synced";

            imageView.setImageResource(R.drawable.ic_syncedicon);
        }

        // Status codes are 0 not started, 1 in progress, 2 submitted, 3 partially synced and 4
        // fully synced, each with its own icon.
        switch (startedForm.getStatus()) {
            case 0: // form created
                statText = " - Not Started";
                imageView.setImageResource(R.drawable.traffic_red);
                break;
            case 1: // form opened
                statText = " - In-Progress";
                imageView.setImageResource(R.drawable.traffic_orange);
                break;
            case 2: //form submitted
                statText = " - Submitted";
                imageView.setImageResource(R.drawable.traffic_green);
                break;
            case 3: // form submission in progress
                statText = " - Partially Synced";
                imageView.setImageResource(R.drawable.ic_psyncedicon);
                break;
            case 4: // form submitted successfully
                statText = " - Fully Synced";
                imageView.setImageResource(R.drawable.ic_syncedicon);
                break;
        }

        // The label is the form name followed by the suffix, for example a name then " -
        // In-Progress" for status 1.
        lblListHeader.setText(startedForm.getName() + statText);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
