/*
 * Shows the end-of-trip screen as a RecyclerView of cards from locationList. Each card is built
 * either as a trip-details card or as a driver-rating card, according to its type. The time,
 * driver name and driver image URL are copied into holders only when RecyclerView creates them. So
 * the three setters must be called before the list is first laid out, and later calls do not
 * update existing cards. Binding only sets titles, only on trip-details cards, and remembers the
 * last such title view for getTitle.
 */
package me.selnelin.consumer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.selnelin.consumer.R;
import me.selnelin.consumer.helper.ImageHelper;
import me.selnelin.consumer.service.ImageService;
import me.selnelin.consumer.vo.CardItemVo;

public class EndTravelAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CardItemVo> locationList;
    public static final int TYPE_TRAVEL_DETAILS = 1;
    public static final int TYPE_DRIVER_RATE = 2;

    private String driverName;
    private String driverImgURL;
    private String timeString;
    /**
     * Holds the title view of the most recently bound trip-details card; it is null until one has
     * been bound.
     */
    private TextView title;

    public TextView getTitle() {
        return title;
    }

    public EndTravelAdaptor(List<CardItemVo> locationList) {
        this.locationList = locationList;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverImgURL(String driverImgURL) {
        this.driverImgURL = driverImgURL;
    }

    @Override
    public int getItemCount() {
        return locationList.size();
    }





    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardItemVo cardItemVo = locationList.get(position);
        // Driver-rating cards keep the title from their layout. Only trip-details holders get the
        // card's title text.
        if(viewHolder instanceof  TravelDetailViewHolder ) {
            title = ((TravelDetailViewHolder) viewHolder).title;
            title.setText(cardItemVo.getTitle());
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only a card of type TYPE_TRAVEL_DETAILS shows the time; every other row is built as a
        // DriverRateViewHolder.
        return locationList.get(position).getType() == TYPE_TRAVEL_DETAILS ? TYPE_TRAVEL_DETAILS : TYPE_DRIVER_RATE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(type==TYPE_TRAVEL_DETAILS?R.layout.travel_details_card_layout:R.layout.driver_rate_card_layout, viewGroup, false);
        // type comes from getItemViewType, so each layout is paired with a holder of the matching
        // class.
        if(type == TYPE_TRAVEL_DETAILS)
            return new TravelDetailViewHolder(itemView,this.timeString);
        else
            return new DriverRateViewHolder(itemView,this.driverName, this.driverImgURL);


    }


    public static class DriverRateViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView driver ;
        protected View view;


        public DriverRateViewHolder(View v, String driverName, String driverImgURL) {
            super(v);
            // view must be set before initTextField, which looks up both of its ids through it.
            view = v;
            title = (TextView) v.findViewById(R.id.travelDetailsTitle);
            driver = (TextView) v.findViewById(R.id.driverName);
            driver.setText(driverName);

            // The default picture stays shown until a bitmap arrives through the callback below.
            final ImageView driverDefault = (ImageView)v.findViewById(R.id.driverImgDefault);
            final ImageView driverImg = (ImageView)v.findViewById(R.id.driverImg);

            initTextField(R.id.txtRateComment,R.id.lblRateComment );

            final Context context = v.getContext();
            ImageService imageService = new ImageService(context);
            // The callback may run after construction. A null bitmap leaves the default picture in
            // place; a non-null one is made round and replaces it.
            imageService.setImageServiceCallBackListener(new ImageService.ImageServiceCallBackListener() {
                @Override
                public void imageServiceCallback(Bitmap src) {
                    if(src != null){
                        driverDefault.setVisibility(View.GONE);
                        driverImg.setImageDrawable(ImageHelper.conventToRoundedImage(src,context) );
                        driverImg.setVisibility(View.VISIBLE);
                    }
                }
            });
            // driverImgURL is passed as given, which is null if setDriverImgURL was never called
            // before this holder was created.
            imageService.getRoundImage("driver image", driverImgURL);


        }

        /**
         * Keeps the label at textViewId hidden while the text is empty or only whitespace. For
         * example, typing two spaces leaves it INVISIBLE, and typing "ok" makes it VISIBLE.
         * INVISIBLE keeps the label's space, so the layout does not shift. The label is looked up
         * again on each change.
         */
        public void initTextField(final int editTextId, final int textViewId ) {
            EditText editText = (EditText) view.findViewById(editTextId);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    TextView textView = (TextView)view.findViewById(textViewId);
                    if (s == null ||"".equals(s.toString().trim())){
                        textView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        textView.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            } );
        }
    }

    public static class TravelDetailViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView travelTime;


        public TravelDetailViewHolder(View v, String timeString) {
            super(v);
            title = (TextView) v.findViewById(R.id.travelDetailsTitle);
            travelTime = (TextView)v.findViewById(R.id.travelTime);
            // timeString is null if setTimeString was not called before this holder was created.
            travelTime.setText(timeString);

        }

    }
}
