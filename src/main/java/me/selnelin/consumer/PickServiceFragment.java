/*
 * Lists the three services and, on a tap, calls the matching method of the host
 * PickServiceActivity. setUpList fills two parallel arrays, labels and action codes, in the same
 * order. The adapter shows the labels, and the click listener uses the tapped position to read the
 * action code from the second array.
 */
package me.selnelin.consumer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PickServiceFragment extends Fragment{
	/**
	 * Parallel arrays: index i of itemlist is the label for the action at index i of itemAction.
	 */
	private String[] itemlist;
	private int[] itemAction;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_pick_service_list, container, false);
        ListView serviceList = (ListView) rootView.findViewById(R.id.pickServiceList);
        
        // Must run before the adapter is built, because both arrays are null until then.
        setUpList(); 
        serviceList.setAdapter(new ServiceItemAdapter(getActivity(), R.layout.service_list_item, itemlist, itemAction));
        
        serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// The position indexes itemAction, and the cast requires the host activity to be a
            	// PickServiceActivity.
            	switch(itemAction[position]) {
            	case ServiceItemAdapter.ACTION_TRAVEL:
            		((PickServiceActivity) getActivity()).transportService();
            		break;
            	case ServiceItemAdapter.ACTION_COURIER:
                    ((PickServiceActivity) getActivity()).courierService();
            		break; 
            	case ServiceItemAdapter.ACTION_SHOPPING:
            		((PickServiceActivity) getActivity()).shoppingService();
                	break;               		
            	}
            }
        });   
        
 		return rootView;
	}
    
	/**
	 * The index order here sets the row order on screen: transport, courier, shopping.
	 */
	private void setUpList() {
		itemlist = new String[3];
		itemlist[0] = getResources().getString(R.string.transport);
		itemlist[1] = getResources().getString(R.string.courier);
		itemlist[2] = getResources().getString(R.string.shopping);

		itemAction = new int[3];	
		itemAction[0] = ServiceItemAdapter.ACTION_TRAVEL;
		itemAction[1] = ServiceItemAdapter.ACTION_COURIER;
		itemAction[2] = ServiceItemAdapter.ACTION_SHOPPING;
	}
	
    /**
     * Adapter that inflates the given row layout and fills its serviceItem text with the label at
     * the same position.
     */
    private class ServiceItemAdapter extends ArrayAdapter<String> {
    	public static final int ACTION_TRAVEL = 0;
    	public static final int ACTION_COURIER = 1;
    	public static final int ACTION_SHOPPING = 2;
    	
        Context context;
        int resource;
        String[] itemlist;
        int[] itemAction;
        
        //constructor
        public ServiceItemAdapter(Context context, int resource, String[] itemlist, int[] itemAction) {
            
        	super(context, resource, itemlist);         
    		this.context = context;
            this.resource = resource;           
            this.itemlist = itemlist;
            this.itemAction = itemAction;
        }
        
        /**
         * Inflates a new row view on every call and sets its text from the adapter's own copy of
         * itemlist at that position.
         */
        public View getView(int position, View covertView, ViewGroup parent) {            
        	
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resource, parent, false);
            
           	((TextView) rowView.findViewById(R.id.serviceItem)).setText(itemlist[position]);
			
           	switch(itemAction[position]) {
           	case ACTION_TRAVEL:
           		break;
           	case ACTION_COURIER:
           		break; 
           	case ACTION_SHOPPING:
           		break;                		
           	}
           
            return rowView;
        }
    }
	
}
