/*
 * Shows the signed-in user's memberships in a list, fetched from the membership endpoint on every
 * resume and again on pull-to-refresh. retrieveMembershipList posts the user's session and turns
 * the response's MembershipInfoList array into a list of JSON objects. It reports that list
 * through a ResultCallback, and both callers install a fresh MembershipsListViewCustomAdapter,
 * with an empty list on any error. A scroll listener keeps swipe-to-refresh enabled only while the
 * list sits at its very top, so pulling down mid-list scrolls instead of refreshing.
 */
package com.telvono.parkeasy_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvono.parkeasy_android.MainActivity;
import com.telvono.parkeasy_android.R;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.custom_activities.FragmentActivity;
import com.telvono.parkeasy_android.custom_view.MembershipsListViewCustomAdapter;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.fragments.wrapper.SignInRequiredFragment;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.generic_class_interface.ResultCallback;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.managers.User;
import com.telvono.parkeasy_android.managers.UserManager;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Memberships extends SignInRequiredFragment {

    ListView memberships_listView;
    SwipeRefreshLayout swipeRefreshLayout;
    private static final String TAG = "Memberships";

    MembershipsListViewCustomAdapter customAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memberships, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up through the activity, so the fragment's layout must already be attached, which
        // holds once onViewCreated runs after it is added.
        memberships_listView = (ListView) getActivity().findViewById(R.id.membership_list_view);
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_memberships_layout);

        memberships_listView.setVisibility(View.VISIBLE);

        memberships_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Refresh is off while the list has no child views, e.g. when it is empty.
                // Otherwise it needs the first item to be the first visible one and its top edge
                // at y = 0. A list scrolled even one pixel into row 0 keeps refresh off.
                if (memberships_listView == null || memberships_listView.getChildCount() <= 0) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    boolean firstItemVisible = memberships_listView.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = memberships_listView.getChildAt(0).getTop() == 0;
                    swipeRefreshLayout.setEnabled(firstItemVisible && topOfFirstItemVisible);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, so no progress shows while loading; the rows are
                // replaced only when the callback fires.
                swipeRefreshLayout.setRefreshing(false);

                retrieveMembershipList(new ResultCallback<ArrayList<JSONObject>>() {
                    @Override
                    public void onSuccess(ArrayList<JSONObject> result) {
                        MembershipsListViewCustomAdapter customAdapter = new MembershipsListViewCustomAdapter(getActivity(),result);
                        memberships_listView.setAdapter(customAdapter);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On failure the list is cleared with an empty adapter rather than keeping
                        // the old rows.
                        MembershipsListViewCustomAdapter customAdapter = new MembershipsListViewCustomAdapter(getActivity(),new ArrayList<JSONObject>());
                        memberships_listView.setAdapter(customAdapter);
                    }
                });

            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        getContainerActivity().swapToolbarTitleStyle(FragmentActivity.ToolbarTitleStyle.TEXT);
        getContainerActivity().setCreditBarLayoutVisibility(View.GONE);

        // Fetches on every resume, so returning to this screen always reloads the list.
        retrieveMembershipList(new ResultCallback<ArrayList<JSONObject>>() {
            @Override
            public void onSuccess(ArrayList<JSONObject> result) {
                MembershipsListViewCustomAdapter customAdapter = new MembershipsListViewCustomAdapter(getActivity(),result);
                memberships_listView.setAdapter(customAdapter);
            }

            @Override
            public void onError(String errorMessage) {
                MembershipsListViewCustomAdapter customAdapter = new MembershipsListViewCustomAdapter(getActivity(),new ArrayList<JSONObject>());
                memberships_listView.setAdapter(customAdapter);
            }
        });
    }

    /**
     * Does nothing when the user is not signed in; then neither callback runs and the list keeps
     * its current adapter.
     */
    private void retrieveMembershipList(ResultCallback<ArrayList<JSONObject>> resultCallback) {

        if (MainActivity.signedIn(getActivity())) {

            User currentUser = UserManager.getInstance(getContext()).getUser(AuthSessionImpl.getCurrentAuthSession(getContext()));
            ParkeasyHttpHandler handler = new ParkeasyHttpHandler(Url.RETRIEVE_MEMBERSHIP_INFO, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                @Override
                public void onRequestSuccess(String rawJsonString) {


                    try {
                        JSONObject jsonResponse = new JSONObject(rawJsonString);
                        // A false status sends the whole response JSON text to onError as the
                        // message.
                        boolean success = Regex.stringToBoolean(jsonResponse.getString("Status"));

                        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
                        if (success) {
                            // getJSONArray and getJSONObject throw JSONException when the key is
                            // missing or an element is not an object; the catch below reports that
                            // through onError.
                            JSONArray membershipInfoList = jsonResponse.getJSONArray("MembershipInfoList");

                            for (int i = 0; i<membershipInfoList.length(); i++) {
                                JSONObject membershipInfo = membershipInfoList.getJSONObject(i);
                                result.add(membershipInfo);
                            }

                            resultCallback.onSuccess(result);

                        } else {
                            resultCallback.onError(jsonResponse.toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCallback.onError(e.getMessage());
                    }
                }

                @Override
                public void onRequestFail(Result.Error error) {
                    System.out.println(error.getErrorMessage());
                    // The transport error's message is passed on, so callers treat network and
                    // server failures alike.
                    resultCallback.onError(error.getErrorMessage());
                }
            });
            // The session comes from the User record found for the current auth session. No
            // timeout is set, unlike the feedback request.
            handler.putAuthSession(currentUser.authSession);
            handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
        }
    }
}
