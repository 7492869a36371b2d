package com.quatarel.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

/** Jobs 1 to 11: the app and the page. */
public class AppTest extends Host {
  @Test
  public void startShowsOpeningColourAndRegistersPlugins() {
    MainActivity activity = launch().get();
    int opening = activity.getColor(R.color.quatarel_opening);
    assertNotNull(activity.getBridge().getWebView());
    assertNotNull(activity.getBridge().getPlugin("NativeNotifications"));
    assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
    assertEquals(opening, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(opening, page(activity).getBackgroundColor());
    assertEquals(opening, activity.getWindow().getStatusBarColor());
    assertEquals(opening, activity.getWindow().getNavigationBarColor());
  }
}
