/*
 * Binds one grid cell of the video list. It looks up the thumbnail by file path in the fragment's
 * static LRU cache, decodes it with the shared downsampling options on a miss and caches the
 * result, then shows the duration formatted by the recorder storage. If onDestroy has cleared the
 * cache, it builds a new one.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VideoItemHolder extends ItemHolder<VideoModel> {
    private ImageView thumbnail;
    private TextView duration;

    @Override
    protected void initViews(View parent) {
        thumbnail = parent.findViewById(ResUtils.getIdId("m4399_record_video_thumbnail"));
        duration = parent.findViewById(ResUtils.getIdId("m4399_record_video_item_duration"));
    }

    @Override
    protected void bindItem(final int position, final VideoModel video) {
        // The fragment's onDestroy nulls the static cache, so a cell bound after that needs a new
        // one.
        if (RecordVideoListFragment.thumbnailCache == null)
            RecordVideoListFragment.initThumbnailCache();

        // Use the cached thumbnail, else decode it from file
        Bitmap bm = null;
        // A hit is stored again below, which also marks it recently used.
        if (RecordVideoListFragment.thumbnailCache.get(video.getThumbnail()) == null) {
            bm = BitmapFactory.decodeFile(video.getThumbnail(),
                    RecordVideoListFragment.decodeOptions);
        } else {
            bm = RecordVideoListFragment.thumbnailCache.get(video.getThumbnail());
        }

        // decodeFile returns null on failure. Then nothing is cached and the image view is
        // cleared.
        if (bm != null) {
            RecordVideoListFragment.thumbnailCache.put(video.getThumbnail(), bm);
            thumbnail.setImageBitmap(bm);
        } else {
            thumbnail.setImageDrawable(null);
        }

        duration.setText(RecordController.getInstance().storage
                .formatDuration(video.getDuration()));
    }
}
