/*
 * Shows a grid of channel images and opens the tapped channel, with one grid cell given over to a
 * native ad and a chain of fallback banner ads. onCreateView takes the pipe-separated channel
 * string from MainActivity's cache, or downloads it from the API's diaphuong.php and caches it.
 * parseChannels splits the string and inserts the marker "113" at a random slot. showChannelGrid
 * then binds ChannelAdapter over the shared channels array. The adapter builds the native ad on
 * first use; if that ad fails, the AdMob bottom ad is tried, then a Facebook banner, then the
 * StartApp banner.
 */
package com.ixlerio.vietmobi.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.ixlerio.vietmobi.ExpandableHeightGridView;
import com.ixlerio.vietmobi.MainActivity;
import com.ixlerio.vietmobi.R;
import com.ixlerio.vietmobi.data.HashUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.banner.Banner;

import cz.msebera.android.httpclient.Header;

import java.util.Random;
import java.util.StringTokenizer;

public class DIFragment extends Fragment implements AdListener {
	
	View rootView;
	String[] channels = new String[0];
	ProgressBar progressBar;
	String channelData;
	NativeExpressAdView topAdView;
	NativeExpressAdView bottomAdView;
	private AdView fbBannerAd;
	RelativeLayout adContainer;
	Banner startAppBanner;
	Boolean nativeAdLoaded = false;
	Boolean nativeAdEnabled = true;
	private View nativeAdView;
	private NativeAd nativeAd;
	private LinearLayout nativeAdContainer;
	private LinearLayout nativeAdItem = null;
	/**
	 * Character key passed with 19 to HashUtil.hashChars to build the user agent for the channel
	 * download.
	 */
	private static char[] userAgentKey = {'U', 'S', 'E', 'R', '-', 'A', 'G', 'E', 'N', 'T', '-', 'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', '0', '0', '0'};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_tv, container, false);

    	// Both AdMob views start hidden and only become visible from their own onAdLoaded
    	// callbacks.
    	topAdView = (NativeExpressAdView)rootView.findViewById(R.id.adView1);
    	bottomAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView2);
    	topAdView.setVisibility(View.GONE);
    	bottomAdView.setVisibility(View.GONE);

    	// The Facebook banner container and the StartApp banner stay hidden until the ad stage
    	// before them fails.
    	adContainer = (RelativeLayout)rootView.findViewById(R.id.adViewContainer);
		adContainer.setVisibility(View.GONE);

		startAppBanner = (Banner) rootView.findViewById(R.id.startAppBanner);
		startAppBanner.hideBanner();

    	progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
    	
    	//Check for saved channel data
    	if (((MainActivity)getActivity()).getChannelDI() == null) {
    		//Download channel data  
	    	AsyncHttpClient client = new AsyncHttpClient();
			// The user agent is derived from the key on every download rather than stored.
			client.setUserAgent(HashUtil.hashChars(userAgentKey, 19));
	        // The response body is treated as one string of channel ids separated by '|'.
	        client.get(getActivity().getString(R.string.url_api) + "diaphuong.php", new TextHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, String responseString) {
			    	// The response can arrive after the fragment is detached, when getActivity()
			    	// is null and the casts below would fail.
			    	if (getActivity() == null) return;
			    	
			    	// Caching the string in MainActivity means a recreated view takes the else
			    	// branch below and skips the download.
			    	channelData = responseString;
			    	((MainActivity)getActivity()).setChannelDI(channelData);
			    	parseChannels(channelData);
		            // A zero delay defers building the grid to a later pass of the main loop
		            // instead of running it inside the HTTP callback.
		            new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showChannelGrid();
							progressBar.setVisibility(View.GONE);
							// The top ad is requested one second after the grid appears, and only
							// if checkTopAd allows it.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									checkTopAd();
								}
							}, 1000);
                        }
                    }, 0);
			    }
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	progressBar.setVisibility(View.GONE);
			    	Toast.makeText(rootView.getContext(), R.string.channels_failed, Toast.LENGTH_SHORT).show();
			    }
			});
    	} else {
    		// The cached path repeats the download path: parse, show the grid, hide the progress
    		// bar, then check the top ad after a second.
    		channelData = ((MainActivity)getActivity()).getChannelDI();
			parseChannels(channelData);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showChannelGrid();
					progressBar.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							checkTopAd();
						}
					}, 1000);
				}
			}, 0);
    	}
    	
    	return rootView;
    }

	/**
	 * Ads load only while MainActivity's getSAdCount() is zero or negative, and never once the
	 * fragment is detached.
	 */
	public void checkTopAd() {
		if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
			loadTopAd();
    	}
	}

	public void checkBottomAd() {
		if (getActivity() != null && ((MainActivity)getActivity()).getSAdCount() <= 0) {
			loadBottomAd();
		}
	}
    
    /**
     * Fills channels with every token plus one "113" marker, so the array holds one more entry
     * than there are tokens.
     */
    public void parseChannels(String result){
    	try {
	    	StringTokenizer tokenizer = new StringTokenizer(result, "|"); 
			int j = tokenizer.countTokens();
		
			Random r = new Random();
			// The marker lands at index 2 to 7, capped at the token count. With 4 tokens and
			// nextInt returning 5, min(7, 4) = 4 puts it last in a 5-entry array. An empty string
			// gives j = 0, so channels becomes just {"113"}.
			int adLocaion = Math.min(r.nextInt(6) + 2, j);

			//create channel listing and add adContent
			channels = new String[j+1];
	
			// The loop runs j + 1 times but skips nextToken at the marker index, so exactly j
			// tokens are consumed. A null result throws inside the tokenizer, the exception is
			// swallowed, and channels keeps its previous array.
			for(int i=0; i <= j; i++) {
				if(i==adLocaion){
					channels[i] = "113";
				} else {
					channels[i] = tokenizer.nextToken();
				}
			}
    	} catch(Exception e){
    	}    	    	
    }
    
    public void showChannelGrid(){
		ExpandableHeightGridView lv = (ExpandableHeightGridView) rootView.findViewById(R.id.TVGridView);
	    lv.setExpanded(true);
		// Clearing the cached ad view makes the new adapter build and load a fresh native ad for
		// the marker cell.
		nativeAdView = null;
		lv.setAdapter(new ChannelAdapter(getActivity(), R.layout.list_tv, channels));
	    
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The marker entry itself can be passed here, along with the full array, including
				// the marker.
				String selItem = channels[position];
				((MainActivity)getActivity()).playChannel(selItem, channels);
            }
        });
    }
    
    /**
     * Second stage of the ad chain, reached when the native ad fails. If AdMob fails here too, the
     * Facebook banner is shown in adContainer.
     */
    public void loadBottomAd() {
        AdRequest adRequest = new AdRequest.Builder()
        	    .addTestDevice("53475E4337E87A422147730D739BBDAB")
        	    .build();  
        //set the ad size and ad unit ID in the XML layout.
        bottomAdView.loadAd(adRequest);
        
        bottomAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	bottomAdView.setVisibility(View.GONE);
				adContainer.setVisibility(View.VISIBLE);
				loadFacebookBanner();
            }
            @Override
            public void onAdLoaded() {            	
            	bottomAdView.setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Top ad has no fallback: on failure it just stays hidden.
     */
    public void loadTopAd() {
        AdRequest adRequest = new AdRequest.Builder()
        	    .addTestDevice("53475E4337E87A422147730D739BBDAB")
        	    .build();  
        //set the ad size and ad unit ID in the XML layout.
        topAdView.loadAd(adRequest);
        
        topAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	topAdView.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {            	
            	topAdView.setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Tablets get the 90-pixel-high banner and phones the 50-pixel one. This fragment receives the
     * result through onError and onAdLoaded.
     */
    public void loadFacebookBanner() {
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// Any earlier banner is destroyed before the field is overwritten, so only one live
		// Facebook banner is held at a time.
		if (fbBannerAd != null) fbBannerAd.destroy();
		fbBannerAd = new AdView(getActivity(), getString(R.string.face_banner_ad_unit_id), isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);

		// Add the ad view to the container
		adContainer.addView(fbBannerAd);

		// Set an ad listener
		fbBannerAd.setAdListener(this);

		// Initiate a request to load an ad.
		fbBannerAd.loadAd();
	}
    
    @Override
    public void onDestroy() {
        if (fbBannerAd != null) {
        	fbBannerAd.destroy();
        	fbBannerAd = null;
        }
        super.onDestroy();
    }
    
    /**
     * Only errors from the current banner trigger the last fallback: the container is hidden and
     * the StartApp banner is shown.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        if (ad == fbBannerAd) {
			adContainer.setVisibility(View.GONE);
			startAppBanner.showBanner();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == fbBannerAd) {
        }   
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

	/**
	 * Builds the grid cell used for the "113" marker. A wrapper view holds one item layout, and
	 * the ad's content is bound into that item once it loads.
	 */
	public void loadNativeAd(){
		//show list ads
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		nativeAdView = inflater.inflate(R.layout.list_tv_face_ads, null);
		nativeAdContainer = (LinearLayout) nativeAdView.findViewById(R.id.native_ad_container);
		nativeAdItem = (LinearLayout) inflater.inflate(R.layout.list_tv_face_ads_item, nativeAdContainer, false);
		nativeAdContainer.addView(nativeAdItem);

		nativeAd = new NativeAd(getActivity(), getActivity().getString(R.string.face_na_ad_unit_id));
		ImageView imageContent = (ImageView) nativeAdItem.findViewById(R.id.imageC);
		// Until the ad arrives, the cell shows the image at url_images + "113.png", which
		// bindNativeAd later replaces with the cover image.
		String imageUrl = getActivity().getString(R.string.url_images) + 113 + ".png";
		Picasso.with(getActivity())
				.load(imageUrl)
				.into(imageContent);

		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// A failed native ad passes control to the next stage through checkBottomAd.
				nativeAdLoaded = false;
				nativeAdEnabled = false;
				checkBottomAd();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Callbacks for an ad other than the current nativeAd are ignored, which can
				// happen after loadNativeAd has replaced the field.
				if (nativeAd == null || nativeAd != ad) {
					return;
				}
				// Unregistering first releases any earlier binding before bindNativeAd registers
				// the item view again.
				nativeAd.unregisterView();

				DIFragment.bindNativeAd(nativeAd, nativeAdItem, getActivity());

				nativeAdLoaded = true;
				nativeAdEnabled = true;

				nativeAd.setOnTouchListener(new View.OnTouchListener() {
						   @Override
						   public boolean onTouch(View view, MotionEvent motionEvent) {
						       // Log which part of the ad was touched
						       if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						           switch (view.getId()) {
						               case R.id.native_ad_media:
						                   Log.d("", "Main image clicked");
						                   break;
						               case R.id.native_ad_call_to_action:
						                   Log.d("", "Call to action button clicked");
						                   break;
						               default:
						                   Log.d("", "Other ad component clicked");
						           }
						       }
						       // Returning false leaves the touch unconsumed, so the ad SDK's own
						       // click handling still runs after logging.
						       return false;
						   }
						});
			}

			@Override
			public void onAdClicked(Ad ad) {

			}
		});
		nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
	}

	/**
	 * Fills the item view with the ad's upper-cased title, call-to-action text, cover image and
	 * AdChoices icon, then registers the whole view so a tap anywhere counts as an ad interaction.
	 */
	public static void bindNativeAd(final NativeAd nativeAd, View adView, final Context context) {
		// Create native UI using the ad metadata.
		ImageView nativeAdMedia = (ImageView) adView.findViewById(R.id.imageC);
		ImageView nativeAdChoicesIcon = (ImageView) adView.findViewById(R.id.native_ad_choice);
		TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
		TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_call_to_action);

		// Setting the Text.
		nativeAdTitle.setText(nativeAd.getAdTitle().toUpperCase());
		nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

		// Downloading and setting the ad icon.
		Picasso.with(context).load(nativeAd.getAdCoverImage().getUrl()).into(nativeAdMedia);
		Picasso.with(context).load(nativeAd.getAdChoicesIcon().getUrl()).into(nativeAdChoicesIcon);
		nativeAdMedia.setScaleType(ImageView.ScaleType.FIT_XY);
		// The link is captured as a final local so the click listener can open it later in an
		// ACTION_VIEW intent.
		final String url = nativeAd.getAdChoicesLinkUrl();
		nativeAdChoicesIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(inte);
			}
		});

		nativeAd.registerViewForInteraction(adView);
	}

		
	/**
	 * No views are recycled: each normal cell is inflated fresh, and the marker cell always
	 * returns the single shared nativeAdView.
	 */
	public class ChannelAdapter extends ArrayAdapter {

		public ChannelAdapter(Context context, int textViewResourceId, String[] channels) { 
			super(context, textViewResourceId, channels);
	    } 
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			View view; 
			// Reads the fragment's channels field, which is the same array showChannelGrid passed
			// to the constructor.
			if(channels[position].equals("113")){
				// The native ad is loaded lazily on the first request for the marker cell, then
				// reused for every later request.
				if (nativeAdView == null) {
					loadNativeAd();
				}
				view = nativeAdView;
			} else {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				view = inflater.inflate(R.layout.list_tv, null);

				ImageView imageC = (ImageView) view.findViewById(R.id.imageC);
				// Each channel's image URL is url_images + channel id + ".png", so an id of "7"
				// loads "7.png".
				String imageUrl = getActivity().getString(R.string.url_images) + channels[position] + ".png";
				Picasso.with(getActivity())
						.load(imageUrl)
						.into(imageC);
			}
			return view; 
		} 
	} 
	
}
