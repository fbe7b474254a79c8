/*
 * Shows a single confirm button that asks the hosting activity to confirm its selection through
 * MapButtonClickListener.locationConfirm.
 */
package me.selnelin.consumer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

@Deprecated
public class MapButtonFragment extends Fragment {

	public interface MapButtonClickListener {
		public void locationConfirm();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_button, container,
				false);
		Button confirmButton = (Button) view.findViewById(R.id.mapConfirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Does nothing if the host does not implement the listener, or if the fragment is
				// detached and getActivity returns null.
				if(getActivity() instanceof MapButtonClickListener) {
					((MapButtonClickListener)getActivity()).locationConfirm();
				}
			
			}
		});
		return view;
	}
}
