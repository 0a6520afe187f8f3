package com.evsatro.normalMode.fragments;

/**
 * Used only as a request tag.
 */
public class GroupListFragment extends android.support.v4.app.Fragment {
}
