/*
 * Fills the shared video-list screen with the stored recordings of the cached type. It supplies
 * the layouts, the container type, the item holder class and the list source. initViews then adds
 * the back button and the edit button. The edit button's label is updated from the list size once
 * the base views exist.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * "My videos": the stored recordings of type cached, with a back button and the edit (select and
 * delete) toggle.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends RecordVideoListFragment {

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_record_video_list");
    }

    @Override
    public int getContainerId() {
        // The cached type picks this screen's container among the video-list screens.
        return VideoModel.TYPE_CACHED;
    }

    @Override
    public Class<? extends ItemHolder<VideoModel>> getItemViewClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayoutId() {
        return ResUtils.getLayoutId("m4399_record_video_item");
    }

    @Override
    public VideoModel[] getAllVideos() {
        // The array comes from the container's storage; this screen does no filtering of its own.
        return getContainer().storage.listTypeZeroModels();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setClickListener(ResUtils.getIdId("m4399_record_id_nav_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        setClickListener(ResUtils.getIdId("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap passes true; edit mode is entered, not flipped.
                toggleEditMode(true);
            }
        });
        // This runs after super.initViews, so it uses the list size as it stands at that point.
        updateEditNavItem(videos.size(), ResUtils.getIdId("m4399_record_id_nav_tv_edit"));
    }
}
