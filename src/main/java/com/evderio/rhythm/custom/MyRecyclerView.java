/*
 * Shows an optional empty view in place of this list whenever the attached adapter has no items.
 * Visibility of the two views is swapped when an adapter is set and when the adapter reports a
 * whole-data change.
 */
package com.evderio.rhythm.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {

       private View emptyView;

       public MyRecyclerView(Context context, AttributeSet attrs) {
              super(context, attrs);
       }

       /**
        * Only onChanged is overridden, so only whole-data notifications refresh the empty state;
        * item-range notifications do nothing here.
        */
       private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
              @Override
              public void onChanged() {
                     super.onChanged();
                     updateEmptyState();
              }
       };

       private void updateEmptyState() {
              if (emptyView != null && getAdapter() != null) {
                     boolean emptyViewVisible = getAdapter().getItemCount() == 0;
                     emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
                     setVisibility(emptyViewVisible ? GONE : VISIBLE);
              }
       }

       @Override
       public void setAdapter(RecyclerView.Adapter adapter) {
              // Detaching from the old adapter stops it from toggling visibility after it is no
              // longer shown.
              if (getAdapter() != null) {
                     getAdapter().unregisterAdapterDataObserver(adapterObserver);
              }

              if (adapter != null) {
                     adapter.registerAdapterDataObserver(adapterObserver);
              }

              super.setAdapter(adapter);
              updateEmptyState();
       }

       /**
        * Does not refresh visibility by itself; the view takes effect at the next setAdapter or
        * onChanged.
        */
       public void setEmptyView(View view) {
              emptyView = view;
       }
}
