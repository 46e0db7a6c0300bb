/*
 * Shows recorded videos in a grid and lets the user check several and delete them from storage
 * after a confirmation dialog. Subclasses supply the candidate videos, the type id this list
 * accepts, and the cell holder and layout. initViews builds two parallel lists, videos and
 * checkedStates, which every later step edits together by index, while the static deleteCount
 * tracks how many entries are checked. Edit mode is flipped according to the visibility of the
 * cells' check boxes, and it drives the edit bar, the bottom margin of the grid and the nav label.
 * On each later resume, a delayed pass drops videos whose files are gone or whose stored type no
 * longer matches, and thumbnails go through a static LRU cache shared with VideoItemHolder.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.VideoActions;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class RecordVideoListFragment extends AbsFullScreenFragment {
    /**
     * Videos shown in the grid; index i matches index i of checkedStates, so both lists must
     * always be added to and removed from together.
     */
    List<VideoModel> videos = new ArrayList<>();
    ListItemAdapter<VideoModel> listAdapter;

    // Skips the delayed refresh on the first onResume after initViews().
    private boolean skipNextRefresh;

    /**
     * Number of this list's candidate videos whose files exist on disk, recounted by
     * syncExistingVideos.
     */
    static int existingCount;

    private GridView gridView;
    private TextView deleteButton;
    private CheckBox selectAllBox;

    /**
     * Number of checked entries; the cell listeners move it by one, select-all overwrites it, and
     * deletion or initState resets it to 0.
     */
    private static int deleteCount;
    private List<Boolean> checkedStates = new ArrayList<>();
    boolean editMode;

    /**
     * Shared with VideoItemHolder and keyed by thumbnail file path; initState replaces it and
     * onDestroy nulls it.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options decodeOptions;

    /**
     * Type id this list holds; removeMissingVideos drops a listed video whose stored model reports
     * a different type.
     */
    public abstract int getContainerId();

    public abstract Class<? extends ItemHolder<VideoModel>> getItemViewClass();

    public abstract int getItemLayoutId();

    /**
     * Candidate videos; only those whose files exist get listed.
     */
    public abstract VideoModel[] getAllVideos();

    RecordController getContainer() {
        return RecordController.getInstance();
    }

    // Select multiple to delete the video
    private void showDeleteDialog(final ListItemAdapter<VideoModel> adapter) {
        new ConfirmDialog(getActivity(),
                new BaseDialog.Params().setTitleRes(ResUtils.getStringId("m4399_record_video_is_delete_title"))
                        .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(ResUtils.getStringId("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Delete the checked videos and their check states
                                        Iterator<Boolean> CheckedListIter = checkedStates.iterator();
                                        Iterator<VideoModel> videosIter = videos.iterator();
                                        // Walks both lists in step, so the state at index i
                                        // decides the video at index i, and removing through both
                                        // iterators keeps them aligned.
                                        while (CheckedListIter.hasNext() && videosIter.hasNext()) {
                                            // Is selected?
                                            boolean selected = CheckedListIter.next();
                                            VideoModel video = videosIter.next();
                                            if (selected) {
                                                CheckedListIter.remove();
                                                getContainer().storage.deleteModel(video, true);
                                                videosIter.remove();
                                            }
                                        }
                                        // not in edit mode after deletion
                                        deleteCount = 0;
                                        // The indicators are still visible here, so the toggle
                                        // leaves edit mode; with false it does not return early
                                        // even when the list is now empty.
                                        toggleEditMode(false);
                                        updateEditNavItem(videos.size(),
                                                ResUtils.getIdId("m4399_record_id_nav_tv_edit"));
                                        // May prepend one on-disk video that is not listed yet,
                                        // with an unchecked state.
                                        syncExistingVideos();

                                        // Did delete all videos?
                                        setInvisible(
                                                ResUtils.getIdId("m4399_record_video_empty_content"),
                                                videos.size() == 0);

                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }),
                ResUtils.getStringId("m4399_record_video_is_delete_content"))
                .show();
    }

    private void updateDeleteButton() {
        if (deleteCount > 0) {
            deleteButton.setText(ResUtils.getStringFormat(
                    ResUtils.getStringId("m4399_record_video_delete_count"), deleteCount));
            deleteButton.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResUtils.getStringId("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }
        // Keeps select-all in line with the count: with 3 videos, checking the third cell gives
        // deleteCount 3 and checks the box, and unchecking any cell gives 2 and clears it.
        // setChecked does not fire the box's click listener, so select-all does not run again.
        if (deleteCount > 0 && deleteCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (deleteCount <= 0 || deleteCount != videos.size() && selectAllBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    // Thumbnail cache sized to a quarter of the max heap, in KB
    static void initThumbnailCache() {
        // Heap limit in KB; e.g. a 256 MB heap gives 262144 KB, so the cache holds 65536 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 4;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in KB to match the limit; e.g. a 480x270 ARGB_8888 bitmap has 1920 row
                // bytes, and 1920*270/1024 is 506.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    private void initState() {
        videos = new ArrayList<>();
        checkedStates = new ArrayList<>();
        deleteCount = 0;

        for (VideoModel video : getAllVideos()) {
            if (getContainer().storage.hasFile(video)) {
                videos.add(video);
                checkedStates.add(false);
            }
        }

        // A fresh cache replaces any earlier one, so thumbnails cached by a previous instance are
        // dropped.
        initThumbnailCache();

        decodeOptions = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, a sixteenth of the pixels; e.g. 1920x1080
        // becomes 480x270.
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    private void removeMissingVideos() {
        Iterator<Boolean> itemIter = checkedStates.iterator();
        Iterator<VideoModel> videoIter = videos.iterator();
        int removedItem = -1;
        // Get missing videos
        while (itemIter.hasNext() && videoIter.hasNext()) {
            boolean checked = itemIter.next();
            VideoModel video = videoIter.next();
            // A vanished file removes the entry from both lists and from storage, and lowers
            // deleteCount first if that entry was checked.
            if (!getContainer().storage.hasFile(video)) {
                if (checked) {
                    --deleteCount;
                }
                itemIter.remove();

                getContainer().storage.deleteModel(video, true);
                videoIter.remove();
            } else {
                // The video's type no longer matches this list.
                if (getContainer().storage
                        .findByPath(video.getMp4()).getType() != getContainerId())
                    removedItem = videos.indexOf(video);
            }
        }

        if (removedItem != -1) {
            // remove(int) returns the removed state, so a checked entry also lowers deleteCount.
            if (checkedStates.remove(removedItem))
                --deleteCount;
            videos.remove(removedItem);
        }

        // Did delete all videos?
        if (videos.size() == 0)
            setInvisible(ResUtils.getIdId("m4399_record_video_rl_edit"), false);
        else
            updateDeleteButton();
        setInvisible(ResUtils.getIdId("m4399_record_video_empty_content"), videos.size() == 0);
        updateEditNavItem(videos.size(), ResUtils.getIdId("m4399_record_id_nav_tv_edit"));
        syncExistingVideos();
        listAdapter.notifyDataSetChanged();
    }

    private void updateGridMargin() {
        // Update margin
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView
                .getLayoutParams();
        // Is edit mode?
        int bottom = ResUtils.dpToPx(editMode ? 48F : 0F);
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottom);
        gridView.setLayoutParams(params);
    }

    /**
     * Toggle edit mode to select multiple objects.
     *
     * @param resetChecks If true, reset all checked button to {@code false}, while
     *                    if false, do nothing with the checks.
     */
    void toggleEditMode(boolean resetChecks) {
        // Entering edit mode on an empty list is refused, but a call with false, as after
        // deletion, still runs so the bar and labels are reset.
        if (videos.size() <= 0 && resetChecks)
            return;

        // Toggle edit mode
        editMode = gridView.findViewById(ResUtils.getIdId("m4399_record_video_indicator")) != null
                && gridView.findViewById(ResUtils.getIdId("m4399_record_video_indicator"))
                        .getVisibility() == View.GONE;
        // Change the label of edit button according to the mode
        setText(ResUtils.getIdId("m4399_record_id_nav_tv_edit"),
                ResUtils.getString2(ResUtils
                        .getStringId(editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));
        // Toggle views in edit mode
        for (int i = 0; i < gridView.getChildCount(); i++) {

            // Only cells attached to the grid change here; other cells take editMode when getView
            // binds them.
            CheckBox indicator = gridView.getChildAt(i)
                    .findViewById(ResUtils.getIdId("m4399_record_video_indicator"));
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Unchecking fires each box's listener, which clears its state and lowers deleteCount.
            if (editMode && resetChecks)
                indicator.setChecked(false);
        }
        setInvisible(ResUtils.getIdId("m4399_record_video_rl_edit"), editMode);
        // An empty list never shows the edit bar, even when editMode ended up true.
        if (videos.size() == 0)
            setInvisible(ResUtils.getIdId("m4399_record_video_rl_edit"), false);
        updateGridMargin();
        updateDeleteButton();
    }

    /**
     * Greys out and disables the nav item when size is 0. Only for the edit nav item, it also sets
     * the label: edit when the list is empty or not editing, cancel otherwise.
     */
    void updateEditNavItem(int size, int textId) {
        TextView nav = findView(textId);
        final boolean empty = size == 0;
        nav.setClickable(!empty);
        nav.setTextColor(
                ResUtils.getColor2(ResUtils.getColorId(empty ? "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333")));
        nav.setBackground(empty ? null
                : ResUtils.getDrawable2(
                        ResUtils.getDrawableId("m4399_ope_support_ripple_border_radius_grey")));
        if (textId == ResUtils.getIdId("m4399_record_id_nav_tv_edit"))
            nav.setText(
                    ResUtils.getString2(ResUtils.getStringId(empty || !editMode ? "m4399_record_video_edit"
                            : "m4399_action_cancel")));
    }

    void syncExistingVideos() {
        // Update existing videos count
        existingCount = 0;
        for (VideoModel video : getAllVideos())
            if (getContainer().storage.hasFile(video))
                ++existingCount;
        // Put the first video back when more exist than are listed
        if (existingCount > videos.size()) {
            for (VideoModel video : getAllVideos()) {
                if (getContainer().storage.hasFile(video) && !isListed(video)) {
                    videos.add(0, video);
                    checkedStates.add(0, false);
                    break;
                }
            }
        }
    }

    private boolean isListed(VideoModel video) {
        for (VideoModel listed : videos) {
            // Matches by mp4 path; TextUtils.equals treats two nulls as equal.
            if (TextUtils.equals(listed.getMp4(), video.getMp4()))
                return true;
        }
        return false;
    }

    /**
     * Release cached thumbnails.
     */
    @Override
    public void onDestroy() {
        // The cache is static, so clearing it here frees the bitmaps for every user;
        // VideoItemHolder builds a new one if a cell is bound again.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after initViews skips this, since initState just read storage; later
        // resumes, e.g. back from the editor, recheck storage 800ms later through the container.
        if (!skipNextRefresh) {
            getContainer().postDelayed(new Runnable() {
                public void run() {
                    removeMissingVideos();
                }
            }, 800);
        }
        skipNextRefresh = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Makes the insets listener set in initViews run again.
            rootView.requestApplyInsets();
        }

    }

    @Override
    protected void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        StatusBarInsetHelper.adjustByAdapter(getActivity());
        // Set before the first onResume so that resume does not rescan right away.
        skipNextRefresh = true;
        initState();
        gridView = findView(ResUtils.getIdId("m4399_record_video_grid_videos"));
        listAdapter = new ListItemAdapter<VideoModel>(gridView, videos, getItemViewClass(),
                getItemLayoutId()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckBox indicator = view
                        .findViewById(ResUtils.getIdId("m4399_record_video_indicator"));
                indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // We take reuse of view and listeners into account.
                indicator.setOnCheckedChangeListener(null);

                // A position right past the end of the states gets a new unchecked entry.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }

                indicator.setChecked(checkedStates.get(position));
                // Writes the state for this binding's position and moves deleteCount by one on
                // each toggle.
                indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkedStates.set(position, isChecked);
                        if (isChecked) {
                            ++deleteCount;
                        } else {
                            --deleteCount;
                        }

                        updateDeleteButton();
                    }
                });
                return view;
            }
        };

        gridView.setAdapter(listAdapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // 1 second, avoid consecutively clicking items fast.
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    CheckBox indicator = view
                            .findViewById(ResUtils.getIdId("m4399_record_video_indicator"));
                    // Flipping the box fires its checked listener, which updates the state and the
                    // count.
                    indicator.setChecked(!indicator.isChecked());
                } else {
                    // Enter edit fragment
                    if (AppChecker.isActivityAlive(getActivity())) {
                        // Avoid double click and avoid double fragment launched.
                        long now = SystemClock.elapsedRealtime();
                        long duration = 1000L;
                        // lastClickTime is updated even on ignored taps, so fast repeats keep
                        // blocking: taps at 0, 600 and 1200ms open the editor only once.
                        if (now - lastClickTime > duration) {
                            VideoActions.openVideoEdit(getActivity(), videos.get(position).getMp4(),
                                    getContainer().storage.createVideoPath());
                        }
                        lastClickTime = now;
                    }
                }
            }
        });

        deleteButton = findView(ResUtils.getIdId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is offered only when something is checked.
                if (deleteCount > 0) {
                    showDeleteDialog(listAdapter);
                }
            }
        });

        selectAllBox = findView(ResUtils.getIdId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox checkBox;
            boolean allCheckedCurrent;

            @Override
            public void onClick(View v) {
                // CompoundButton toggles itself before calling the click listener, so this is
                // already the new state.
                allCheckedCurrent = selectAllBox.isChecked();
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    checkBox = gridView.getChildAt(i).findViewById(ResUtils.getIdId("m4399_record_video_indicator"));
                    // Each change fires the cell listener and moves deleteCount; the lines below
                    // overwrite the count, so those steps are discarded.
                    checkBox.setChecked(allCheckedCurrent);
                }
                // init select num
                if (allCheckedCurrent)
                    deleteCount = checkedStates.size();
                else
                    deleteCount = 0;
                updateDeleteButton();
                // Also sets entries whose cells are off screen, which the loop over child views
                // cannot reach.
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, allCheckedCurrent);
                }
            }
        });

        setInvisible(ResUtils.getIdId("m4399_record_video_empty_content"), videos.size() == 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Pad the root view by the bottom system window inset.
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Bottom system-window inset, e.g. the navigation bar height, becomes bottom
                    // padding, and the insets are consumed so child views do not apply them again.
                    int sBBottom = insets.getSystemWindowInsetBottom();
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), sBBottom);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }
}
