/*
 * Untitled dialog that shows download progress as a bar, a percentage, and a downloaded/total size
 * in kilobytes. onCreate binds the views. setTotalSize then resets them and stores the total, and
 * updateProgress derives the size line from that total.
 */
package com.jalrilix.instavideodl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadProgressDialog extends Dialog {
    ProgressBar progressBar;
    TextView percentageText;
    TextView sizeText;
    int totalSize;
    Activity ownerActivity;

    public DownloadProgressDialog(Activity context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ownerActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.insta_dialog_download);
        progressBar = (ProgressBar) findViewById(R.id.downloading_dialog_pb);
        percentageText = (TextView) findViewById(R.id.downloading_dialog_progress_percentage);
        sizeText = (TextView) findViewById(R.id.downloading_dialog_progress_size);
    }

    public void updateProgress(int progress)
    {
        try{
            progressBar.setProgress(progress);
            percentageText.setText(progress + "%");

            // progress/100.0 scales the total, so a total of 2000 KB at 37% gives 2000 × 0.37 =
            // 740 and shows "740/2000".
            int downloadedSize = (int) (totalSize * (float) (progress / 100.0));
            sizeText.setText(downloadedSize + "/" + totalSize);
        }catch(Exception e)
        {
            // Any failure is printed and ignored, including a null view when this runs before
            // onCreate.
            e.printStackTrace();
        }
    }

    public void setTotalSize(int sizeInBytes)
    {
        // Stored in kilobytes by integer division, so any size under 1024 bytes becomes 0. Unlike
        // updateProgress, nothing here catches a failure, so this must not run before onCreate has
        // bound the views.
        totalSize = sizeInBytes / 1024;
        progressBar.setProgress(0);
        percentageText.setText("0%");
        sizeText.setText(R.string.loading);
    }
}
