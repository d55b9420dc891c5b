/*
 * It builds StoreActivity and checks that the pack image has a drawable and that the store list
 * holds five entries. The first row must show the ad-free title with a visible icon. The purchase
 * button must open the paid edition's store page with ACTION_VIEW.
 */
package com.evderio.rhythm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    @Test
    public void modulesAreListedAndPurchaseOpensThePaidEdition() {
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.pack_description)).getDrawable());

        RecyclerView list = activity.findViewById(R.id.store_item_list);
        // Idling lets RecyclerView lay out its rows; without it the view holder at position 0
        // would be null.
        shadowOf(getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.module_ad_free), ((TextView) first.findViewById(R.id.infoCardTitle)).getText().toString());
        ImageView icon = first.findViewById(R.id.infoCardIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());

        activity.findViewById(R.id.purchase).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // getDataString compares the whole URI string, package id included.
        assertEquals("market://details?id=com.evderio.rhythmpaid", intent.getDataString());
    }
}
