/*
 * Fills a grid with thumbnails of the media files in fileNames, which are read from the
 * InstagramDownloader folder on external storage. Entries ending in .mp4 get a video badge, and
 * each item has a popup menu to share or delete it. loadThumbnail decodes each name once into
 * static collections shared by all instances, and getView reads from them. Deletion asks for
 * confirmation through ConfirmDialogs, then removes both the file and its list entry.
 */
package com.jalrilix.instavideodl.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.jalrilix.instavideodl.R;
import com.jalrilix.instavideodl.ConfirmDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MediaGridAdapter extends BaseAdapter {
    public ArrayList fileNames;
    private Context context;
    /**
     * Maps a file name to its thumbnail for the life of the process. Nothing here evicts an entry,
     * and a failed decode leaves null stored.
     */
    static LinkedHashMap<String,Bitmap> thumbnailCache = new LinkedHashMap<String,Bitmap>();
    /**
     * Names whose decode has already been tried; this keeps loadThumbnail from decoding again even
     * when the stored bitmap is null.
     */
    static ArrayList<String> loadedFileNames = new ArrayList<String>();
    int layoutResId;

    /**
     * The context must be an Activity, because getView and the delete confirmation cast it to one.
     */
    public MediaGridAdapter(Context context, int gridItem, ArrayList filenames) {
        this.context = context;
        layoutResId = gridItem;
        this.fileNames = filenames;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {

        // Items are addressed only by position in fileNames, so getItem and getItemId return fixed
        // values.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; a new one is inflated only when none is offered.
        if (convertView == null) {
            convertView = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.ivImage);

        // A missing thumbnail is decoded synchronously on the calling thread the first time its
        // name is shown.
        if(!thumbnailCache.containsKey(fileNames.get(position)))
            loadThumbnail(imageView, (String) fileNames.get(position));

        imageView.setImageBitmap(thumbnailCache.get(fileNames.get(position)));

        ImageView isVideoImageView = (ImageView) convertView.findViewById(R.id.ivIsVideo);
        // Both branches set the badge because recycled views keep their earlier visibility.
        // "clip.mp4" shows the badge and "pic.jpg" hides it.
        if(((String)fileNames.get(position)).contains(".mp4"))
        {
            isVideoImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            isVideoImageView.setVisibility(View.GONE);
        }

        final ImageView popupButton = (ImageView) convertView.findViewById(R.id.ivPopupMenu);
        // The listener is replaced on every bind, so a recycled view opens the menu for its
        // current position.
        popupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopupMenu(popupButton, position);
            }
        });
        return convertView;
    }

    public void showPopupMenu(View anchorView, final int position) {
        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids 1 and 2 are the share and delete entries added at the end of this method.
                switch (item.getItemId()) {
                    case 1:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // Names containing ".jpg" are shared as images, and every other name is
                        // shared as video.
                        if(((String)fileNames.get(position)).contains(".jpg")) {
                            shareIntent.setType("image/*");
                        }
                        else {
                            shareIntent.setType("video/*");
                        }
                        // The same storage root, folder and name path is built again for deletion
                        // and for thumbnails.
                        shareIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.fromFile(new File(
                                        Environment.getExternalStorageDirectory()
                                                + File.separator
                                                + "InstagramDownloader"
                                                + File.separator
                                                + fileNames.get(position))));
                        context.startActivity(shareIntent);
                        return true;
                    case 2:
                        String title = context.getString(R.string.delete_dialog_title);
                        String text = context.getString(R.string.delete_dialog_text);
                        String negative = context.getString(R.string.no);
                        String positive = context.getString(R.string.yes);

                        // The negative callback is null, so "no" only closes the dialog.
                        ConfirmDialogs.showConfirmDialog((Activity)context,title,text,negative,
                                positive, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            File file = new File(
                                                                    Environment.getExternalStorageDirectory()
                                                                            + File.separator
                                                                            + "InstagramDownloader"
                                                                            + File.separator
                                                                            + fileNames.get(position));
                                                            file.delete();

                                                            // The item is removed by the position captured when
                                                            // the menu was built. notifyDataSetChanged then
                                                            // rebinds the grid, so later items get their shifted
                                                            // positions and listeners.
                                                            fileNames.remove(position);
                                                            notifyDataSetChanged();
                                                        }
                                                    },
                                null);
                }
                // Any other item id is still reported as handled.
                return true;
            }
        });
        popup.getMenu().add(0, 1, 0, R.string.share_as_video);
        popup.getMenu().add(0, 2, 0, R.string.delete_video);

        popup.show();
    }

    public void loadThumbnail(ImageView theImageView, String fileName) {
        // A name is attempted only once per process. A second call for "a.jpg" returns at once,
        // even if the first decode failed.
        if(!loadedFileNames.contains(fileName)) {
            loadedFileNames.add(fileName);
            File filePath = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "InstagramDownloader" + File.separator
                    + fileName);
            Bitmap thumb = null;
            if (fileName.contains(".jpg")) {
                Bitmap bmThumbnail = BitmapFactory.decodeFile(filePath.getAbsolutePath());
                // The full image is decoded first, then scaled and centre-cropped to 100×100.
                thumb = ThumbnailUtils.extractThumbnail(bmThumbnail, 100, 100);
            } else {
                // Any name without ".jpg" is treated as a video and gets a micro-size frame from
                // the platform.
                thumb = ThumbnailUtils.createVideoThumbnail(filePath.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            }

            // A null result is stored as well, so containsKey stays true in getView and the cell
            // shows no image from then on.
            thumbnailCache.put(fileName, thumb);
        }
    }
}
