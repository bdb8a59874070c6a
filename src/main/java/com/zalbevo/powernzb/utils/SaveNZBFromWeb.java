/*
 * Downloads an NZB file from a web link into the app's NZB download directory, then asks the user
 * what to do with it. go(link) first runs GetDLFilenameThread, which opens the link, takes a file
 * name from the Content-Disposition header or the URL, and leaves the open response body in the
 * shared inputStream field. On success it starts DLFileThread, which calls saveUrl to write that
 * stream to disk, or to write a fresh connection's body when the field is null. DLFileThread then
 * calls openNZB on the UI thread; its dialog renames the file and hands it to OpenNZBInterface, or
 * deletes it on cancel. Both requests send the WebView cookies for the link's host.
 */
package com.zalbevo.powernzb.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveNZBFromWeb
{
    final String LOG="SaveNZBFromWeb";
    /**
     * Response body left open by GetDLFilenameThread so that saveUrl can reuse it instead of
     * making a second request; each go() call resets it to null first.
     */
    BufferedInputStream inputStream=null;
    Context ctx_;
    OpenNZBInterface openNZB_;
    
    public SaveNZBFromWeb(Context ctx,OpenNZBInterface openNZB)
    {
        ctx_=ctx;
        openNZB_=openNZB;
    }
    
    public void go(String link)
    {
        inputStream=null;
        new GetDLFilenameThread().execute(link);
    }

    /**
     * Skips the name lookup, so inputStream stays null and saveUrl opens its own connection;
     * DLFileThread still appends ".nzb" when needed.
     */
    public void go(String link,String filename)
    {
        inputStream=null;
        new DLFileThread().execute(link,filename);
    }
    
    /**
     * Copies the body to filename in 1024-byte chunks until read() returns -1. When no stream is
     * waiting, it makes a new request with a fixed browser User-Agent, the WebView cookies, and
     * GD.TIMEOUT for both connect and read. Exceptions are not caught here; DLFileThread reports
     * them. The finally block closes both streams, including a reused inputStream.
     */
    public void saveUrl(final String filename,final String urlString)
            throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            if(inputStream==null)
            {
                URL url = new URL(urlString);

                URLConnection con = url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url.getHost());
                con.setRequestProperty("Cookie", cookie);
                con.setConnectTimeout(GD.TIMEOUT);
                con.setReadTimeout(GD.TIMEOUT);

                InputStream ins = con.getInputStream();
                in = new BufferedInputStream(ins);

            }
            else
            {
                in=inputStream;
            }
            // Opening fout creates or truncates the file, so a copy that fails midway leaves a
            // partial file; DLFileThread then shows an error and does not open it.
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } 
        finally {
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }  
    
    /**
     * Shows a toast if the file is missing; otherwise shows the save dialog. The dialog cannot be
     * cancelled, so it closes only through its buttons. Each action button first applies the typed
     * name via renameFile, and on failure the dialog stays open with an error toast.
     */
    public void openNZB(final String filename)
    {
        final File file = new File(filename);
        if(file.exists()==false)
        {
            Toast.makeText(ctx_, "Can not save NZB file", Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dialog = new Dialog(ctx_,R.style.Holo_Theme_Dialog);
        dialog.setTitle("Save NZB file");
        dialog.setContentView(R.layout.save_or_open_nzb_dialog_view);
        dialog.setCancelable(false);
        final EditText filenameEditText=(EditText)dialog.findViewById(R.id.save_open_filename_edittext);
        filenameEditText.setText(file.getName());
        
        Button saveButton=(Button)dialog.findViewById(R.id.save_open_save_button);
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                String fn=renameFile(filename, filenameEditText);
                if(fn!=null)
                {
                    dialog.dismiss();
                }    
                else
                {
                    Toast.makeText(ctx_, "Error: Can not rename file", Toast.LENGTH_LONG).show();
                }    
            }
        });

        Button saveOpenButton=(Button)dialog.findViewById(R.id.save_open_save_open_button);
        saveOpenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                String fn=renameFile(filename, filenameEditText);
                if(fn!=null)
                {
                    // Save-and-open passes false as the second argument, while the download-now
                    // handler below passes true.
                    openNZB_.openNZB(fn, false,"");
                    dialog.dismiss();
                }    
                else
                {
                    Toast.makeText(ctx_, "Error: Can not rename file", Toast.LENGTH_LONG).show();
                }    
            }
        });

        Button downloadNowButton = (Button)dialog.findViewById(R.id.save_open_download_now_button);
        downloadNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                String fn=renameFile(filename, filenameEditText);
                if(fn!=null)
                {
                    openNZB_.openNZB(fn, true,"");
                    dialog.dismiss();
                }    
                else
                {
                    Toast.makeText(ctx_, "Error: Can not rename file", Toast.LENGTH_LONG).show();
                }    
            }
        });

        // The SAB button is shown and wired only when GD.sabEnable is set; otherwise it keeps the
        // layout's own visibility.
        if(GD.sabEnable) {
            Button sabOpenButton = (Button) dialog.findViewById(R.id.save_open_save_sab_button);
            sabOpenButton.setVisibility(View.VISIBLE);
            sabOpenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String fn = renameFile(filename, filenameEditText);
                    if (fn != null) {
                        openNZB_.sabNZB(fn, false,"");
                        dialog.dismiss();
                    } else {
                        Toast.makeText(ctx_, "Error: Can not rename file", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        Button cancelButton=(Button)dialog.findViewById(R.id.save_open_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                // Cancel deletes the downloaded file, so it is kept only if another button is
                // used.
                file.delete();
                dialog.dismiss();
            }
        });
        
        dialog.show();
        
    }
    
    /**
     * Returns the path to use after renaming to the typed name in the same directory, or null if
     * renameTo fails. If the typed name gives the same path, nothing is renamed. Example:
     * "/dl/a.nzb" with "b.nzb" typed becomes "/dl/b.nzb".
     */
    private String renameFile(String filename, final EditText editText)
    {
        File file = new File(filename);
        File fileRename=new File(file.getParent()+"/"+editText.getText().toString());
        
        if(GD.DEBUG) Log.d(LOG,"old = "+file.toString());
        if(GD.DEBUG) Log.d(LOG,"new = "+fileRename.toString());
        
        if(file.toString().contentEquals(fileRename.toString())==false)
        {
            if(file.renameTo(fileRename))
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                filename=fileRename.toString();
            }
            else
            {
                filename = null;
            }    
        }
        return filename;
    }
    
    /**
     * Always returns 0; failure is signalled through the error flag that onPostExecute reads.
     */
    private class GetDLFilenameThread extends AsyncTask<String, Integer, Long>
    {
        String filename=null;
        String link=null;
        private ProgressDialog progressBar;

        boolean error=false;
        
        @Override
        protected void onPreExecute() 
        {
            progressBar = ProgressDialog.show(ctx_, "Please wait...", "Finding file name");
        }

        @Override
        protected Long doInBackground(String... link) 
        {
            this.link=link[0];
            if(GD.DEBUG) Log.d(LOG,"doInBackground");


            try
            {

                URL url = new URL(link[0]);

                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(GD.TIMEOUT);
                conn.setReadTimeout(GD.TIMEOUT);

                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url.getHost());
                conn.setRequestProperty("Cookie", cookie);

                InputStream ins = conn.getInputStream();
                // Not read here; the open body stays in the shared field for saveUrl.
                inputStream=new BufferedInputStream(ins);
                String name,value;
                // The loop stops only when both key and value are null, which is past the last
                // field. A field with a null key but a value, such as a status line at index 0,
                // does not stop it.
                int i=0;
                do
                {
                    name = conn.getHeaderFieldKey(i);
                    value = conn.getHeaderField(i);
                    if(GD.DEBUG) Log.d(LOG,"name = "+name+" val = "+value);
                    if (name != null && value != null && name.toLowerCase().contains("content-disposition")) 
                    {
                        // Accepts a quoted or an unquoted name. For example, attachment;
                        // filename="My File.nzb" gives group 1 = My File.nzb, and
                        // filename=abc.nzb; size=1 gives group 2 = abc.nzb. A later matching field
                        // overwrites an earlier one.
                        Pattern pattern = Pattern.compile("filename=(?:\"([^\"]+)\"|([^;]+);?)");
                        Matcher m = pattern.matcher(value);
                        if(m.find())
                        {
                            // group 1 is the quoted form, group 2 the unquoted one
                            filename=m.group(1)!=null ? m.group(1) : m.group(2);
                        }
                    }
                    i++;
                }while(name!=null || value!=null);
            }
            catch(Exception e)
            {
                if(GD.DEBUG) Log.d(LOG, "TIMEOUT");
                // Any failure lands here, including a timeout, a bad URL or an I/O error. A name
                // is still worked out below, but onPostExecute shows an error instead of
                // downloading.
                error=true;
            }
            if(filename==null)//not found in header
            {
                try
                {
                    URL url = new URL(link[0]);
                    // getFile() gives the path plus any query, e.g. "/get/123.nzb?x=1".
                    filename = url.getFile();
                }catch(MalformedURLException e)
                {
                    filename="na";
                }
            }
            
            try {
                // Encoding turns '/' and '?' into escapes, so "/get/123.nzb?x=1" becomes
                // "%2Fget%2F123.nzb%3Fx%3D1". Spaces encode to '+', and the next line turns them
                // back: "My File.nzb" becomes "My+File.nzb", then "My File.nzb" again. A literal
                // '+' was already encoded as %2B, so it is unaffected.
                filename=URLEncoder.encode(filename,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                filename="na";
                e.printStackTrace();
            }
            filename=filename.replace('+', ' ');
            
            
            return 0L;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        }
        
        @Override
        protected void onPostExecute(Long result) 
        {
            if(GD.DEBUG) Log.d(LOG,"filename = "+filename);

            progressBar.dismiss();
            if(error==false)
            {
                // Started on the UI thread with the same link; inputStream still holds the open
                // body for this download.
                new DLFileThread().execute(link,filename);
            }    
            else
            {
                Toast.makeText(ctx_, "Error connecting to file, try again", Toast.LENGTH_LONG).show();    
            }    
        }
    }
    
    private class DLFileThread extends AsyncTask<String, Integer, Long>
    {
        private ProgressDialog progressBar;
        String filename=null;
        String errorstring;
        boolean error=false;
        
        @Override
        protected void onPreExecute() 
        {
            progressBar = ProgressDialog.show(ctx_, "Please wait...", "Downloading");
        }
        
        @Override
        protected Long doInBackground(String... fn) 
        {
            String link=fn[0];
            filename=fn[1];
            if(GD.DEBUG) Log.d(LOG,"DL doInBackground link = "+link+" filename = "+filename);
            // The check is case-sensitive: "x.zip" and "x.nzb" are kept as they are, while "x"
            // becomes "x.nzb" and "x.NZB" becomes "x.NZB.nzb".
            if(filename.endsWith(".nzb") || filename.endsWith(".zip"))
            {

            }
            else
            {
                filename=filename+".nzb";
            }
            if(GD.DEBUG) Log.d(LOG,"new name = "+filename);

            try {
                // onPostExecute rebuilds the same path string to open the file, so the two
                // expressions must match.
                saveUrl(AppSettings.getNZBDownloadDirFile(ctx_)+"/"+filename,link);
            } catch (MalformedURLException e) {
                error=true;
                errorstring=e.toString();
                e.printStackTrace();
            } catch (IOException e) {
                error=true;
                errorstring=e.toString();
                e.printStackTrace();
            }
                
            return 0L;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        }
        
        @Override
        protected void onPostExecute(Long result) 
        {
            progressBar.dismiss();
            //Open the NZB file
            if(error==false)
            {
                openNZB(AppSettings.getNZBDownloadDirFile(ctx_)+"/"+filename);
            }    
            else
            {
                Toast.makeText(ctx_, "Error downloading file: "+errorstring, Toast.LENGTH_LONG).show();    
            }    
        }
    }    
    
}
