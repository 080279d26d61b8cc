/*
 * Supplies the widget's list with a new MatchesListFactory for each adapter request, passing on
 * the intent that carries the widget id.
 */
package com.zennoria.soccer.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import com.zennoria.soccer.widget.MatchesListFactory;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WidgetMatchesService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MatchesListFactory(this, intent);
    }
}
