/*
 * Collects a new user's first name, last name and email, and nests a MoblieDetailFragment for the
 * mobile number so that getUserDetail can gather both into one RegisterVo. The listener from
 * setUserDetailFragmentCreatedListener is passed on only when the mobile fragment is created, so
 * it must be set before onActivityCreated runs.
 */
package me.selnelin.consumer;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.selnelin.consumer.library.lyBaseFragment;
import me.selnelin.consumer.vo.RegisterVo;

/**
 * Names and email of the user. The mobile part is a MoblieDetailFragment, added through the
 * activity's fragment manager with the tag "mobileFragment".
 */
public class UserDetailFragment extends lyBaseFragment {
    /**
     * The mobile fragment is found again by this tag rather than kept in a field, so getUserDetail
     * still finds it after the activity is recreated.
     */
    private static final String MOBILE_FRAGMENT = "mobileFragment";

    private UserDetailFragmentCreatedListener userDetailFragmentCreatedListener;

    public interface UserDetailFragmentCreatedListener {
        void callback();
    }

    public void setUserDetailFragmentCreatedListener(
            UserDetailFragmentCreatedListener userDetailFragmentCreatedListener) {
        this.userDetailFragmentCreatedListener = userDetailFragmentCreatedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // fragment is inherited from lyBaseFragment; initTextField and getUserDetail look up views
        // inside it.
        fragment = inflater.inflate(R.layout.fragment_user_detail, container, false);

        initTextField(R.id.txtUserDetailFirstName, R.id.lblUserDetailFirstName);
        initTextField(R.id.txtUserDetailLastName, R.id.lblUserDetailLastName);
        initTextField(R.id.txtUserDetailEmail, R.id.lblUserDetailEmail);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a restore the fragment manager brings the mobile fragment back itself.
        if (savedInstanceState == null) {
            MoblieDetailFragment moblieDetailFragment = new MoblieDetailFragment();
            // The mobile fragment calls the listener once its fields exist.
            moblieDetailFragment.setUserDetailFragmentCreatedListener(userDetailFragmentCreatedListener);

            // The transaction uses the activity's fragment manager, not a child manager, which is
            // why getUserDetail searches that same manager.
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_user_detail_mobile_content, moblieDetailFragment, MOBILE_FRAGMENT);
            fragmentTransaction.commit();
        }
    }

    public RegisterVo getUserDetail() {
        RegisterVo registerVo = new RegisterVo();

        // Values are taken as typed, with no trimming or checks. getUserDetail must run after
        // onCreateView has set fragment.
        registerVo.setFirstName(((EditText) fragment.findViewById(R.id.txtUserDetailFirstName)).getText().toString());
        registerVo.setLastName(((EditText) fragment.findViewById(R.id.txtUserDetailLastName)).getText().toString());
        registerVo.setEmail(((EditText) fragment.findViewById(R.id.txtUserDetailEmail)).getText().toString());

        // 0: mobile number, 1: dialing code, 2: country code initial
        MoblieDetailFragment moblieDetailFragment = (MoblieDetailFragment) getActivity().getFragmentManager()
                .findFragmentByTag(MOBILE_FRAGMENT);
        // Without the mobile fragment, the three mobile fields stay unset on the RegisterVo.
        if (moblieDetailFragment != null) {
            String[] mobileDetails = moblieDetailFragment.getMobileDetails();
            registerVo.setMobile(mobileDetails[0]);
            registerVo.setCountryCodeNo(mobileDetails[1]);
            registerVo.setCountryCode(mobileDetails[2]);
        }

        return registerVo;
    }
}
