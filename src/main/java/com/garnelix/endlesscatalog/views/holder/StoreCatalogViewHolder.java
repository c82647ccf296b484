/*
 * Shows one store catalog as a scrolling page gallery with a side pillar panel, plus a full-page
 * PDF gallery that opens over it. setData either takes a StoreCatalog directly or looks one up by
 * id in the background; setCatalog then builds the pillar panel and two adapters, one for catalog
 * pages and one for PDF page images. Both adapters' observers post DATA_LOADED to uiHandler, which
 * sets up the cover thumbnail only after both have reported. The two galleries stay in step
 * through page ids, and pdfViewMode decides what the back key does and which slider command goes
 * to MainActivity.
 */
package com.garnelix.endlesscatalog.views.holder;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.MainApp;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.ProductDetailsAdapter;
import com.garnelix.endlesscatalog.adapter.StoreCatalogAdapter;
import com.garnelix.endlesscatalog.adapter.StoreCatalogPDFAdapter;
import com.garnelix.endlesscatalog.analitics.Analitics;
import com.garnelix.endlesscatalog.model.ImageData;
import com.garnelix.endlesscatalog.model.RootItem;
import com.garnelix.endlesscatalog.model.StoreCatalog;
import com.garnelix.endlesscatalog.model.StoreCatalogPageImage;
import com.garnelix.endlesscatalog.model.StoreCatalogPageProduct;
import com.garnelix.endlesscatalog.tasks.UserTask;
import com.garnelix.endlesscatalog.utils.StringUtils;
import com.garnelix.endlesscatalog.utils.Utils;
import com.garnelix.endlesscatalog.views.PDFPagesView;
import com.garnelix.endlesscatalog.views.PDFPagesView.IOnClose;
import com.garnelix.endlesscatalog.views.StoreCatalogCoverPageView;
import com.garnelix.endlesscatalog.views.StoreCatalogPageImageView;
import com.garnelix.endlesscatalog.views.ToolbarHelper;
import com.garnelix.endlesscatalog.widgets.ImageLoader;
import com.garnelix.endlesscatalog.widgets.ImageLoader.SizeType;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView;
import com.garnelix.endlesscatalog.widgets.gallery.AdapterView.OnItemSelectedListener;
import com.garnelix.endlesscatalog.widgets.gallery.FlingPageGallery;
import com.garnelix.endlesscatalog.widgets.gallery.PageGallery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StoreCatalogViewHolder extends ScrollListViewHolder implements OnClickListener, StoreCatalogAdapter.INoProductsHandler{

    public static final String LOG_TAG = StoreCatalogViewHolder.class.getSimpleName();

    
    /**
     * Message codes handled by uiHandler. DATA_LOADED is posted by both adapter observers,
     * SET_POSITION is scheduled from setCatalog, and CLOSE_VIEW and SET_VIEW_MODE can arrive from
     * the PDF adapter, which is given uiHandler.
     */
    public static final int CLOSE_VIEW = 1;
    public static final int DATA_LOADED = 0;
    public static final int SHOW_PAGE_ITEMS = 2;
    public final static int SET_POSITION = 3;
    public final static int SET_VIEW_MODE = 4;
    
    /**
     * Static, so it is shared by every holder: once any holder has shown the double-tap hint, no
     * holder shows it again while the class stays loaded.
     */
    public static boolean welcomeTextShown = false;
    private StoreCatalogAdapter adapter;
    private StoreCatalogPDFAdapter pdfAdapter;
    private ImageView pillarImage;
    private FrameLayout pillarPanel;
    private FrameLayout thumb;
    private ImageView thumbView;
    private ViewGroup scrollPanel;
    /**
     * Constant true, so setCatalog always builds the PDF adapter and the pages view can always be
     * opened.
     */
    private static final boolean usePDFView = true;
    private PDFPagesView pdfPagesView;
    private StoreCatalogCoverPageView coverPageView = null;
    /**
     * These three flags are reset together in setData and together gate the one-time cover-thumb
     * setup in uiHandler.
     */
    private boolean dataLoaded = false;
    private boolean thumbsLoaded = false;
    private boolean pdfCoverInitialized = false;
    private StoreCatalog storeCatalog;
    private ImageLoader imageLoaderThumb;;
    
    public StoreCatalogViewHolder( Handler handler, Activity ctx) {
        super( handler, ctx);
        // The toast view is inflated once here and reused by showToastMessage, which moves it into
        // whatever parent is passed.
        toastView = LayoutInflater.from(ctx).inflate(R.layout.catalog_updated, null);
        messageView = (TextView)toastView.findViewById(R.id.message);
    }
    
    private boolean pdfViewMode = false;
    
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the holder; the adapters post to it rather than touching views themselves.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_LOADED:
                    // once both the catalog pages and the pdf thumbs are loaded, set up the cover thumb
                    if (dataLoaded && thumbsLoaded && !pdfCoverInitialized) {
                        pdfCoverInitialized = true;
                        if (coverPageView != null) {
                            StoreCatalogPageImage pageImage = (StoreCatalogPageImage) pdfAdapter.getItem(0);
                            if (pageImage != null) {
                                coverPageView.setThumb(pageImage.getThumb());
                                coverPageView.getThumb().setOnClickListener(StoreCatalogViewHolder.this);
                                setThumb(pageImage.getThumb());
                            }
                        }
                    }
                    // Each DATA_LOADED also refreshes every page view currently attached to the
                    // PDF gallery, so pages created before their data arrived redraw.
                    if (pdfViewMode && pdfPagesView != null) {
                        FlingPageGallery pdfGallery = pdfPagesView.getGallery();
                        if (pdfGallery != null) {
                            for (int i = 0; i < pdfGallery.getChildCount(); i++) {
                                StoreCatalogPageImageView child = (StoreCatalogPageImageView) pdfGallery.getChildAt(i);
                                child.refreshData();
                            }
                        }
                    }
                    break;
                case CLOSE_VIEW:
                    closePdfView();
                    break;
                case SET_POSITION: {
                    // Restores the gallery to the product last visited in this catalog, the ddkey
                    // that the first-position listener saves.
                    int actualPosition = adapter.getPositionByProductDdkey(storeCatalog.getLastVisitProductDdkey());
                    getGallery().setSelection(actualPosition, false);
                    break;
                }
                case SET_VIEW_MODE: {
                    FlingPageGallery pdfGallery = pdfPagesView.getGallery();
                    if (pdfGallery != null) {
                        // arg1 carries the view mode, applied to every PDF page view currently
                        // attached to the gallery.
                        int viewMode = msg.arg1;
                        for (int i = 0; i < pdfGallery.getChildCount(); i++) {
                            StoreCatalogPageImageView child = (StoreCatalogPageImageView) pdfGallery.getChildAt(i);
                            child.setViewModeUi(viewMode);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    @Override
    public int getViewId() {
        return MainActivity.STORE_CATALOG_VIEW;
    }
    
    private View mView;
    private final View toastView;
    
    @Override
    public View initializeView() {
        mView = super.initializeView();
        // The listeners installed here depend on adapter and pdfAdapter, which exist only after
        // setCatalog has run.
        getGallery().setOnFirstPositionListener(new PageGallery.OnFirstPositionListener() {
            
            @Override
            public void onFirstPositionChanged(int oldPosition, int newPosition) {
                if (pillarPanel != null) {
                    // Reacts only to moves onto or off position 0: arriving at 0 hides the pillar,
                    // leaving 0 shows it, and moves between other positions leave it as it is.
                    if (newPosition == 0) {
                        hidePillarPanel();
                    } else if (oldPosition == 0){
                        showPillarPanel();
                    }
                    // The last-visited product is saved off the UI thread on every first-position
                    // change. The first product of the new position is stored; a position with no
                    // products saves nothing.
                    UserTask<Integer, Void, Void> savePositionTask = new UserTask<Integer, Void, Void>() {
                        @Override
                        protected Void doInBackground(Integer... params) {
                            try {
                                Integer position = params[0];
                                List<StoreCatalogPageProduct> list = adapter.getPositionData(position);
                                if (list != null && !list.isEmpty()) {
                                    StoreCatalog catalog = (StoreCatalog)getData();
                                    catalog.setLastVisitProductDdkey(list.get(0).getDdkey());
                                    catalog.update();
                                }
                            
                            } catch (SQLException e) {
                                
                            }
                            return null;
                        }
                    };
                    savePositionTask.execute(newPosition);
                    
                }
            }
        });
        getGallery().setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A page id of -1 means the position has no page. Otherwise the pillar thumb and
                // the PDF gallery are moved to the matching PDF page.
                int pageId = adapter.getPageIdByPos(position);
                if( pageId != -1 ){
                    StoreCatalogPDFAdapter.PageData pageData = pdfAdapter.getPageDataById(pageId);
                    if( pageData != null ){
                        if( pageData.getImage()!= null ){
                            setThumb(pageData.getImage().getThumb());
                        }
                        if( pageData.getPosition() >= 0 && pdfPagesView != null ){
                            int newPosition = pageData.getPosition() + getAdditor();
                            pdfPagesView.getGallery().setSelection(newPosition);
                        }
                    }
                }
                if( StoreCatalogViewHolder.this.gallery.getAdapter() != null ){
                    // A ProductDetailsAdapter reports its total through getTotalCount; any other
                    // adapter's getCount is used as the page total for the progress indicator.
                    if (gallery.getAdapter() instanceof ProductDetailsAdapter) {
                        galleryProgress.setPagesCount(((ProductDetailsAdapter) StoreCatalogViewHolder.this.gallery.getAdapter()).getTotalCount());
                    } else {
                        galleryProgress.setPagesCount(StoreCatalogViewHolder.this.gallery.getAdapter().getCount());
                    }
                    galleryProgress.setCurPage(position) ;
                    galleryProgress.show();
                }
                
            }
            

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        getGallery().setOnItemClickListener(this);
        return mView;
    }
    
    /**
     * Returns a multiple of the PDF page count near the middle of the int range. Example:
     * MAX_VALUE/2 is 1073741823; with 10 pages, 1073741823 % 10 is 3, giving 1073741820, so adding
     * page position 4 gives a position whose remainder mod 10 is still 4. With no pages it is
     * MAX_VALUE/2 unchanged.
     */
    private int getAdditor(){
        int additor = Integer.MAX_VALUE/2;
        if( pdfAdapter != null && pdfAdapter.getRealCount() > 0 ){
            additor = additor - additor%pdfAdapter.getRealCount();
        }
        return additor;
    }
    
    private void hidePillarPanel(){
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_left_out);
        pillarPanel.startAnimation(anim);
        // Visibility is set right after the animation starts, so the slide-out animation still
        // plays while the view counts as invisible for layout and for the visibility checks in the
        // PDF close callback.
        pillarPanel.setVisibility(View.INVISIBLE);
    }

    private void showPillarPanel(){
        pillarPanel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_right_in);
        pillarPanel.startAnimation(anim);
    }
    
    /**
     * Builds the pillar panel only once per holder. It reads storeCatalog and the scroll_panel
     * view, so it must run after storeCatalog is assigned and after the view is initialized, as
     * setCatalog does.
     */
    private void createPillarView(){
        if (pillarPanel == null) {
            pillarPanel = new FrameLayout(ctx);
            pillarPanel.setBackgroundResource(R.drawable.bg_right_shadow);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            pillarPanel.setLayoutParams(params);
            pillarPanel.setVisibility(View.INVISIBLE);
            pillarPanel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    getGallery().endFling();
                    hidePillarPanel();
                    getGallery().setSelection(0, true);
                }
            });
            pillarImage = new ImageView(ctx);
            final ImageData pillarImageData = storeCatalog.getPillarImage();
            // Without a pillar image the width stays MATCH_PARENT.
            int imageW = LayoutParams.MATCH_PARENT;
            if (pillarImageData != null) {
                imageW = pillarImageData.getWidth();
            }
            FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(imageW, LayoutParams.MATCH_PARENT, Gravity.LEFT);
            paramsImage.rightMargin = ctx.getResources().getDimensionPixelSize(R.dimen.catalog_cover_pillar_shadow);
            pillarImage.setLayoutParams(paramsImage);
            pillarPanel.addView(pillarImage);
            
            thumb = (FrameLayout)LayoutInflater.from(ctx).inflate(R.layout.catalog_view, null, false);
            thumb.setOnClickListener(this);
            thumbView = (ImageView)thumb.findViewById(R.id.thumb);
            // The thumb is 1.25 times as wide as it is tall: a 200 px pillar image gives a 200 x
            // 160 thumb. When imageW is MATCH_PARENT (-1), -1/1.25 is -0.8, which truncates to a
            // height of 0.
            final FrameLayout.LayoutParams thumbViewLayoutParams = new FrameLayout.LayoutParams(imageW, (int)(imageW/1.25), Gravity.LEFT);
            thumbViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            thumb.setVisibility(View.INVISIBLE);
            pillarPanel.addView(thumb, thumbViewLayoutParams);
            scrollPanel = (ViewGroup)getView().findViewById(R.id.scroll_panel);
            scrollPanel.addView(pillarPanel);
            // Adding the pillar panel would place it above the progress indicator, so the
            // indicator is brought back to the front.
            galleryProgress.bringToFront();
            
            if (pillarImageData != null) {
                // Posted so it runs after a layout pass, when getWidth returns measured sizes. The
                // thumb is then narrowed to the pillar image width if it is wider.
                pillarPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader il = new ImageLoader(ctx, pillarImage, true, R.drawable.spinner_default, false);
                        il.loadImage(pillarImageData, SizeType.VIEW);
                        if (thumb.getWidth() > pillarImage.getWidth()) {

                            ViewGroup.LayoutParams params = thumb.getLayoutParams();
                            params.width = pillarImage.getWidth();
                        }
                    }
                });
            }
        }
        
    }

    /**
     * Order matters: the pillar panel reads storeCatalog, and the adapters' observers read
     * coverPageView and the load flags that setData has just reset.
     */
    private void setCatalog(StoreCatalog catalog) {
        super.setData(catalog);
        storeCatalog = catalog;
        createPillarView();
        if (pillarPanel != null) {
            // Hidden in a post as well as immediately, so a pillar shown by a layout or animation
            // already queued ends up hidden for the new catalog.
            pillarPanel.post(new Runnable() {
                
                @Override
                public void run() {
                    pillarPanel.setVisibility(View.INVISIBLE);
                }
            });
        }
        startLoading();
         adapter = new StoreCatalogAdapter(ctx,storeCatalog);
         adapter.registerDataSetObserver(new DataSetObserver(){
             @Override
            public void onChanged() {
                 // Runs only on the first change after a load: ends the loading state, updates the
                 // toolbar and takes the cover view from adapter position 0, or null if there are
                 // no pages. Pending SET_POSITION messages are removed before the new one is sent,
                 // so only the latest restore runs, 500 ms later.
                 if( !StoreCatalogViewHolder.this.dataLoaded ){
                     finishLoading();
                     updateToolbar(getToolbarHelper());
                     if( adapter.getCount() > 0 ){
                         coverPageView = (StoreCatalogCoverPageView)adapter.getView(0, null, null);
                     }else{
                         coverPageView = null;
                     }
                     Message message  = uiHandler.obtainMessage(SET_POSITION);
                     uiHandler.removeMessages(SET_POSITION);
                     uiHandler.sendMessageDelayed(message, 500);
                 }
                 dataLoaded = true;
                 // Sent on every change, not just the first, so the PDF pages in view are
                 // refreshed each time the catalog adapter changes.
                 uiHandler.obtainMessage(DATA_LOADED).sendToTarget();
             }
        });
         adapter.setNoProductsHandler(this);
        getGallery().setAdapter(adapter);
        adapter.refresh();
        
        if (usePDFView) {
            // The pages view of an earlier catalog is dropped, so the next open builds one on this
            // catalog's adapter.
            closePdfView();
            // A pages view built for an earlier catalog is dropped, so the next onClick builds one
            // bound to this catalog's PDF adapter.
            pdfPagesView = null;
            pdfAdapter = new StoreCatalogPDFAdapter(ctx,storeCatalog, uiHandler);
            pdfAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Any change to the PDF adapter marks the thumbs as loaded; the cover setup in
                    // uiHandler still waits for dataLoaded as well.
                    thumbsLoaded = true;
                    StoreCatalogViewHolder.this.uiHandler.obtainMessage(DATA_LOADED).sendToTarget();
                }
            });
            pdfAdapter.setOnCloseCallback(new IOnClose() {

                @Override
                public void onClose(int position) {
                   closePdfView();
                }
            });
            pdfAdapter.loadData(0);
        }
    }

    /**
     * Data that is neither a StoreCatalog nor a RootItem leaves the view as it is apart from the
     * reset flags. A RootItem is resolved to a catalog by LoadStoreTask, which then calls
     * setCatalog on the UI thread.
     */
    public void setData(Object data){
        // The load flags are reset before dispatch. Data of any other type only resets them.
        dataLoaded = false;
        thumbsLoaded = false;
        pdfCoverInitialized = false;
        if( data instanceof StoreCatalog ){
            setCatalog((StoreCatalog)data);
        }else if( data instanceof RootItem ){
            LoadStoreTask loadStoreTask = new LoadStoreTask();
            loadStoreTask.execute((RootItem)data);
        }
    }
    
    /**
     * Uses the catalog name, or the store name when the catalog name is empty; returns null before
     * any catalog is set.
     */
    protected String getViewTitle() {
        String title = null;
        if (storeCatalog != null) {
            title = storeCatalog.getCatalogName();
            if( !StringUtils.isNotEmpty(title) ){
                title = storeCatalog.getStoreName();
            }
        }
        return title;
    }
    
    @Override
    public void updateToolbar(ToolbarHelper toolbarHelper) {
        super.updateToolbar(toolbarHelper);
        toolbarHelper.setOnClickListenerTitle(null);
        toolbarHelper.getBackBtn().setVisibility(View.VISIBLE);
        toolbarHelper.getHomeBtn().setVisibility(View.VISIBLE);
        if (storeCatalog != null) {
            toolbarHelper.setSubTitle(storeCatalog.getIssueName());
            // The add button posts ADD_CATALOG_MYSAVED_CMD to MainActivity with arg1 set to 1 and
            // a one-element list holding this catalog.
            toolbarHelper.setOnClickListenerAdd(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    List<StoreCatalog> list = new ArrayList<StoreCatalog>();
                    list.add(storeCatalog);
                    ((MainActivity) ctx).uiHandler.obtainMessage(MainActivity.ADD_CATALOG_MYSAVED_CMD,1,0,list).sendToTarget();
                }
            });
            if( storeCatalog.getBackgroundColor() != null ){
                // The toolbar title background is tinted only when the catalog defines a
                // background color; otherwise the previous background stays.
                ColorDrawable bg = Utils.createAlphaBG(storeCatalog.getBackgroundColor());
                toolbarHelper.setTitleBackgroundDrawable(bg);
            }
        }else{
            toolbarHelper.setOnClickListenerAdd(null);
        }
    }
    
    public void onShow() {
        super.onShow();
        if( storeCatalog != null ){
            // The analytics section is store, catalog and issue names joined by slashes, ending in
            // home. The PDF gallery uses the same section under a different page name.
            String section = storeCatalog.getStoreName() + "/"+storeCatalog.getCatalogName() + "/"+ storeCatalog.getIssueName() + "/" + "home";
            Analitics.getInstance().trackPage("virt_catalog", section);
        }
        // Re-applying the current mode resends the matching slider command, so the slider state is
        // restored when the view comes back.
        setPdfViewMode(pdfViewMode);
    }

    
    public void onHide() {
        super.onHide();
        ((MainActivity) ctx).uiHandler.obtainMessage(MainActivity.SHOW_MYCATALOG_SLIDER_CMD).sendToTarget();
    }
    
    private void setSlidingDrawerVisibility(){
        // HIDE_MYCATALOG_SLIDER_CMD is sent in PDF mode, SHOW_MYCATALOG_SLIDER_CMD otherwise.
        int code = MainActivity.SHOW_MYCATALOG_SLIDER_CMD;
        if( pdfViewMode ){
            code = MainActivity.HIDE_MYCATALOG_SLIDER_CMD;
        }
        ((MainActivity) ctx).uiHandler.obtainMessage(code).sendToTarget();
    }
    
    /**
     * Opens the PDF pages view. It is built lazily, sized to the scroll panel's measured size,
     * then reused, and is added to the scroll panel only if not already there.
     */
    @Override
    public void onClick(View v) {
        if( pdfPagesView == null ){
            pdfPagesView = new PDFPagesView(getContext());
            pdfAdapter.setWidthHeight(scrollPanel.getMeasuredWidth(), scrollPanel.getMeasuredHeight());
            pdfPagesView.getGallery().setAdapter(pdfAdapter);
            pdfPagesView.setOnCloseCallback(new IOnClose() {
                @Override
                public void onClose(int position) {
                    
                    // Closing the PDF view on a selected page that reports no products online
                    // shows a message and leaves the PDF view open.
                    View selectedView = getGallery().getSelectedView();
                    if (selectedView instanceof StoreCatalogPageImageView && ((StoreCatalogPageImageView) selectedView).getNoProductsOnline()) {
                        showNoProductsAvailMessage((FrameLayout) pdfPagesView.getView());
                    } else {
                        StoreCatalogPageImage data = (StoreCatalogPageImage)pdfAdapter.getItem(position);

                        // Maps the PDF page back to its catalog gallery position; -1 means the
                        // page has no products in the catalog, so the PDF view stays open with a
                        // message instead.
                        int storeCatalogPosition = adapter.getPositionByPageId(data.getPage().getId());
                        if( storeCatalogPosition != -1 ){
                            pdfPagesView.getView().setVisibility(View.GONE);
                            setPdfViewMode(false);
                            int offset = 0;
                            // The pillar is shown when landing past the first page. While it is
                            // visible, the selection is shifted left by the pillar image width so
                            // the page is not covered by the panel.
                            if (pillarPanel.getVisibility() != View.VISIBLE) {
                                if (storeCatalogPosition > 0) {
                                    showPillarPanel();
                                }
                            }
                            if (pillarPanel.getVisibility() == View.VISIBLE) {
                                offset = pillarImage.getMeasuredWidth();
                            }
                            getGallery().setFadeSelection(storeCatalogPosition, -offset);
                        } 

                        else {
                            showNoProductsMessage((FrameLayout) pdfPagesView.getView());
                        }
                    }
                }
            });
        }
        if( pdfPagesView != null ){
            if( scrollPanel.indexOfChild(pdfPagesView.getView()) == -1 ){
                scrollPanel.addView(pdfPagesView.getView());
                pdfPagesView.getView().setVisibility(View.VISIBLE);
            }else{
                pdfPagesView.getView().setVisibility(View.VISIBLE);
            }
            setPdfViewMode(true);
            if( storeCatalog != null ){
                String section = storeCatalog.getStoreName() + "/"+storeCatalog.getCatalogName() + "/"+ storeCatalog.getIssueName() + "/" + "home";
                Analitics.getInstance().trackPage("virt_catalog_pdf", section);                
            }
            // The double-tap hint appears the first time any holder opens the PDF view, then never
            // again while the class stays loaded.
            if( !welcomeTextShown ){
                welcomeTextShown = true;
                showDoubleTapMessage((FrameLayout)pdfPagesView.getView());
            }
            // Starts the PDF gallery on the page matching the current catalog selection, using the
            // same page-id lookup and offset as the item-selected listener.
            int pageId = adapter.getPageIdByPos(getGallery().getSelectedItemPosition()); 
            if( pageId != -1 ){
                StoreCatalogPDFAdapter.PageData pageData = pdfAdapter.getPageDataById(pageId);
                if( pageData != null ){
                    if( pageData.getPosition() >= 0 && pdfPagesView != null ){
                        int newPosition = pageData.getPosition() + getAdditor();
                        pdfPagesView.getGallery().setSelection(newPosition);
                    }
                }
            }
        }
    }
    
    private final TextView messageView; 
    
    /**
     * The one shared toast view is attached to the parent only if it is not already a child there.
     * With fadeout set, a 1500 ms fade starts after a post, and when it ends the view is hidden
     * and removed in a further post; without fadeout it stays visible.
     */
    private void showToastMessage(final FrameLayout parent, String message, boolean fadeout){
        Context  context = mView.getContext();
        messageView.setText(message);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER; 
        if( parent.indexOfChild(toastView) == -1 ){
            parent.addView(toastView, lParams);
        }
        
        final Animation fadeOutAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOutAnim.setDuration(1500);
        fadeOutAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            toastView.setVisibility(View.INVISIBLE);
                            parent.removeView(toastView);
                        } catch (Throwable t) {
                            
                        }
                        
                    }
                });
            }
        });
        toastView.setVisibility(View.VISIBLE);
        
        if (fadeout){
            toastView.post(new Runnable() {
                
                @Override
                public void run() {
                    toastView.startAnimation(fadeOutAnim);
                }
            });
        }
    }
    
    private void showNoProductsMessage(FrameLayout parent){
        Context context = mView.getContext();
        String message = context.getResources().getString(R.string.no_products);
        // Shown when the chosen PDF page has no matching catalog position.
        showToastMessage(parent, message,true);
    }
    private void showDoubleTapMessage(FrameLayout parent){
        Context context = mView.getContext();
        String message = context.getResources().getString(R.string.double_tap_zoom);
        showToastMessage(parent,message,true);
    }
    
    /**
     * Shown when the selected catalog page reports that none of its products are online.
     */
    private void showNoProductsAvailMessage(FrameLayout parent) {
        Context c = mView.getContext();
        String message = c.getResources().getString(R.string.no_products_avail);
        showToastMessage(parent,message,true);
    }

    /**
     * A null thumb hides the thumb frame. The image loader for the thumb is created on first use
     * and then reused for every later thumb.
     */
    private void setThumb(ImageData imageDataThumb){
        if( imageDataThumb != null ){
            thumb.setVisibility(View.VISIBLE);
            if( imageLoaderThumb == null ){
                imageLoaderThumb = new ImageLoader(getContext(), thumbView, true, R.drawable.spinner_black_16,true);
                onClick(null);
            }
            imageLoaderThumb.loadImage(imageDataThumb,SizeType.VIEW);
        }else{
            thumb.setVisibility(View.INVISIBLE);
        }
    }
    public boolean isPdfViewMode() {
        return pdfViewMode;
    }
    
    /**
     * Every mode change also sends the matching slider command to MainActivity, so pdfViewMode and
     * the slider never get out of step.
     */
    private void setPdfViewMode(boolean isPdfViewMode) {
        this.pdfViewMode = isPdfViewMode;
        setSlidingDrawerVisibility();
    }
    
    /**
     * Removes the pages view from the scroll panel but keeps the object, so the next onClick
     * reuses it. Does nothing if no pages view has been built.
     */
    private void closePdfView() {
        if( pdfPagesView != null ){
            if( scrollPanel.indexOfChild(pdfPagesView.getView()) != -1 ){
                scrollPanel.removeView(pdfPagesView.getView());
            }
            setPdfViewMode(false);
        }
    }
    /**
     * Called by the catalog adapter; the message is shown over the scroll panel without fading
     * out.
     */
    @Override
    public void onNoProductsHandle() {
        Context  context = mView.getContext();
        String message = context.getResources().getString(R.string.no_products_avail);
        showToastMessage((FrameLayout)scrollPanel, message,false);
    }
    
    @Override
    public boolean onBack() {
        // In PDF mode the back key only closes the PDF view and is consumed; otherwise the parent
        // class decides.
        boolean result;
        if( isPdfViewMode() ){
            closePdfView();
            result = true;
        }else{
            result = super.onBack();
        }
        return result;
    }

    /**
     * Looks up the catalog by the root item's id on a background thread. A missing row or an
     * SQLException gives null, and onPostExecute then leaves the view unchanged.
     */
    private class LoadStoreTask extends UserTask<RootItem, Void, StoreCatalog> {

        @Override
        protected StoreCatalog doInBackground(RootItem... params) {
            RootItem rootItem = params[0];
            Dao<StoreCatalog,Integer> storeCatalogDao = MainApp.dbHelper.getDao(StoreCatalog.class);
            StoreCatalog catalog = null;
            try {
                catalog = storeCatalogDao.queryForId(rootItem.getItemId());
            } catch (SQLException e) {
            }
            return catalog;
        }
        
        @Override
        protected void onPostExecute(StoreCatalog catalog) {
            if( catalog != null ){
                setCatalog(catalog);
            }
        }
        
    }
    
}
