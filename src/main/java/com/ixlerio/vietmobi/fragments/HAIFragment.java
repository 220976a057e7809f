/*
 * Shows a paged list of video items fetched as JSON arrays from the API's all_hai_10.php, and
 * opens the tapped item in PlayerF. onCreateView fetches page 1 and sets up the click listener and
 * the endless-scroll listener. The scroll listener advances the page URL and calls loadPage, which
 * appends each page's items to the shared items list behind MixedAdAdapter. loadPage also inserts
 * marker items at set list positions for the first four loads.
 */
package com.ixlerio.vietmobi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlerio.vietmobi.EndlessScrollListener;
import com.ixlerio.vietmobi.PlayerF;
import com.ixlerio.vietmobi.R;
import com.ixlerio.vietmobi.adapter.MixedAdAdapter;
import com.ixlerio.vietmobi.adapter.VideoItem;
import com.ixlerio.vietmobi.data.HashUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HAIFragment extends Fragment {
	
	View rootView;
	ArrayList<VideoItem> items;
	MixedAdAdapter adapter;
	VideoItem selectedItem;
	private ListView lv;
	ProgressBar progressBar;
	String feedUrl = null;
	/**
	 * Holds the next page to request, not the last one loaded, so loadPage's snapshot runs one
	 * ahead of the id in feedUrl.
	 */
	Integer pageNumber = 1;
	/**
	 * Character key passed with 16 to HashUtil.hashCharsWithMonth to build the request user agent.
	 */
	private static char[] userAgentKey = {'U', 'S', 'E', 'R', '-', 'A', 'G', 'E', 'N', 'T', '-', 'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '-', '0', '0', '1'};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_hai, container, false);
    	
    	progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
    	// The first request always uses id=1.
    	feedUrl = getString(R.string.url_api) + "all_hai_10.php?id=1";
    	
    	items = new ArrayList<>();		
		adapter = new MixedAdAdapter(getActivity(), R.layout.list_hai, items); 
		lv = (ListView)rootView.findViewById(R.id.TVListView);
		lv.setAdapter(adapter);
		
		items.clear();
		// Set before the first load, so page 1's response is handled with page == 2 and receives
		// the first marker.
		pageNumber = 2;
		loadPage();
				
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
	        	try {
		        	// The position indexes items directly, so marker entries can be selected too.
		        	// Any exception here is swallowed.
		        	selectedItem = items.get(position);
		    		String videoKey = selectedItem.getLink();

		        	Bundle b = new Bundle();
		            // The player receives the item's link with the suffix "_FUNS" under the key
		            // "value".
		            b.putString("value", videoKey + "_FUNS");
		            
		            Intent intent = new Intent(getActivity(), PlayerF.class);
		            intent.putExtras(b);
		            startActivity(intent);
	        	} catch (Exception e) {
                
                }

	        }
	    });
	    
	    lv.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// pageNumber is already 2 when this listener is attached, so each call requests
				// id=pageNumber, then increments it.
				if (pageNumber != 1) {
					progressBar.setVisibility(View.VISIBLE);
					feedUrl = getActivity().getString(R.string.url_api) + "all_hai_10.php?id=" + pageNumber.toString(); 
					pageNumber++;
					loadPage();
				}
				return true;
			}
		});
    	
    	return rootView;
    }
    
    private void loadPage() {
    	// Captured before the request, because a later scroll can change pageNumber before this
    	// response arrives.
    	final int page = pageNumber;
    	AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(HashUtil.hashCharsWithMonth(userAgentKey, 16));
        client.get(feedUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                for(int i=0; i<response.length(); i++){
                    try {                    		
                            // Walks the array from its last element, so a response [a, b, c] is
                            // appended as c, b, a. Malformed elements are logged and skipped.
                            JSONObject jobj = response.getJSONObject(response.length() - i - 1);
                            VideoItem item = new VideoItem(jobj.getString("id"), jobj.getString("title"), jobj.getString("dienvien"), jobj.getString("link"), jobj.getString("icon"));
                            items.add(item);
                            adapter.notifyDataSetChanged();
                            
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

				//manually insert content at fixed positions per page, or at the end of a shorter list
				if (page == 2) {
					// Markers go at list positions 5, 15, 25 and 35 of the whole accumulated list,
					// or at the end if it is shorter. A first page of 3 items puts the "113"
					// marker at index 3.
					VideoItem item = new VideoItem("113","113", "113", "113", "113");
					items.add(Math.min(5, items.size()), item);
					adapter.notifyDataSetChanged();
				} else if (page == 3) {
					VideoItem item = new VideoItem("114","114", "114", "114", "114");
					items.add(Math.min(15, items.size()), item);
					adapter.notifyDataSetChanged();
				} else if (page == 4) {
					VideoItem item = new VideoItem("113","113", "113", "113", "113");
					items.add(Math.min(25, items.size()), item);
					adapter.notifyDataSetChanged();
				} else if (page == 5) {
					VideoItem item = new VideoItem("114","114", "114", "114", "114");
					items.add(Math.min(35, items.size()), item);
					adapter.notifyDataSetChanged();
				}

				// Hidden rather than gone, so the bar keeps its layout space. It is only hidden on
				// success.
				progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }
    
}
