/*
 * Stand-in for the FragNav library's FragNavController (no registry here serves it), written for
 * this app: one stack of support fragments per tab, shown one at a time in a container. Only the
 * members that the app calls.
 */
package com.ncapdevi.fragnav;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FragNavController {

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment);
    }

    private static final String KEY_CURRENT_TAB = "fragnav_current_tab";
    private static final String KEY_STACK = "fragnav_stack_";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final RootFragmentListener rootFragmentListener;
    private final List<List<Fragment>> stacks = new ArrayList<>();
    /** Fragments given to the manager, whether or not it has run that transaction yet. */
    private final Set<Fragment> added = new HashSet<>();
    private TransactionListener transactionListener;
    private int currentTab;

    /**
     * Shows the root of startingIndex, or, with a saved state, the stacks that
     * onSaveInstanceState wrote into it (the fragment manager has restored their fragments).
     */
    public FragNavController(Bundle savedInstanceState, FragmentManager fragmentManager, @IdRes int containerId,
                             RootFragmentListener rootFragmentListener, int numberOfTabs, int startingIndex) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.rootFragmentListener = rootFragmentListener;
        for (int i = 0; i < numberOfTabs; i++) {
            List<Fragment> stack = new ArrayList<>();
            ArrayList<String> tags = savedInstanceState == null ? null : savedInstanceState.getStringArrayList(KEY_STACK + i);
            if (tags != null) {
                for (String tag : tags) {
                    stack.add(fragmentManager.findFragmentByTag(tag));
                }
                added.addAll(stack);
            }
            stacks.add(stack);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_TAB)) {
            currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB);
        } else {
            currentTab = startingIndex;
            show(null, root(startingIndex));
        }
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    public void switchTab(int index) {
        if (index == currentTab) {
            return;
        }
        Fragment leaving = getCurrentFrag();
        currentTab = index;
        List<Fragment> stack = stacks.get(index);
        Fragment showing = stack.isEmpty() ? root(index) : stack.get(stack.size() - 1);
        show(leaving, showing);
        if (transactionListener != null) {
            transactionListener.onTabTransaction(showing, index);
        }
    }

    public void pushFragment(Fragment fragment) {
        Fragment leaving = getCurrentFrag();
        stacks.get(currentTab).add(fragment);
        show(leaving, fragment);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment);
        }
    }

    /**
     * Removes the top fragment and shows the one under it.
     *
     * @throws UnsupportedOperationException at the root of a tab, where there is nothing to pop
     */
    public void popFragment() {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1) {
            throw new UnsupportedOperationException("You can not pop the root fragment of a tab");
        }
        Fragment top = stack.remove(stack.size() - 1);
        added.remove(top);
        fragmentManager.beginTransaction().remove(top).commit();
        Fragment showing = stack.get(stack.size() - 1);
        show(null, showing);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(showing);
        }
    }

    /** Pops every fragment of the current tab down to its root. */
    public void clearStack() {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            Fragment top = stack.remove(stack.size() - 1);
            added.remove(top);
            transaction.remove(top);
        }
        transaction.commit();
        show(null, stack.get(0));
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(stack.get(0));
        }
    }

    public Fragment getCurrentFrag() {
        List<Fragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_TAB, currentTab);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : stacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private Fragment root(int index) {
        Fragment fragment = rootFragmentListener.getRootFragment(index);
        stacks.get(index).add(fragment);
        return fragment;
    }

    /** Detaches the leaving fragment and adds or re-attaches the showing one. */
    private void show(Fragment leaving, Fragment showing) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (leaving != null) {
            transaction.detach(leaving);
        }
        if (added.add(showing)) {
            transaction.add(containerId, showing, "fragnav_" + UUID.randomUUID());
        } else {
            transaction.attach(showing);
        }
        transaction.commit();
    }
}
