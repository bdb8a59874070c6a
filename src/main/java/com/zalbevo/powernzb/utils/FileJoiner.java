/*
 * Rebuilds a file split into numbered parts, such as name.001 and name.002, by concatenating them
 * in order into a file named after their shared prefix. The constructor finds sibling parts with
 * JoinFilter, sorts them, checks for gaps, free space, an existing output and a single part, and
 * records the outcome in error. With showdialog it also opens a dialog whose Go button runs
 * JoinThread in the background with a progress bar. Without the dialog, callers read getError and
 * can run doJoin synchronously.
 */
package com.zalbevo.powernzb.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class FileJoiner
{
	final String LOG = "FileJoiner";

	Context ctx_;
	String path_;
	String filePrefix_;
	File outFile_;
	/**
	 * Bytes in the parts checked before any gap; sets the free-space check and the progress bar
	 * range.
	 */
	long totalSize = 0;
	ArrayList<String> fileArray_ = new ArrayList<String>();
	Dialog dialog;
	ProgressBar progBar_;

	/**
	 * Set by the dialog's Cancel button and polled by JoinThread after each buffer it writes.
	 */
	boolean cancel_ = false;
	/**
	 * Null when the parts are ready to join; otherwise an error, a warning for an existing output,
	 * or exception text after a failed join.
	 */
	String error = null;

	public String getError() {return error;}

	/**
	 * Accepts files in the chosen file's directory whose names are the prefix plus four characters
	 * ending in three digits.
	 */
	class JoinFilter implements FileFilter
	{
		Pattern pattern;
		String prefix;

		public JoinFilter(String prefix)
		{
			String regex = "[0-9]{3}";
			if (GD.DEBUG)Log.d(LOG, "regex = " + regex);
			pattern = Pattern.compile(regex);
			this.prefix = prefix;
		}

		public boolean accept(File pathname)
		{
			boolean ret = false;
			String name = pathname.getName();
			if (name.length() > 4)
			{
				// For movie.mkv.001 the prefix is movie.mkv and the end is 001; the character
				// between them is not checked, and a length over 4 keeps both substrings in range.
				String namePrefix = name.substring(0, name.length() - 4);
				String nameEnd = name.substring(name.length() - 3, name.length());
				if (GD.DEBUG)Log.d(LOG, "namePrefix : " + namePrefix + "  nameEnd : " + nameEnd);
				Matcher matcher = pattern.matcher(nameEnd);
				// find on a three-character string with a three-digit pattern succeeds only when
				// all three are digits.
				if (namePrefix.contentEquals(prefix) && matcher.find())
				{
					ret = true;
				}
			}
			return ret;
		}

	} // end file filter class

	public FileJoiner(Context ctx, String filein, boolean showdialog)
	{
		ctx_ = ctx;

		File file = new File(filein);
		String path = file.getParent();
		String filename = file.getName();
		if ( (path ==null) || (path == "") || (filename ==null) || filename == "")
		{
			error = "Path or filename null";
			return;
		}

		path_ = path;
		// Drops the four-character part suffix, so picking movie.mkv.003 still gives the prefix
		// movie.mkv and the output path/movie.mkv.
		filePrefix_ = filename.substring(0, filename.length() - 4);
		if (GD.DEBUG)Log.d(LOG, "path=" + path + " file=" + filename + " prefix = " + filePrefix_);

		outFile_ = new File(path_ + "/" + filePrefix_);
		// Read before joining so the dialog can warn that the output would be overwritten.
		boolean fileExists = outFile_.exists();

		File f = new File(path_);
		File file_array[] = f.listFiles(new JoinFilter(filePrefix_));
		if (file_array != null && file_array.length > 0)
		{
			for (File fi : file_array)
			{
				fileArray_.add(fi.toString());
			}
			Collections.sort(fileArray_, new AlphanumComparator());
			for (String fi : fileArray_)
			{
			  if (GD.DEBUG)Log.d(LOG, fi);
			}

			String name = fileArray_.get(0);
			// Counting starts at the first part's own number, so sets beginning at 000 or 001 both
			// pass.
			int cnt = Integer.parseInt(name.substring(name.length() - 3, name.length()));
			int missingFile = -1;
			for (int n = 0; n < fileArray_.size(); n++)
			{
				name = fileArray_.get(n);
				int num = Integer.parseInt(name.substring(name.length() - 3, name.length()));
				// Each part must carry the previous number plus one: with 001, 002, 004 the loop
				// stops at 004 and reports part 3 missing, and totalSize covers only 001 and 002.
				if (cnt != num)
				{
					missingFile = cnt;
					break;
				}
				cnt++;
				File curFile = new File(name);
				totalSize += curFile.length();
			}
			if (GD.DEBUG)Log.d(LOG, "totalSize=" + totalSize + " missingFile=" + missingFile);

			// The checks run in order and the first that holds wins; only an existing output
			// leaves the join allowed, as a warning.
			boolean fatalError = false;
			if (missingFile != -1)
			{
				error = "Error, missing part " + missingFile;
				fatalError = true;
			}
			else
			if (totalSize > GD.getSDFreeSpace(ctx))
			{
				error = "Error, not enough space on disk";
				fatalError = true;
			}
			else
			if (fileExists)
			{
				error = "Warning! Output already exists.";
			}
			else
			if (fileArray_.size() < 2)
			{
				error = "Error, only 1 part.";
				fatalError = true;
			}
			else
			{
				error = null;
			}

 		  if(showdialog)
 		  {
			dialog = new Dialog(ctx, R.style.Holo_Theme_Dialog);
			dialog.setContentView(R.layout.join_dialog_view);
			dialog.setTitle("Join Split files");
			dialog.setCancelable(true);

			TextView text = (TextView) dialog.findViewById(R.id.join_filename_textview);
			text.setText(filePrefix_);

			TextView text1 = (TextView) dialog.findViewById(R.id.join_info_textview);
			text1.setText("Total of " + fileArray_.size() + " parts, making an output file size of " + GD.humanReadableByteCount(totalSize, true));

			TextView text2 = (TextView) dialog.findViewById(R.id.join_warning_textview);
			text2.setText(error);

			final Button gobutton = (Button) dialog.findViewById(R.id.join_go_button);
			gobutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Disabled once started so a second tap cannot start another join writing the
					// same output.
					doJoinThread();
					gobutton.setEnabled(false);
				}
			});
			if (fatalError)
				gobutton.setEnabled(false);

			Button cancelbutton = (Button) dialog.findViewById(R.id.join_cancel_button);
			cancelbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					// Dismissing alone does not stop a running JoinThread; the flag makes its
					// loops break and onPostExecute skip the delete prompt.
					cancel_ = true;
				}
			});

			progBar_ = (ProgressBar) dialog.findViewById(R.id.join_progressbar);

			dialog.show();
		  } // End showdialog

		}
		else
		{
			error = "Error, no parts found.";
		}
	} // end constructor

	// returns true on error
	public boolean doJoin()
	{
		OutputStream out = null;
		InputStream in = null;
		try
		{
			// Opening truncates any existing output, which is why the constructor warns when it
			// exists.
			out = new FileOutputStream(outFile_);
			// Copies in 128 KiB chunks, appending each part in sorted order to one stream, so the
			// output is the parts laid end to end.
			byte buf[] = new byte[128 * 1024];
			for (int n = 0; n < fileArray_.size(); n++)
			{
				String name = fileArray_.get(n);

				in = new FileInputStream(name);
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
				in.close();
			}
			out.close();
		}
		catch (IOException e)
		{
			error = e.toString();
			return true;
		}
		finally
		{
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		return false;
	}

	private void doJoinThread()
	{
		new JoinThread().execute((String)null);
	}

	private class JoinThread extends AsyncTask<String, Integer, Long>
	{
		long totalDone = 0;

		protected void onPreExecute()
		{
			// The bar counts kilobytes, and onProgressUpdate divides its running byte total by
			// 1024 the same way.
			progBar_.setMax((int) (totalSize / 1024));
		}

		protected Long doInBackground(String... fn)
		{
			byte buf[];
			OutputStream out = null;
			InputStream in = null;

			try
			{
				out = new FileOutputStream(outFile_);
				buf = new byte[128 * 1024];
				for (int n = 0; n < fileArray_.size(); n++)
				{
					String name = fileArray_.get(n);

					in = new FileInputStream(name);
					int len;
					while ((len = in.read(buf)) > 0)
					{
						// Sends this chunk's byte count to the UI thread, where onProgressUpdate
						// adds it to totalDone.
						publishProgress(len);
						out.write(buf, 0, len);
						// Checked per chunk and again after each part, so cancelling stops within
						// one buffer and the output written so far stays on disk.
						if(cancel_) break;
					}
					in.close();
					if(cancel_) break;
				}
				out.close();
			}
			catch (IOException e)
			{
				error = e.toString();
				// 1 signals failure to onPostExecute; error already holds the exception text for
				// the toast.
				return 1L;
			}
			finally
			{
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}

			return 0L;
		}

        protected void onProgressUpdate(Integer... progress)
        {
        	totalDone+= progress[0];
            progBar_.setProgress((int)(totalDone/1024));
        }


		protected void onPostExecute(Long result)
		{
			dialog.dismiss();

			// A cancelled join still returns 0, so it reaches the next branch, where cancel_ skips
			// the prompt.
			if (result != 0)
			{
				Toast.makeText(ctx_, "Error joining: " + error, Toast.LENGTH_LONG).show();
			}
			// Parts are deleted only if the user confirms in the follow-up prompt, and only after a
			// join without errors.
			else if (cancel_ == false)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx_);
				alert.setMessage("Now DELETE parts?");

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						for (int n = 0; n < fileArray_.size(); n++)
						{
							File delf = new File(fileArray_.get(n));
							delf.delete();
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				});
				alert.show();

			}
			return;
		}
	} // End JoinThread

} // end FileJoiner class
