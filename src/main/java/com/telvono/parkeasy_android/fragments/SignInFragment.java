/*
 * Placeholder fragment for a signed-out user: a single button opens the SignIn activity.
 * onCreateView inflates the layout and wires the button there, since the view is the fragment's
 * own inflated view rather than one looked up through the activity.
 */
package com.telvono.parkeasy_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.SignIn;

public class SignInFragment extends Fragment {

    Button signInButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("signInFragment", "created view");
        // Inflated without attaching, so the framework adds the view to the container itself.
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);

        signInButton = (Button) v.findViewById(R.id.sign_in_redirect);
        Log.d("signInFragment", "linked signin button");

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d("signInFragment", "not signed in");
                // Uses the Class overload below rather than the framework's Intent version.
                startActivity(SignIn.class);
            }
        });

        Log.d("signInFragment", "set on click listener");

        return v;
    }

    /*
    Start next activity
     */
    public void startActivity(Class nextClass){
        // Builds an explicit Intent from the host activity, so it needs the fragment to be
        // attached, then passes it to Fragment.startActivity(Intent).
        Intent intent = new Intent(getActivity(), nextClass);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }
}
