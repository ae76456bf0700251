package com.velraria;

import android.widget.ListView;

import com.velraria.bean.SiriListItem;
import com.velraria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsAndListsPairedDevice() {
        pair(RECORDER, "Recorder");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(com.tech.humiture.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Recorder\n" + RECORDER, ((SiriListItem) list.getAdapter().getItem(0)).message);
    }
}
