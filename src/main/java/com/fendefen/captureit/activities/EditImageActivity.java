/*
 * Runs one image-editing session on a DrawableView. onCreate calls init, which wires the two seek
 * bars, hides some controls when the isDocusign extra is true and tints every button. onCreate
 * then gives the view its starting bitmap. Each tool handler sets the view's drawing mode and goes
 * through changePressed, which keeps a single highlighted button by remembering its id. Submitting
 * cleans the view's tags, flags FormsActivity as changed and saves the bitmap as a JPEG. It then
 * finishes with the tag list JSON on the result intent, whatever the save outcome.
 */
package com.fendefen.captureit.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.DrawMode;
import com.fendefen.captureit.controls.DrawableView;
import com.fendefen.captureit.helpers.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Image editor screen. The image comes from the "bitmapLocation" extra, or is a blank canvas. Tool
 * buttons switch the DrawMode of the DrawableView. Submit writes the result to
 * MyApplication.getCurrentMediaFile() and returns RESULT_OK, or RESULT_CANCELED when the file
 * cannot be written.
 */
public class EditImageActivity extends Activity {
	/**
	 * Id of the tool button currently drawn as pressed. 0 means none has been chosen yet, so the
	 * first changePressed call has nothing to restore.
	 */
	private int pressedButtonId = 0;
	/**
	 * Last colour accepted in the picker. It starts at 0 and is the colour the dialog opens with.
	 */
	private int currentColour;
	private ImageView colourImageView;
	private DrawableView drawableView;
	/**
	 * Static, so any class can reach the button row; it is assigned and, in isDocusign mode,
	 * hidden by init.
	 */
	public static TableRow tableRow;
	TextView textSizeTextView;
	TableRow sizeRow;
	/**
	 * Kept as a field so onTextButtonClick can read the current progress when the text tool is
	 * chosen.
	 */
	SeekBar textsizeSeekBar;
	/**
	 * Read from the extras in onCreate. When true, submit calls addTimeStamp before reading the
	 * bitmap.
	 */
	private boolean isDocusign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_edit_image);
		
		// init runs before drawableView is assigned below. Its listeners only touch the view when
		// they fire later, by which time the field is set.
		init();

		drawableView = (DrawableView) findViewById(R.id.editableDrawableView);

		Bundle extras = getIntent().getExtras();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inMutable makes decodeFile return a bitmap that a Canvas can draw into, instead of an
		// immutable one.
		options.inMutable = true;
		if (extras != null) {
			isDocusign = extras.getBoolean("isDocusign");
			// With isDocusign and no file location, the canvas is a blank 1000 x 160 strip rather
			// than the full-size blank canvas.
			if(isDocusign && extras.getString("bitmapLocation") == null){
				Bitmap bmp = Bitmap.createBitmap(1000, 160,
						Bitmap.Config.ARGB_8888);
				drawableView.setSavedImage(bmp, null, false);
			}
		// This check is separate from the isDocusign branch, so a supplied file replaces the blank
		// strip. With extras but neither case, no image is set here.
		if (extras.getString("bitmapLocation") != null) {
				File file = new File(extras.getString("bitmapLocation"));
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),
						options);
				// The tag list extra may be absent and is then passed on as null.
				String tagListJSON = extras.getString("tagListJSON");
				drawableView.setSavedImage(bmp, tagListJSON, false);
			}

		} else {
			// No extras at all gives a blank 1920 x 1080 canvas.
			Bitmap bmp = Bitmap.createBitmap(1920, 1080,
					Bitmap.Config.ARGB_8888);
			drawableView.setSavedImage(bmp, null, false);
		}

		sizeRow = (TableRow) findViewById(R.id.sizeRow);
		// The text-size row stays hidden until the text tool is chosen.
		sizeRow.setVisibility(View.GONE);

	}

	/**
	 * Looks up the controls and attaches the seek-bar listeners. It hides the button row, reset,
	 * thickness and colour controls when isDocusign is true, then tints each button background
	 * with the user's theme colour or trackerOrange.
	 */
	private void init() {
		colourImageView = (ImageView) findViewById(R.id.colourImageView);
		TextView tapTextView = (TextView)findViewById(R.id.tapTextView);
		TextView setThicknessTextView = (TextView)findViewById(R.id.setThicknessTextView);
		tableRow = (TableRow) findViewById(R.id.buttonRow);

		Button resetButton = (Button) findViewById(R.id.resetButton);
		Button clearButton = (Button) findViewById(R.id.clearButton);
		Button textButton = (Button) findViewById(R.id.textButton);
		Button rectangleButton = (Button) findViewById(R.id.rectangleButton);
		Button circleButton = (Button) findViewById(R.id.circleButton);
		Button lineButton = (Button) findViewById(R.id.lineButton);
		Button freeButton = (Button) findViewById(R.id.freeButton);
		Button undoButton = (Button) findViewById(R.id.undoButton);
		Button redoButton = (Button) findViewById(R.id.redoButton);
		Button zoomButton = (Button) findViewById(R.id.zoomButton);
		Button submitButton = (Button) findViewById(R.id.submitButton);
		Button tagButton = (Button) findViewById(R.id.tagButton);
		final TextView thicknessTextView = (TextView) findViewById(R.id.thicknessTextView);
		textSizeTextView = (TextView) findViewById(R.id.textsizeTextView);
		SeekBar thicknessSeekBar = (SeekBar) findViewById(R.id.thicknessSeekBar);
		thicknessSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Brush width reaches the view only when the drag ends, while the label
						// below follows every step.
						drawableView.setBrushWidth(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						thicknessTextView.setText(String.valueOf(progress));
					}
				});

		textsizeSeekBar = (SeekBar) findViewById(R.id.textsizeSeekBar);
		textsizeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Display size is progress plus 15, and the view gets twice that. For
						// example, progress 5 shows text at 20 and draws it at 40.
						progress = progress + 15;
						textSizeTextView.setTextSize(progress);
						progress = progress * 2;
						drawableView.setTextSize(progress);

					}
				});

		Bundle extras = getIntent().getExtras();
		// The extra is read again here because the isDocusign field is only set after init
		// returns.
		if(extras != null && extras.getBoolean("isDocusign")){
			tableRow.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);
			thicknessTextView.setVisibility(View.GONE);
			thicknessSeekBar.setVisibility(View.GONE);
			colourImageView.setVisibility(View.GONE);
			tapTextView.setVisibility(View.GONE);
			setThicknessTextView.setVisibility(View.GONE);
			// In this mode the clear button is relabelled; otherwise its text comes from the
			// layout.
			clearButton.setText("Clear");
		}

		//Set Theme Colour
		Drawable resetBackground = resetButton.getBackground();
		Drawable clearBackground = clearButton.getBackground();
		Drawable undoBackground = undoButton.getBackground();
		Drawable textBackground = textButton.getBackground();
		Drawable rectangleBackground = rectangleButton.getBackground();
		Drawable circleBackground = circleButton.getBackground();
		Drawable lineBackground = lineButton.getBackground();
		Drawable freeBackground = freeButton.getBackground();
		Drawable redoBackground = redoButton.getBackground();
		Drawable zoomBackground= zoomButton.getBackground();
		Drawable submitBackground = submitButton.getBackground();
		Drawable textBackgroundAgain = textButton.getBackground();
		Drawable tagBackground = tagButton.getBackground();


		// MULTIPLY blends the colour into each existing background drawable, so its shape stays
		// and only its tint changes.
		if(MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
			resetBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			clearBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			undoBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			textBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			rectangleBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			circleBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			lineBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			freeBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			redoBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			zoomBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			submitBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			textBackgroundAgain.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
			tagBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
					PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			// With no user theme, every button is tinted with the trackerOrange resource colour.
			resetBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			clearBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			undoBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			textBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			rectangleBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			circleBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			lineBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			freeBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			redoBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			zoomBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			submitBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			textBackgroundAgain.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
			tagBackground.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Moves the highlight to view. The previously pressed button gets a fresh button_selector
	 * drawable and the clicked one gets rounded_button_pressed. Each new drawable is tinted again
	 * with the theme or default colour.
	 */
	private void changePressed(View view) {
		Drawable background;
		if (pressedButtonId != 0) {
			Button pressedButton = (Button) findViewById(pressedButtonId);
			pressedButton.setBackground(getResources().getDrawable(R.drawable.button_selector));
			background = pressedButton.getBackground();
			if(MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
				background.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(),
						PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				background.setColorFilter(getResources().getColor(R.color.trackerOrange),
						PorterDuff.Mode.MULTIPLY);
			}
		}

		// The id is stored so the next call knows which button to restore. Clicking the same
		// button twice restores it and then presses it again.
		pressedButtonId = view.getId();
		view.setBackground(getResources().getDrawable(R.drawable.rounded_button_pressed));
		background = view.getBackground();
		if(MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
			background.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			background.setColorFilter(getResources().getColor(R.color.trackerOrange),
					PorterDuff.Mode.MULTIPLY);
		}
	}


	/**
	 * Fetches the view by id rather than through the field, then cleans its tags and marks the
	 * form as changed before saving. The change flag is set even if writing the file later fails.
	 */
	public void onSubmitClick(View view){
		DrawableView drawableView = (DrawableView) findViewById(R.id.editableDrawableView);
		drawableView.cleanTags();
		FormsActivity.setHasChanges(true);
		submit();
	}

	/**
	 * Compresses the view's bitmap as a JPEG at quality 100 into the current media file. Any
	 * exception while opening, compressing, flushing or closing turns the result into
	 * RESULT_CANCELED.
	 */
	public void submit(){
		Intent intent = new Intent();
		// Called before getSavedBitmap, so whatever the stamp changes in the view is in place
		// before the image is read.
		if(isDocusign)
			drawableView.addTimeStamp();
		Bitmap submitBitmap = drawableView.getSavedBitmap();
		int result = RESULT_OK;
		try {
			File file = MyApplication.getCurrentMediaFile();
			FileOutputStream fOut = new FileOutputStream(file);
			submitBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			// The image was not written, so the caller is not told it was saved.
			result = RESULT_CANCELED;
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				
				e1.printStackTrace();
			}
		}
		// Attached whatever the result, so the caller gets the tags even when the file write
		// failed.
		intent.putExtra("tagListJSON", drawableView.getTagListJSON());
		setResult(result, intent);
		drawableView = null;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every child from the window's root view once the activity is destroyed.
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content).getRootView();
		vg.removeAllViews();
	}

	public void onTextButtonClick(View view) {
		// Repeats the seek bar's mapping so the view gets the current size even if the bar was
		// never moved. Progress 0 gives 15 for the preview and 30 for drawing.
		int progress = textsizeSeekBar.getProgress();
		progress = progress + 15;
		textSizeTextView.setTextSize(progress);
		progress = progress * 2;
		drawableView.setTextSize(progress);
		drawableView.setDrawingMode(DrawMode.DRAW_TEXT);

		sizeRow.setVisibility(View.VISIBLE);
		changePressed(view);
	}

	/**
	 * The shape and free-draw tools call setStroke after changing the mode and hide the text-size
	 * row; the text tool does neither.
	 */
	public void onRectangleClick(View view) {
		drawableView.setDrawingMode(DrawMode.DRAW_RECTANGLE);
		drawableView.setStroke();
		sizeRow.setVisibility(View.GONE);
		changePressed(view);
	}

	public void onCircleClick(View view) {
		drawableView.setDrawingMode(DrawMode.DRAW_CIRCLE);
		drawableView.setStroke();
		sizeRow.setVisibility(View.GONE);
		changePressed(view);
	}

	public void onLineClick(View view) {
		drawableView.setDrawingMode(DrawMode.DRAW_LINE);
		drawableView.setStroke();
		sizeRow.setVisibility(View.GONE);
		changePressed(view);
	}

	/**
	 * Clear, reset, undo and redo leave the drawing mode and the pressed button unchanged.
	 */
	public void onClearClick(View view) {
		drawableView.clear();
	}

	public void onFreeDrawClick(View view) {
		drawableView.setDrawingMode(DrawMode.FREE_DRAW);
		drawableView.setStroke();
		sizeRow.setVisibility(View.GONE);
		changePressed(view);
	}

	public void onResetClick(View view) {
		drawableView.resetScale();
	}

	public void onColourPickerClick(View view) {
		showColourPicker();
	}

	public void onUndoClck(View view) {
		drawableView.Undo();

	}

	public void onRedoClick(View view) {
		drawableView.Redo();
	}

	/**
	 * Zoom and tag modes neither call setStroke nor change the text-size row's visibility.
	 */
	public void onZoomClick(View view) {
		drawableView.setDrawingMode(DrawMode.ZOOM);
		changePressed(view);
	}

	public void onTagClick(View view) {
		drawableView.setDrawingMode(DrawMode.TAG);
		changePressed(view);
	}




	/**
	 * Opens the colour dialog at currentColour. On OK, the chosen colour is stored, shown on the
	 * swatch and sent to the view as the brush colour.
	 */
	private void showColourPicker() {

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, currentColour,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onOk(AmbilWarnaDialog dialog, int colour) {
						// color is the color selected by the user.
						currentColour = colour;
						colourImageView.setBackgroundColor(colour);
						drawableView.setBrushColour(colour);
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						// cancel was selected by the user

					}
				});

		dialog.show();
	}
}
