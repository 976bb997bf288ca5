package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio198792Test {

    @Test
    public void opens() {
        Host host = new Host();
        ActivityController<Audio198792> c = host.open(Audio198792.class, 1);
        Audio198792 a = c.get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("rows=" + list.getAdapter().getItemCount() + " title=" + a.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        System.out.println("state=" + host.audioService.getPlaybackState() + " text=" + ((TextView) a.findViewById(R.id.track_title)).getText());
    }
}
