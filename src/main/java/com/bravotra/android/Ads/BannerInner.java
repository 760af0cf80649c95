/*
 * BannerInner is a RelativeLayout that hosts one banner ad, built either from XML layout
 * attributes or in code with a size in dp. Both constructors register the banner with
 * ControllerEngine and analytics. _init then records the size and sets the stage to CREATED.
 * load() checks connectivity and SDK state, and loadWhenReady waits for the SDK load and a
 * device-id fetch before ReallyLoad fills MFXStorage and asks ControllerEngine to load. setTagHTML
 * builds an HTML or video tag as a child view, and setBannerStageLoaded and addBannerViewTo
 * together trigger the show once the banner is both loaded and attached. mBannerStage tracks the
 * progress, and mainHandler moves work onto the main looper.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.image.WatermarkProvider;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.utils.LayoutUtils;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerInner extends RelativeLayout {

    /**
     * A random UUID is made per instance. It is passed to every tag and returned by getGuid.
     */
    private String mGuid    = null;
    /**
     * Comes from the "inventory" XML attribute or from a constructor argument. It is passed to
     * analytics, MFXStorage and the tags.
     */
    private String mInvh    = null;
    /**
     * Ad size in dp, not pixels. In code it is given directly; from XML it is derived from the
     * laid-out size.
     */
    private int mWidth      = 0;
    private int mHeight     = 0;
    /**
     * Reset to null in _init and set from the ad response by MFXUtils.getCPM whenever an ad with
     * an "ad" entry arrives.
     */
    private Double mCPM 	= null;
    private Context mContext = null;
    private boolean mLayoutReady = false;
    /**
     * Bound to the context's main looper. It stays null when the XML constructor returns early
     * because the SDK was not initialized.
     */
    private Handler mainHandler;
    private int mAppRefreshRate = -1;
    /**
     * XML namespace used only to read the "inventory" attribute in the XML constructor.
     */
    private static final String NAMESPACE_BRAVOTRA = "http://schemas.android.com/apk/lib/com.bravotra.android.BravotraSDK";
    /**
     * Stays -1 until setBannerFloorPrice is called. This class only stores and returns it.
     */
    private float mFloorPrice  = -1;
    /**
     * Sent to MFXStorage.setBasicParams and to both tag constructors. It can be changed by
     * setBannerAdapterName before loading.
     */
    private String mAdapterName  = "core";
    /**
     * Container the banner was last attached to through addBannerViewTo. When it is non-null,
     * setBannerStageLoaded shows the ad straight away.
     */
    private ViewGroup mMyTargetView = null;
	private WatermarkProvider watermarkProvider;
	/**
	 * Set from the ad response's "type". It chooses the watermark corner.
	 */
	private boolean mBannerIsVideo = false;

    /**
     * Stages only move forward within one load: IDLE, CREATED (_init), LOADING
     * (loadWhenReady/ReallyLoad), LOADED (setBannerStageLoaded), SHOWN (after callShowBanner).
     */
    private static final int BANNER_STAGE_IDLE		= 0;
    private static final int BANNER_STAGE_CREATED 	= 1;
    private static final int BANNER_STAGE_LOADING 	= 2;
    private static final int BANNER_STAGE_LOADED 	= 3;
    private static final int BANNER_STAGE_SHOWN 	= 4;

    private int mBannerStage = BANNER_STAGE_IDLE;

    /**
     * Stays null until _init or setListener runs. From then on it is never null, because
     * emptyListener stands in.
     */
    private BannerInnerListener mBannerListener = null;

	/**
	 * No-op listener used in place of null, so callbacks can be invoked without extra checks.
	 */
	private BannerInnerListener emptyListener = new BannerInnerListener() {
		@Override
		public void onBannerLoadFailed(BannerInner mfxBanner, String error) {
		}

		@Override
		public void onBannerLoaded(BannerInner b) {
		}

		@Override
		public void onBannerShown(BannerInner b) {
		}

		@Override
		public void onBannerClosed(BannerInner b) {
		}

		@Override
		public void onBannerFinished(BannerInner b) {
		}

		@Override
		public void onBannerClicked(BannerInner b, String url) {
		}
	};

    /**
     * XML inflation path. If the SDK is not initialized it returns at once, leaving the stage
     * IDLE, no handler and no registration. The real _init is posted so it runs after layout, when
     * getWidth/getHeight hold the measured pixel size.
     */
    public BannerInner(Context ctx, AttributeSet properties) {
        super(ctx, properties);
        mContext = ctx;
		watermarkProvider = WatermarkProvider.getInstance();
        if (!BravotraSDK.isInitialized()) {
            return;
        }
        mAppRefreshRate = -1;
        mBannerHtmlTag = null;
		mBannerVideoTag = null;
        mAdapterName = "core";
        mMyTargetView = null;
		mBannerIsVideo = false;

        mainHandler = new Handler(ctx.getMainLooper());
        // AttributeSet returns null if the attribute is absent, so mInvh may be null here.
        mInvh = properties.getAttributeValue(NAMESPACE_BRAVOTRA, "inventory");
        mGuid = UUID.randomUUID().toString();
        ControllerEngine.addBannerToMap(this);

        ReportsQueueManager.getInstance().initAnalyticsSession(ctx, mInvh, "banner");
        BravoTraReport.register(ctx);
        ReportsQueueManager.getInstance().addEventLog("Banner constructor(1)", "banner", ReportsQueueManager.getLineNumber());

        post(new BravoTraRunnable(ctx){
			@Override
			public void bravoTraRun() {
                //layout was already laid as we are post into event loop so we have the actual params
                DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
                // Pixels are converted to dp by dividing by density and rounding up. For example,
                // 157 px at density 3.0 is 52.33, which rounds up to 53 and is then snapped to 50
                // below.
                int mfxWidth = (int)Math.ceil(getWidth() / displayMetrics.density);
                int mfxHeight = (int)Math.ceil(getHeight() / displayMetrics.density);
                //snap heights close to standard banner sizes
                if (mfxHeight > 45 && mfxHeight < 55) {
                    mfxHeight = 50;
                }
                if (mfxHeight > 85 && mfxHeight < 95) {
                    mfxHeight = 90;
                }
                if (mfxHeight > 245 && mfxHeight < 255) {
                    mfxHeight = 250;
                }
                // Passes true so the layout params from XML are kept, and a null listener so any
                // listener set meanwhile is kept.
                BannerInner.this._init(ctx, mfxWidth, mfxHeight, mInvh, true, null);
			}
		});
    }

    /**
     * defStyle is ignored; the two-argument constructor does all the work.
     */
    public BannerInner(Context ctx, AttributeSet properties, int defStyle){
        this(ctx, properties);
    }

    /**
     * Programmatic path. width and height are in dp and the listener is stored before _init, which
     * runs synchronously here.
     */
    public BannerInner(Context ctx, int width, int height, String invh, BannerInnerListener l) {
        super(ctx);
        mContext = ctx;
		watermarkProvider = WatermarkProvider.getInstance();
        mAdapterName = "core";
        mMyTargetView = null;
		mBannerIsVideo = false;

        mBannerListener = l;
        mAppRefreshRate = -1;
        mBannerHtmlTag = null;
		mBannerVideoTag = null;

        mainHandler = new Handler(ctx.getMainLooper());

        mInvh = invh;
        mGuid = UUID.randomUUID().toString();
        ControllerEngine.addBannerToMap(this);

        ReportsQueueManager.getInstance().initAnalyticsSession(ctx, invh, "banner");
        BravoTraReport.register(ctx);
        ReportsQueueManager.getInstance().addEventLog("Banner constructor(2)", "banner",  ReportsQueueManager.getLineNumber());

        _init(ctx, width, height, mInvh, false, l);
    }

    /**
     * Listener precedence is the argument first, then any existing listener, then emptyListener.
     * Only the programmatic path sets layout params, converting dp to pixels. For example, 320x50
     * dp at density 2 gives 640x100 px.
     */
    private void _init(Context ctx, int w, int h, String invh, boolean calledFromAttrsFile, BannerInnerListener l) {
        if (!calledFromAttrsFile) {
            this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutUtils.convertDpToPixel(w, ctx), LayoutUtils.convertDpToPixel(h, ctx)));
        }
        mWidth = w;
        mHeight = h;
        mContext = ctx;
        mLayoutReady = true;

        mCPM = null;

        if (l != null) {
            mBannerListener = l;
        } else if (mBannerListener == null){
            mBannerListener = emptyListener;
        }
        mBannerStage = BANNER_STAGE_CREATED;
        DLog.release("BravotraSDK", "dbg: Banner stage set to CREATED ### ");
    }
 
    /**
     * Connectivity is checked before SDK state. Both failures report through the listener with a
     * null banner and leave the stage unchanged.
     */
    public void load() {
	    if (!MFXUtils.isConnected(mContext)) {
		    if (mBannerListener != null) {
			    mBannerListener.onBannerLoadFailed(null, "No internet connection");
		    }
		    return;
	    }
        if (!BravotraSDK.isInitialized()) {
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }
        loadWhenReady();
    }
    
    /**
     * Sets LOADING, then waits for the SDK load to complete. On error it only reports the failure,
     * and the stage stays LOADING. On success it waits 200 ms on the main thread, fetches the
     * device id, and only then calls ReallyLoad.
     */
    private void loadWhenReady() {
        mBannerStage = BANNER_STAGE_LOADING;
        DLog.release("BravotraSDK", "dbg: Banner stage set to LOADING ### ");
        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "BannerLoad", new BravotraSDK.OnLoadSdkCallback(){
        	
			@Override
			public void onLoadResult(String error) {	
				if (error != null) {
					DLog.d("BravotraSDK", "dbg: ### banner load when ready error: " + error);
				} else {
					DLog.d("BravotraSDK", "dbg: ### banner load when ready ###");
				}
	            if (error != null) {
	                if (mBannerListener != null) {
	                    mBannerListener.onBannerLoadFailed(null, error);
	                }
	            } else {
	                mainHandler.postDelayed(new BravoTraRunnable(mContext) {
						@Override
						public void bravoTraRun() {
							DLog.release("BravotraSDK", "dbg: ### Init loading banner... ###");
							BravotraSettings.getInstance(mContext).getAndDvId(mContext, true, new BravotraSettings.Listener(){

								@Override
								public void onFinish(String and_id,
										boolean do_not_track) {
									DLog.release("BravotraSDK", "dbg: ### Loading banner ###");
									ReallyLoad();									
								}
							});
						}
	                }, 200);
	            }				
			}
        });
    }

        
    /**
     * Fills the shared MFXStorage with basic, size/inventory, location and GDPR parameters for
     * this banner. It then hands this banner and its listener to ControllerEngine. It skips the
     * connectivity and SDK checks done by load().
     */
    private void ReallyLoad() {
        if (mBannerStage != BANNER_STAGE_LOADING) {
            DLog.release("BravotraSDK", "dbg: Banner stage set to LOADING ### ");
        }
        mBannerStage = BANNER_STAGE_LOADING;

        MFXStorage storage = MFXStorage.sharedInstance(mContext);
        storage.setBasicParams(mContext, mAdapterName);
        storage.setBannerParams(mWidth, mHeight, mInvh);
        storage.setLocationParams(mContext);
        storage.setGDPRParams(mContext);

        ReportsQueueManager.getInstance().addEventLog("entered loadWhenReady", "banner",  ReportsQueueManager.getLineNumber());
        ControllerEngine.getInstance().callBannerLoad(mContext, this, mBannerListener);
    }

    /**
     * i is in seconds, so 30 schedules a reload after 30000 ms. A value of 0 schedules nothing.
     * The reload calls ReallyLoad directly if the controller is ready, or otherwise goes through
     * the full loadWhenReady path. A pending refresh is cancelled by closeTagAd.
     */
    public void triggerRefreshIn(int i) {

    	DLog.v("BravotraSDK", "dbg: ### trigger refresh in " + i);
        if (i == 0) {
            //not gonna refresh
            return;
        }
        mainHandler.postDelayed(new BravoTraRunnable(mContext){

			@Override
			public void bravoTraRun() {
                if (ControllerEngine.controllerReady()) {
                    ReallyLoad();
                } else {
                    loadWhenReady();
                }				
			}        	
        }, i*1000);

    }
    
    /**
     * Forwards the pause to whichever tag exists, with the HTML tag checked first.
     */
    public void onPause(Context ctx) {
        if (mBannerHtmlTag != null) {
            mBannerHtmlTag.onPause();
        } else if (mBannerVideoTag != null) {
			mBannerVideoTag.onPauseVideo();
		}
    }
    
    public void onResume(Context ctx) {
        if (mBannerHtmlTag != null) {
            mBannerHtmlTag.onResume();
        } else if (mBannerVideoTag != null) {
			mBannerVideoTag.onResumeVideo();
		}
    }
    
    /**
     * After a loadXxxBannerTag call, at most one of these two is non-null, because both are closed
     * before a new one is built.
     */
    private BannerHtmlTag mBannerHtmlTag = null;
    private BannerVideoTag mBannerVideoTag = null;

	/**
	 * Parses the response on the main thread. A "type" equal to "video", ignoring case, selects
	 * the video tag. If "ad" is missing, mAdResponse stays null, no tag is built and cb_id gets no
	 * reply. A parse failure replies to cb_id with the exception message.
	 */
	public void setTagHTML(final String guid, final String html, final String adResponse, final String cb_id) {
        mainHandler.post(new BravoTraRunnable(mContext){

			@Override
			public void bravoTraRun() {
		        try {
		        	JSONObject response = new JSONObject(adResponse);
                    // Flags are updated from the raw response before its type is checked.
                    ReportsQueueManager.getInstance().updateFlags(adResponse);
		        	boolean bIsVideoBanner = false;
		        	if (response.has("type")) {
		        		String type = response.getString("type");
		        		if ((type != null) && type.equalsIgnoreCase("video")) {
		        			bIsVideoBanner = true;
		        		}
		        	}
		        	mBannerIsVideo = bIsVideoBanner;
		        	// Cleared so a value from a previous ad cannot be passed to a new tag.
		        	mAdResponse = null;
		        	if (bIsVideoBanner) {
		                if (response.has("ad")) {
			                Object adRes = response.get("ad");
				            // For video, "ad" may be any JSON value; its string form is kept for
				            // BannerVideoTag.
				            mAdResponse = adRes.toString();
		                }
		                if (mAdResponse != null) {
	                        mCPM = MFXUtils.getCPM(response);
	                        
		    	            ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded(Video)", "banner",  ReportsQueueManager.getLineNumber());
		    		    	loadVideoBannerTag(guid, html, cb_id);
		                }
	                } else {
		                if (response.has("ad")) {
			                // For HTML, "ad" must be a JSON object; any other value throws
			                // JSONException and goes to the error reply below.
			                JSONObject adRes = response.getJSONObject("ad");
				            mAdResponse = adRes.toString();
		                }
		                if (mAdResponse != null) {
	                        mCPM = MFXUtils.getCPM(response);
	                        
		    	            ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded", "banner", ReportsQueueManager.getLineNumber());
		    		    	loadHtmlBannerTag(guid, html, cb_id);
		                }
	                }
		        } catch (JSONException e) {
		        	// The error text falls back to "Unknown Error" when the exception has no
		        	// message. The controller callback gets the error with a null result.
		        	String code = "Unknown Error";
		        	if ((e != null) && (e.getLocalizedMessage() != null)) {
		        		code = e.getLocalizedMessage();
		        	}
		        	DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for setHTML ###");
		            ControllerEngine.getInstance().callControllerCallback(cb_id, code, null);
		        }
			}
        });
	}

	/**
	 * First drops every pending post on mainHandler, including scheduled refreshes, deferred shows
	 * and pending setTagHTML work. The close is queued after that drop, so it is not cancelled
	 * itself. The tag is closed on the main thread, directly if already there. Child views are not
	 * removed here.
	 */
	public void closeTagAd() {
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}

		if (mBannerHtmlTag != null) {
			if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
				mBannerHtmlTag.closeTagAd();
				mBannerHtmlTag = null;
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						mBannerHtmlTag.closeTagAd();
						mBannerHtmlTag = null;
					}
				});
			}
		} else if (mBannerVideoTag != null) {
			if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
				mBannerVideoTag.closeTagAd();
				mBannerVideoTag = null;
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						mBannerVideoTag.closeTagAd();
						mBannerVideoTag = null;
					}
				});
			}
        }
	}

	/**
	 * Routes the call to the active tag, HTML first. With no tag it does nothing and cb_id gets no
	 * reply.
	 */
	public void callTagFunc(String funcName, String data, String cb_id) {
		if (mBannerHtmlTag != null) {
			mBannerHtmlTag.callTagFunc(funcName, data, cb_id);
		} else if (mBannerVideoTag != null) {
            mBannerVideoTag.callTagFunc(funcName, data, cb_id);
        }
    }

	private void loadHtmlBannerTag(final String guid, String html, final String cb_id) {
		
		// Before a new tag is built, the old tags are closed and all child views, including the
		// watermark, are removed.
		if (mBannerHtmlTag != null) {
            removeAllViews();
            mBannerHtmlTag.closeTagAd();
            mBannerHtmlTag = null;
        }
        if (mBannerVideoTag != null) {
            removeAllViews();
            mBannerVideoTag.closeTagAd();
            mBannerVideoTag = null;
        }
    	 try {
	        // The tag gets the size in dp and the HTML. When it reports ready, the controller
	        // callback for cb_id receives "ok".
	        mBannerHtmlTag = new BannerHtmlTag(mContext, mAdapterName, mWidth , mHeight, html, mGuid, mInvh, new BaseTag.OnTagReadyCallback(){

				@Override
				public void onTagReady(BaseTag tag) {
		        	DLog.v("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");
	                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
				}        	
	        });
        } catch (Exception e) {
        	// If the tag constructor throws, the error goes to cb_id and no view is added, so the
        	// banner is left empty after the earlier removeAllViews.
        	String code = "Unknown Error";
        	if ((e != null) && (e.getLocalizedMessage() != null)) {
        		code = e.getLocalizedMessage();
        	}
        	DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");
        	ControllerEngine.getInstance().callControllerCallback(cb_id, code, null);
        	return;
        }
        // Added only after successful construction, replacing the views removed above.
        addView(mBannerHtmlTag);
	}

	/**
	 * The "ad" entry of the last response as a string. Only the video tag receives it.
	 */
	private String mAdResponse = null;
    /**
     * Same teardown and reply rules as loadHtmlBannerTag. The tag additionally receives
     * mAdResponse, and takes html before the size.
     */
    private void loadVideoBannerTag(final String guid, String html, final String cb_id) {
        if (mBannerHtmlTag != null) {
            removeAllViews();
            mBannerHtmlTag.closeTagAd();
            mBannerHtmlTag = null;
        }
        if (mBannerVideoTag != null) {
            removeAllViews();
            mBannerVideoTag.closeTagAd();
            mBannerVideoTag = null;
        }
        try {
	        mBannerVideoTag = new BannerVideoTag(mContext, mAdapterName, html, mWidth , mHeight, mAdResponse, mGuid, mInvh, new BaseTag.OnTagReadyCallback(){

				@Override
				public void onTagReady(BaseTag tag) {
					DLog.v("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");
					ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
				}
	        });
        } catch (Exception e) {
        	String code = "Unknown Error";
        	if ((e != null) && (e.getLocalizedMessage() != null)) {
        		code = e.getLocalizedMessage();
        	}
        	DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");
        	ControllerEngine.getInstance().callControllerCallback(cb_id, code, null);
        	return;
        }
        addView(mBannerVideoTag);
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public void setBannerFloorPrice(float price) {
        mFloorPrice = price;
    }

    public float getBannerFloorPrice() {
        return mFloorPrice;
    }

    public void setBannerAdapterName(String name) {
        mAdapterName = name;
    }

    public int getAppRefreshRate() {
        return mAppRefreshRate;
    }
    
    public void setAppRefreshRate(int newVal) {
        mAppRefreshRate = newVal;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public int getAdWidth() {
        return mWidth;
    }

    public int getAdHeight() {
        return mHeight;
    }

    /**
     * Load failures raised by this class pass null as the banner.
     */
    public interface BannerInnerListener {
        public void onBannerLoadFailed(BannerInner b, String error);
        public void onBannerLoaded(BannerInner b);
        public void onBannerShown(BannerInner b);
        public void onBannerClosed(BannerInner b);
        public void onBannerFinished(BannerInner b);
        public void onBannerClicked(BannerInner b, String url);
    }
    
    /**
     * null is replaced by emptyListener, so later callback calls need no null check.
     */
    public void setListener(BannerInnerListener l) {
        if (l != null) {
            mBannerListener = l;
        } else {
            mBannerListener = emptyListener;
        }
    }

    public BannerInnerListener getListener() {
        return mBannerListener;
    }

    /**
     * Detaches the banner from a previous, different container before attaching it to the new one.
     * If it is already a child of container, nothing else happens. The show happens here only when
     * the stage is LOADED; a banner moved after SHOWN is not shown again.
     */
    public void addBannerViewTo(ViewGroup container) {
        if (!BravotraSDK.isInitialized()) {
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }
        // Moving from container A to B removes it from A. Re-attaching to the same container skips
        // the removal.
        if (mMyTargetView != null) {
            if (mMyTargetView != container) {
                int index = mMyTargetView.indexOfChild(this);
                if (index != -1) {
                    mMyTargetView.removeViewAt(index);
                }
            }
        }

        mMyTargetView = container;

        int index = container.indexOfChild(this);
        if (index == -1) {
            container.addView(this);

			// Show and the watermark come here only if loading finished before the banner was
			// attached; the stage then moves to SHOWN.
			if (mBannerStage == BANNER_STAGE_LOADED) {
				addWatermark();
				ControllerEngine.getInstance().callShowBanner(mContext, this, mRenderArgs, mBannerListener);
				mBannerStage = BANNER_STAGE_SHOWN;
				DLog.release("BravotraSDK", "dbg: Banner stage set to SHOWN ### ");
			}
		}
    }

    /**
     * When no container is set yet, the stage stays LOADED and addBannerViewTo performs the show
     * later. Otherwise the show is posted to the main thread. The stage check stops a second
     * watermark if the banner is already SHOWN, but callShowBanner still runs each time.
     */
    public void setBannerStageLoaded() {

        mBannerStage = BANNER_STAGE_LOADED;
        DLog.release("BravotraSDK", "dbg: Banner stage set to LOADED ### ");
        if (mMyTargetView != null) {
            mainHandler.post(new BravoTraRunnable(mContext){

                @Override
                public void bravoTraRun() {
                    ControllerEngine.getInstance().callShowBanner(mContext, BannerInner.this, mRenderArgs, mBannerListener);
					if (mBannerStage != BANNER_STAGE_SHOWN) {
						mBannerStage = BANNER_STAGE_SHOWN;
						DLog.release("BravotraSDK", "dbg: Banner stage set to SHOWN ### ");
						addWatermark();
					}
				}
            });
        }
    }
    /**
     * Small watermark placed bottom-left for video ads and bottom-right otherwise. Being a child
     * view, it is removed by removeAllViews when the next tag loads.
     */
    private void addWatermark() {
	    ImageView watermark = watermarkProvider.getImageView(mContext, WatermarkProvider.WatermarkSize.SMALL,
			    mBannerIsVideo ? WatermarkProvider.WatermarkGravity.GRAVITY_BOTTOM_LEFT : WatermarkProvider.WatermarkGravity.GRAVITY_BOTTOM_RIGHT);
	    watermark.setTag("watermark");
	    addView(watermark);
    }

    /**
     * Null until saveRenderArgs is called. It is passed unchanged to callShowBanner on each show.
     */
    private String mRenderArgs = null;
    public void saveRenderArgs(String renderArgs) {
        mRenderArgs = renderArgs;
    }

}
