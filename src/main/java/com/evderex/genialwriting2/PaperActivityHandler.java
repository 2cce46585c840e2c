/*
 * Runs UI work for PaperActivity on the handler's thread, dispatching on msg.what. The activity is
 * held through a WeakReference, and every message is dropped once the activity is gone. Loaded
 * images are filtered by size before they are inserted. Image sends are retried until the view is
 * laid out and no progress dialog is showing. A progress message chains a delayed context-menu
 * message.
 */
package com.evderex.genialwriting2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class PaperActivityHandler extends Handler {
    
    private WeakReference activityRef = null;
    
    PaperActivityHandler(PaperActivity activity) {
        activityRef = new WeakReference(activity);
    }
    
    @Override
    public void handleMessage(Message msg) {
        PaperActivity activity = (PaperActivity)activityRef.get();
        if (activity != null) {
            switch (msg.what) {
            case PaperActivity.MSG_HIDE_CONTROLS: {
                activity.commitImage();
                break;
            }
            case 300: {
                activity.showConfirmDialog();
                break;
            }
            case 301: {
                activity.paperView.refreshView();
                activity.applyBackground();
                activity.dismissProgress();
                break;
            }
            case PaperActivity.MSG_MOVE_FAILED: {
                activity.showToast(2131099674);
                break;
            }
            case PaperActivity.MSG_COPY_FAILED: {
                activity.showToast(2131099675);
                break;
            }
            case PaperActivity.MSG_IMAGE_LOADED: {
                // A null obj means no bitmap arrived, and only a toast is shown; every branch then
                // dismisses the progress indicator.
                if (msg.obj != null) {
                    Bitmap bitmap = (Bitmap)msg.obj;
                    int orientation = msg.arg1;
                    int height = bitmap.getHeight();
                    // Bitmaps up to 72 px tall are inserted as they are, and the orientation in arg1
                    // is ignored.
                    if (height <= 72) {
                        activity.paperView.insertBitmap(bitmap);
                    } else {
                        // The aspect ratio is height over width. A 100x200 bitmap gives 2.0 and is
                        // rejected with a toast, while 100x150 gives 1.5 and is inserted as a
                        // photo with the orientation from arg1. A zero width gives positive
                        // infinity, which is also rejected.
                        float aspectRatio = (float)height / bitmap.getWidth();
                        int errMsg = 0;
                        if (aspectRatio > 1.9)
                            errMsg = 2131099706;
                        if (errMsg == 0) {
                            activity.paperView.insertPhoto(bitmap, orientation);
                        } else {
                            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(activity, 2131099705, Toast.LENGTH_SHORT).show();
                }
                activity.dismissProgress();
                break;
            }
            case PaperActivity.MSG_SEND_IMAGE: {
                Uri uri = (Uri)msg.obj;
                int width = activity.paperView.getWidth();
                // There is no retry limit: the message is reposted every 300 ms until both
                // conditions hold.
                if (activity.progressDialog == null && width != 0) {
                    activity.runBackgroundTask(PaperActivity.TASK_IMPORT_URI, uri);
                } else {
                    // not laid out yet or busy: try again later
                    activity.sendImageDelayed(uri, 300);
                }
                break;
            }
            case 410: {
                activity.paperView.setSoftKeyboard(activity, true);
                break;
            }
            case PaperActivity.MSG_SHOW_PROGRESS: {
                ProgressBar pb = activity.progressBar;
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                    activity.paperView.bringChildToFront(pb);
                }
                // Queued even when the progress bar is null; the follow-up case then does nothing.
                sendEmptyMessageDelayed(PaperActivity.MSG_SHOW_CONTEXT_MENU, 700);
                break;
            }
            case PaperActivity.MSG_SHOW_CONTEXT_MENU: {
                ProgressBar pb = activity.progressBar;
                if (pb != null) {
                    pb.setVisibility(View.INVISIBLE);
                    // The menu opens at the progress bar's left and top, read after hiding it;
                    // INVISIBLE keeps its layout position, so those values stay valid.
                    activity.paperView.showContextMenu(pb.getLeft(), pb.getTop());
                }
                break;
            }
            }
        }
    }
}
