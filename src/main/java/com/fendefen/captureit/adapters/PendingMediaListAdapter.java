/*
 * Shows pending submission media two per row: each DoubleMedia holds a left media and an optional
 * right one. getView fills each half of list_item with a label, a file size, a thumbnail and the
 * file path, and tints the half green when that media is submitted. Thumbnails and sizes are built
 * once per media ID by addBitmapsToList and kept in the bitmaps map, so later binds reuse them.
 * getMedia finds a media by database ID across both slots of every row.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.DoubleMedia;
import com.fendefen.captureit.classes.SubmissionMedia;
import com.fendefen.captureit.controls.MyImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/* 
 * Adapter for DoubleMedia. It shows two media items on one row.
 * 
 */
public class PendingMediaListAdapter extends ArrayAdapter<DoubleMedia> {
      
      private final Context context;
      private final List<DoubleMedia> pendingMedia;
      
      /**
       * Cache keyed by media ID. This class never removes entries, so it keeps every thumbnail it
       * has loaded for the adapter's lifetime.
       */
      private HashMap<Integer,BitmapInfo> bitmaps=new HashMap<Integer, BitmapInfo>();
      
      
      public PendingMediaListAdapter(Context context, List<DoubleMedia> pendingMedia) {
            super(context, R.layout.list_item, pendingMedia);
            this.context=context;
            this.pendingMedia=pendingMedia;
      }
      
      @Override
      public long getItemId(int position) {
            return position;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            DoubleMedia doubleMedia=pendingMedia.get(position) ;
            // The left media is read without a null check, so every DoubleMedia must carry a
            // non-null media.
            SubmissionMedia formMedia=doubleMedia.media;
            SubmissionMedia formMedia1=doubleMedia.media1;

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so layout parameters declared on the layout's root
                // are not applied.
                convertView = infalInflater.inflate(R.layout.list_item, null);
            }


            // Left Item content
            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
            txtListChild.setText(formMedia.getRowLabel());

            TextView sizeListChild = (TextView) convertView.findViewById(R.id.size);
            sizeListChild.setText("");

            MyImageView myImageView= (MyImageView) convertView.findViewById(R.id.imageView);

            //Right Item content
            TextView txtListChild1 = (TextView) convertView.findViewById(R.id.lblListItem1);

            TextView sizeListChild1 = (TextView) convertView.findViewById(R.id.size1);
            sizeListChild.setText("");

            LinearLayout firstImageLayout= (LinearLayout) convertView.findViewById(R.id.firstImage);
            LinearLayout secondImageLayout= (LinearLayout) convertView.findViewById(R.id.secondImage);

            MyImageView myImageView1= (MyImageView) convertView.findViewById(R.id.imageView1);


            // Must run before the bitmaps.get lookups below, because those expect an entry for
            // this ID to exist.
            addBitmapsToList(formMedia);
            // Reset on every bind, because a recycled row may have been hidden for an earlier row
            // that had no right item.
            secondImageLayout.setVisibility(View.VISIBLE);

            if (formMedia1!=null) {//If right item content is not empty then generate it's bitmap  and icon.
               txtListChild1.setText(formMedia1.getRowLabel());

               addBitmapsToList(formMedia1);

               // An entry always exists after addBitmapsToList. For a missing file its size and
               // bitmap are null, so this half shows blank text and no image.
               sizeListChild1.setText(bitmaps.get(formMedia1.getId()).fileSize);

               myImageView1.setImageBitmap(bitmaps.get(formMedia1.getId()).bitmap);
               myImageView1.setFileLocation(formMedia1.getFilePath());


               if (formMedia1.isSubmitted()) {//Green background for submitted media , transparent for un-submitted media.
                  secondImageLayout.setBackgroundColor(this.context.getResources().getColor(R.color.submissionGreen));
               }else{
                  secondImageLayout.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
               }
            }else{
               // INVISIBLE rather than GONE keeps the right half's space in the layout.
               secondImageLayout.setVisibility(View.INVISIBLE);
            }

            sizeListChild.setText(bitmaps.get(formMedia.getId()).fileSize);

            myImageView.setImageBitmap(bitmaps.get(formMedia.getId()).bitmap);
            myImageView.setFileLocation(formMedia.getFilePath());

            if (formMedia.isSubmitted()) {//Green background for submitted media , transparent for un-submitted media.
               firstImageLayout.setBackgroundColor(this.context.getResources().getColor(R.color.submissionGreen));
            }else{
               firstImageLayout.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
            }


            return convertView;
      }



      private void addBitmapsToList(SubmissionMedia formMedia){    	//Pre load bitmaps into memory.
         // Only builds an entry when the ID is not cached yet. A file missing from disk gets an
         // entry with no thumbnail and no size.
         if (bitmaps.get(formMedia.getId())==null) {
            File imgFile = new  File(formMedia.getFilePath());

            if(imgFile.exists()){

               BitmapInfo bitmapInfo=new BitmapInfo();

               // Example: a 1,572,864-byte file is stored as "1.5 MB".
               bitmapInfo.fileSize= readableFileSize(imgFile.length());//Get file size and store with Bitmap.

               // Prepare a thumbnail bitmap depending on the media type: image, video, audio or doc.
               switch (formMedia.getFileType()) {
                  case 1:

                     // The image is decoded at full size and then cropped around its centre to a
                     // 150 by 150 thumbnail.
                     BitmapFactory.Options opts=new BitmapFactory.Options();
                     opts.inMutable=true;

                     Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),opts);
                     bitmapInfo.bitmap= ThumbnailUtils.extractThumbnail(myBitmap, 150, 150);

                     break;
                  case 2:
                     VideoView videoView = new VideoView(context);
                     videoView.setVideoPath( imgFile.getAbsolutePath());
                     // A MINI_KIND frame is taken from the video file; this can be null if the
                     // file cannot be decoded.
                     bitmapInfo.bitmap = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                     break;
                  case 3:
                     // Audio and document entries use a fixed app icon instead of reading the
                     // file's contents.
                     bitmapInfo.bitmap= BitmapFactory.decodeResource(context.getResources(),R.drawable.audio);
                     break;
                  case 4:
                     bitmapInfo.bitmap= BitmapFactory.decodeResource(context.getResources(),R.drawable.doc);
                     break;
                  // Other file types keep their size but get no thumbnail.
                  default:
                     break;
               }

               bitmaps.put(formMedia.getId(), bitmapInfo);
            }else{
               bitmaps.put(formMedia.getId(), new BitmapInfo());
            }
         }}


      /**
       * The loop does not stop at the first hit, so the last match wins. If no ID matches, it
       * returns a new empty SubmissionMedia rather than null.
       */
      public SubmissionMedia getMedia(int id){
         SubmissionMedia media=new SubmissionMedia();

         for (DoubleMedia doubleMedia : pendingMedia) {//Go through all DoubleMedia.
            if (id==doubleMedia.media.getId()) {//If database ID matches then set as media.
               media=doubleMedia.media;
            }else if (doubleMedia.media1!=null && id==doubleMedia.media1.getId()) {//If database ID matches then set as media.
               media=doubleMedia.media1;
            }
         }

         return  media;
      }

      /**
       * Both fields stay null when the file is missing, and bitmap also stays null for unknown
       * file types.
       */
      private class BitmapInfo{//Holds a bitmap together with its file size.
         Bitmap bitmap;
         String fileSize;
      }
      /**
       * Chooses the unit from the whole part of log base 1024 of the size. Example: 1,572,864
       * gives log ratio 2.06, so group 2, and 1,572,864 / 1,048,576 = 1.5 gives "1.5 MB". 1000
       * gives group 0, so "1,000 B". Zero or a negative size returns "0" with no unit.
       */
      private static String readableFileSize(long size) {
            if(size <= 0) return "0";
            final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }
      
}
