/*
 * Shows a deal's photos as a horizontal strip of thumbnails above one large image. onCreateView
 * fills two parallel lists from the deal's JSON slider strings, binds them to the strip through
 * GalleryAdapter and shows the first large image. Tapping the thumbnail at index i loads the large
 * image at the same index. A "next" view scrolls the strip one 60dp step. It is shown only when
 * there are more than four thumbnails and they are wider than the screen.
 */
package com.dorrevia.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevia.app.R;
import com.dorrevia.app.custom.HorizontalListView;
import com.dorrevia.app.utils.ScreenUtils;
import com.dorrevia.app.utils.TemporalPersistenceUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailedDealPhotoFragment extends Fragment {
	
	/**
	 * Parallel to galleryMainDatasource: entry i here is the thumbnail for entry i there, and the
	 * adapter's count comes from this list.
	 */
	private ArrayList<String> galleryThumbnailDatasource;
	private ArrayList<String> galleryMainDatasource;
	private HorizontalListView gallery;
	
	private View nextPictureView;
	/**
	 * Kept so the adapter can inflate row views after onCreateView returns.
	 */
	private LayoutInflater lInflater;
	private ImageView mainImageView;
	
	private TextView timeDescriptionField;
	
	private GalleryAdapter galleryAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.detaileddeal_photo_layout, container, false);
		
		lInflater = inflater;
		
		initComponentsFromMainView(rootView);
		
		initGaleryDataSource();
		
		galleryAdapter = new GalleryAdapter();
		
		gallery.setAdapter(galleryAdapter);
		
		timeDescriptionField.setText("THIS DEAL " + TemporalPersistenceUtil.holdedDeal.time_left_type + " TODAY AT " + TemporalPersistenceUtil.holdedDeal.max_to_time);

		// Skipped when no photos were parsed, leaving the main image view as the layout defines
		// it.
		if (galleryMainDatasource.size() > 0)
			showImage(galleryMainDatasource.get(0));
		
		return rootView;
	}
		
	private void initComponentsFromMainView(View rootView) {
		gallery = (HorizontalListView) rootView.findViewById(R.id.detaileddeal_photo_gallery_view);
		timeDescriptionField = (TextView)rootView.findViewById(R.id.detaileddeal_photo_timedescription_field);
		nextPictureView = rootView.findViewById(R.id.detaileddeal_photo_nextbutton_view);
		nextPictureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// totalWidth is one 60dp step per thumbnail. With 6 thumbnails at 120px per step
				// it is 720px: from scrollX 650 the target 770 is clamped to 720, while from 300
				// it advances to 420.
				int totalWidth = (int) ScreenUtils.dependentPixelToPixel(getActivity(), 60) * galleryAdapter.getCount();
				if ((gallery.getScrollX() + ScreenUtils.dependentPixelToPixel(getActivity(), 60)) > totalWidth)
					gallery.scrollTo(totalWidth);
				else
					gallery.scrollTo((int) (gallery.getScrollX() + ScreenUtils.dependentPixelToPixel(getActivity(), 60)));
			}
		});
		mainImageView = (ImageView)rootView.findViewById(R.id.detaileddeal_photo_main_image);
	}
	
	private void initGaleryDataSource() {
		galleryThumbnailDatasource = new ArrayList<String>();
		galleryMainDatasource = new ArrayList<String>();
		JSONArray rawThumbSliders;
		JSONArray rawMainSliders;
		try {
			// Each thumbnail entry is read as a plain string. Each main entry is itself a JSON
			// text that is parsed again for its "image" field.
			rawThumbSliders = new JSONArray(TemporalPersistenceUtil.holdedDeal.mobile_slider_thumbnails);
			rawMainSliders = new JSONArray(TemporalPersistenceUtil.holdedDeal.mobile_slider);
			
			// The loop is bounded by the thumbnail count, and the main array is read at the same
			// index. A shorter main array or a malformed entry throws before its thumbnail is
			// added, which stops filling, keeps the pairs already added and skips adjustMoreButton.
			for (int i = 0; i < rawThumbSliders.length(); i++) {
				galleryMainDatasource.add((new JSONObject(rawMainSliders.getString(i))).getString("image"));
				galleryThumbnailDatasource.add(rawThumbSliders.getString(i));
			}
			
			adjustMoreButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void adjustMoreButton() {
		float width = ScreenUtils.getScreenWidth(getActivity());
		// A width of 0 or -1 leaves the button's visibility untouched. Otherwise, with 120px
		// thumbnails on a 480px screen, 5 thumbnails (600px) show it; 4 or fewer never do,
		// whatever the width.
		if ( width != 0 && width != -1) {
			if (galleryThumbnailDatasource.size() > 4 && galleryThumbnailDatasource.size() * ScreenUtils.dependentPixelToPixel(getActivity(), 60) > width)
				nextPictureView.setVisibility(View.VISIBLE);
			else
				nextPictureView.setVisibility(View.GONE);
		}
	}
	
	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return galleryThumbnailDatasource.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				
				convertView = lInflater.inflate(
		                R.layout.detaileddeal_photo_row_layout,
		                null);
			}
	        ImageView dealPicture = (ImageView)convertView.findViewById(R.id.detaileddeal_photo_view);
	        
	        // Loads the thumbnail into the row's image, showing the empty-state drawable until it
	        // arrives. When a row is recycled, the new load targets the same ImageView.
	        Picasso.with(getActivity().getApplicationContext())
	        .load(galleryThumbnailDatasource.get(position))
	        		.placeholder(R.drawable.general_emptystate_deal_bg).into(dealPicture);
		        
	        // The listener is reset on every bind, so a recycled row opens the image for its
	        // current position rather than the one it was first built for.
	        dealPicture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showImage(galleryMainDatasource.get(position));
				}
			});
	        
	        return convertView;
		}	
	}
    
    public void showImage(final String path) {
    	// Posting defers the load to the view's message queue. The path is captured as final for
    	// the Runnable.
    	mainImageView.post(new Runnable() {
			
			@Override
			public void run() {
				Picasso.with(getActivity().getApplicationContext()).load(path).placeholder(R.drawable.general_nophoto_bg).into(mainImageView);	
			}
		});
    }
}
