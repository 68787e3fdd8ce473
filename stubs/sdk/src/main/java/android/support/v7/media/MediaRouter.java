// Stand-in for the support library's android.support.v7.media.MediaRouter: one process-wide router over a
// small fixed registry of routes, each leading to a stand-in CastDevice. Selecting a route (what the
// MediaRouteButton's chooser does) and unselecting it are reported to the registered callbacks.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

public final class MediaRouter {

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final CastDevice device;

        RouteInfo(CastDevice device) {
            this.device = device;
        }

        public String getName() {
            return device.getFriendlyName();
        }

        public CastDevice getDevice() {
            return device;
        }
    }

    private static MediaRouter sInstance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private RouteInfo selected;

    private MediaRouter() {
        routes.add(new RouteInfo(new CastDevice("Living Room TV")));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /** The picked route, null while nothing is picked. */
    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) {
            return;
        }
        unselect();
        selected = route;
        for (Callback c : callbacks) {
            c.onRouteSelected(this, route);
        }
    }

    public void unselect() {
        RouteInfo route = selected;
        if (route == null) {
            return;
        }
        selected = null;
        for (Callback c : callbacks) {
            c.onRouteUnselected(this, route);
        }
    }
}
