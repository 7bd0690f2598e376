/*
 * Shows video albums in a horizontally scrolling two-row grid, loaded page by page, with up to two
 * recently opened albums from the local database marked as history at the head. onCreate shows a
 * progress view and calls loadPage. The first page that binds creates the adapter, puts history in
 * front and installs the spacing decoration. Later pages are appended each time the adapter's
 * load-more footer comes into view. Tapping an album opens VideoPlayActivity, stamps the album
 * with the current time and stores it, so onResume can rebuild the list with fresh history entries
 * and scroll back to the tapped position.
 */
package com.melnodex.video.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melnodex.video.DuoVideoLib;
import com.melnodex.video.base.http.HttpError;
import com.melnodex.video.bean.BaseListModel;
import com.melnodex.video.bean.VideoAlbum;
import com.melnodex.video.db.greendao.VideoAlbumDao;
import com.melnodex.video.net.http.HttpCallback;
import com.melnodex.video.net.http.HttpClient;
import com.melnodex.video.net.http.HttpRequest;
import com.melnodex.video.net.http.RequestFactory;
import com.melnodex.video.util.JsonUtil;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import java.util.List;

import org.json.JSONObject;

import shoujiduoduo.duovideolib.R;

public class VideoListActivity extends FragmentActivity implements RecyclerArrayAdapter.OnMoreListener, RecyclerArrayAdapter.OnErrorListener {

    private EasyRecyclerView recyclerView;
    private AlbumAdapter adapter;
    /**
     * Index of the next page to request. It starts at 0 and grows by one for each response that
     * binds, so a value of 0 also tells onError that nothing has been shown yet.
     */
    private int page = 0;
    private int pageSize = 30;
    private View errorView;
    private View progressView;
    /**
     * Adapter position of the last tapped album, or -1 until one is tapped.
     */
    private int lastClickPosition = -1;

    /**
     * Returns the two albums with the newest timestamps, newest first, or null when no DAO is
     * available. detachAll clears the DAO's identity scope, so the query builds entities anew
     * instead of handing back instances that an earlier load still holds.
     */
    private List<VideoAlbum> queryHistory() {
        if (DuoVideoLib.mDaoSession != null && DuoVideoLib.mDaoSession.getVideoAlbumDao() != null) {
            DuoVideoLib.mDaoSession.getVideoAlbumDao().detachAll();
            return DuoVideoLib.mDaoSession.getVideoAlbumDao()
                    .queryBuilder().orderDesc(VideoAlbumDao.Properties.Timestamp)
                    .limit(2)
                    .list();
        }

        return null;
    }

    /**
     * The error view is looked up on first use only. A tap on it runs refresh, which hides the
     * view again and reloads the current page.
     */
    public void showError() {
        if (errorView == null) {
            errorView = findViewById(R.id.view_error);
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });

        }
        errorView.setVisibility(View.VISIBLE);

    }

    public void hideError() {
        if (errorView != null)
            errorView.setVisibility(View.GONE);
    }

    public void showProgress() {
        if (progressView == null) {
            // On the first call the progress layout is inflated and added to the window's decor
            // view, so it overlays the content. Later calls only make it visible again.
            progressView = LayoutInflater.from(this).inflate(R.layout.view_progress, null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            progressView.setLayoutParams(lp);
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            rootView.addView(progressView);
        }else{
            progressView.setVisibility(View.VISIBLE);
        }

    }

    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * A cached and a network response may both arrive for one request; only the first is bound and
     * advances page.
     */
    public void loadPage() {
        // The category argument is fixed at 26. page is read here, when the request is built, and
        // changes only after a response binds.
        final HttpRequest request = RequestFactory.getAlbumListRequest(26, page, pageSize);
        // A one-element array lets the anonymous callbacks share a flag that they can both set and
        // read.
        final boolean[] cacheBound = {false};
        HttpClient.getInstance().request(request, new HttpCallback.CacheListener<JSONObject>() {
            @Override
            public void onCache(JSONObject json) {
                cacheBound[0] = true;
                BaseListModel<VideoAlbum> result = JsonUtil.parseListModel(json.toString(), VideoAlbum.class);
                bindAlbums(result.list, result.hasmore);
                page ++;
            }
        }, true, new HttpCallback.ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                if (cacheBound[0]) {
                    return;
                }
                BaseListModel<VideoAlbum> result = JsonUtil.parseListModel(json.toString(), VideoAlbum.class);
                bindAlbums(result.list, result.hasmore);
                page ++;
            }

            @Override
            public void onComplete() {

            }
        }, new HttpCallback.ErrorListener() {
            @Override
            public void onError(HttpError error) {
                // A failure before any page has bound shows the full error view. A later failure
                // pauses load-more, which switches the footer to the error layout set in
                // setupAdapter, and onErrorClick resumes it.
                if(page == 0){
                    hideProgress();
                    showError();
                }else{
                    adapter.pauseMore();
                }
            }
        });
    }

    /**
     * Used as the retry action of the error view.
     */
    protected void refresh() {
        hideError();
        showProgress();
        loadPage();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android P and later the window may draw into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        // Content is laid out under the status bar, and the status-bar icons are drawn dark.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_video_list);
        recyclerView = findViewById(R.id.rv_video_list);
        // Stays up until bindAlbums binds the first page, or until onError swaps it for the error
        // view.
        showProgress();
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter stays null until the first page binds, so before that there is nothing to
        // rebuild.
        if(adapter != null){
            // Replace the history entries at the head of the list with fresh ones
            List<VideoAlbum> list = adapter.getAllData();
            // At most two leading history entries are dropped, matching the limit of two in
            // queryHistory, before the current history is put in front.
            if(list.size() > 0 && adapter.getItem(0).isHistory){
                list.remove(0);
            }
            if(list.size() > 0 && list.get(0).isHistory){
                list.remove(0);
            }
            List<VideoAlbum> history = queryHistory();
            if(history != null && history.size() > 0){
                for (int i = 0; i < history.size(); i++) {
                    history.get(i).isHistory = true;
                }
                list.addAll(0, history);
            }
            // A new adapter and layout manager are built over the rebuilt list instead of updating
            // the old adapter. The decoration stays on the RecyclerView and is not added again.
            setupAdapter(list);
            recyclerView.setAdapter(adapter);
            // Scrolls back to the last tapped position only if that position still exists, e.g.
            // position 40 is restored only while getCount() is above 40.
            if(lastClickPosition != -1 && adapter.getCount() > lastClickPosition){
                recyclerView.scrollToPosition(lastClickPosition);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Glide.with(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Glide.with(this).onStop();
    }

    @Override
    public void onMoreClick() {

    }

    @Override
    public void onMoreShow() {
        loadPage();
    }

    @Override
    public void onErrorClick() {
        adapter.resumeMore();
    }

    @Override
    public void onErrorShow() {

    }

    /**
     * On the first call the adapter is built with history prepended, and the spacing decoration is
     * added once. Later calls append to the adapter. When hasMore is false, stopMore switches the
     * footer to the no-more layout.
     */
    private void bindAlbums(List<VideoAlbum> albums, boolean hasMore) {
        if (adapter == null) {
            hideProgress();
            List<VideoAlbum> history = queryHistory();
            if(history != null && history.size() > 0){
                for (int i = 0; i < history.size(); i++) {
                    history.get(i).isHistory = true;
                }
                albums.addAll(0, history);
            }
            setupAdapter(albums);
            recyclerView.addItemDecoration(new GridSpacingDecoration());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.addAll(albums);

        }

        if(!hasMore){
            adapter.stopMore();
        }
    }

    private void setupAdapter(List<VideoAlbum> albums) {
        this.adapter = new AlbumAdapter(this, albums);
        this.adapter.setMore(R.layout.view_more, this);
        this.adapter.setError(R.layout.view_more_error, this);
        this.adapter.setNoMore(R.layout.view_nomore);

        // Two rows laid out horizontally. The span lookup from the adapter lets its footer views
        // cover both rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSpanSizeLookup(adapter.obtainGridSpanSizeLookUp(2));
        recyclerView.setLayoutManager(layoutManager);

        this.adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                Intent intent = new Intent(VideoListActivity.this, VideoPlayActivity.class);
                // The album id is passed as the "cid" extra, which VideoPlayActivity reads as its
                // albumId.
                intent.putExtra("cid", adapter.getItem(i).id.intValue());
                startActivity(intent);
                // The new timestamp makes this album the newest for queryHistory on the next
                // onResume. insertOrReplace overwrites any stored row with the same key.
                adapter.getItem(i).timestamp = System.currentTimeMillis();
                if (DuoVideoLib.mDaoSession != null && DuoVideoLib.mDaoSession.getVideoAlbumDao() != null)
                    DuoVideoLib.mDaoSession.getVideoAlbumDao().insertOrReplace(adapter.getItem(i));

                lastClickPosition = i;
            }
        });
    }

    private class AlbumAdapter extends RecyclerArrayAdapter<VideoAlbum> {

        public AlbumAdapter(Context context, List<VideoAlbum> objects) {
            super(context, objects);
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.item_album_list, parent, false);
            return new AlbumViewHolder(itemView);
        }
    }

    /**
     * Binds cover, name and history marker. The marker is set both ways because holders are reused
     * for other albums.
     */
    private class AlbumViewHolder extends BaseViewHolder<VideoAlbum> {

        ImageView cover = $(R.id.iv_video_album);
        TextView nameView = $(R.id.tv_album_name);
        ImageView historyIcon = $(R.id.ic_history);

        public AlbumViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(VideoAlbum albumBean) {
            super.setData(albumBean);
            Glide.with(VideoListActivity.this)
                    .load(albumBean.pic)
                    .apply(new RequestOptions().placeholder(R.drawable.default_story))
                    .into(cover);
            nameView.setText(albumBean.name);
            if (albumBean.isHistory) {
                historyIcon.setVisibility(View.VISIBLE);
            } else {
                historyIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 7 dp at density 2.625
     * gives 18.375 + 0.5 = 18.875, which becomes 18.
     */
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // A two-span horizontal grid fills each column top to bottom, so odd positions sit in
            // the lower row and get a 7 dp gap above them. Every item gets 16 dp on its right to
            // separate the columns.
            if (parent.getChildAdapterPosition(view) % 2 == 1) {
                outRect.top = dpToPx(VideoListActivity.this, 7);
            } else {
                outRect.top = dpToPx(VideoListActivity.this, 0);
            }
            outRect.right = dpToPx(VideoListActivity.this, 16);
        }
    }
}
