// Stand-in for the support library's android.support.v7.app.MediaRouteButton. A tap while no route is
// picked opens a chooser of the MediaRouter's routes (a list dialog); picking one selects it. A tap while
// a route is picked unselects it, which ends the cast session.
package android.support.v7.app;

import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouter;
import android.widget.Button;

public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
    }

    @Override
    public boolean performClick() {
        super.performClick();
        final MediaRouter router = MediaRouter.getInstance(getContext());
        if (router.getSelectedRoute() != null) {
            router.unselect();
            return true;
        }
        final List<MediaRouter.RouteInfo> routes = router.getRoutes();
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routes.get(i).getName();
        }
        new AlertDialog.Builder(getContext()).setTitle("Cast to")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.selectRoute(routes.get(which));
                    }
                }).show();
        return true;
    }
}
